/*
 * Drives CustomizeActivity under Robolectric through its buttons, dialogs, menu and activity
 * results. It checks what each action writes to the WallpaperPrefs preferences, to the private
 * files and to the preview's IsolatedRenderer. Each test gets a fresh activity from setUp, and a
 * test that seeds GlobalRand gets the saved Random restored in tearDown. Image picks go through
 * the Media provider, which answers any query with the file at pickedPath, so a test writes a real
 * file first and then passes on a Uri from media().
 */
package valrarix.aquarium_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valrarix._engine.GlobalRand;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest
{
	static final String MEDIA = "valrarix.test.media";
	/**
	 * This is static because Robolectric creates the provider instance, which reads it on each
	 * query; media() sets it.
	 */
	static String pickedPath;
	
	/** Media provider stand-in: any Uri is a picture at pickedPath. */
	public static class Media extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			// One row and one DATA column, the shape of a media-store lookup for a picked image's
			// file path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {pickedPath});
			return c;
		}
		@Override public String getType(Uri u) { return "image/png"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
	
	CustomizeActivity activity;
	SharedPreferences prefs;
	/**
	 * Captured when the test instance is built, before any test swaps in a seeded Random.
	 */
	final Random savedRand = GlobalRand.rand;
	
	@Before
	public void setUp()
	{
		activity = open();
		prefs = activity.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	}
	
	@After
	public void tearDown()
	{
		GlobalRand.rand = savedRand;
	}
	
	static CustomizeActivity open()
	{
		return Robolectric.buildActivity(CustomizeActivity.class).setup().get();
	}
	
	void press(int id, int times)
	{
		// performClick returns true only when a click listener ran, so a button without one fails
		// the test.
		for(int i = 0; i < times; i++) assertTrue(activity.findViewById(id).performClick());
	}
	
	String pref(String key)
	{
		// Null when the key was never written, so asserting a value also proves that the write
		// happened.
		return prefs.getString(key, null);
	}
	
	/** A content Uri that the media stand-in answers with path. */
	static Uri media(String path)
	{
		pickedPath = path;
		// Registers the provider under the MEDIA authority, so the content Uri below resolves to
		// it.
		Robolectric.setupContentProvider(Media.class, MEDIA);
		return Uri.parse("content://" + MEDIA + "/images/1");
	}
	
	static int resOf(Drawable d)
	{
		// Robolectric records the resource id a drawable was created from, which lets thumbnails
		// be compared by id.
		return shadowOf(d).getCreatedFromResId();
	}
	
	static int thumb(Activity a, int slot)
	{
		// Slot buttons are found by name, button_fish0 to button_fish13, matching the 14 entries
		// of pref_fish.
		int id = a.getResources().getIdentifier("button_fish" + slot, "id", a.getPackageName());
		return resOf(a.findViewById(id).getBackground());
	}
	
	@Test
	public void opensWithPreviewAndPanelButtonsToggleTheirPanels()
	{
		LinearLayout game = activity.findViewById(R.id.gamesurfaceview);
		assertEquals(1, game.getChildCount());
		assertTrue(game.getChildAt(0) instanceof RenderSurfaceView);
		int[][] panels = {
			{R.id.button_background, R.id.BackgroundDetailedLayout},
			{R.id.button_fish, R.id.FishDetailedLayout},
			{R.id.button_props, R.id.PropsDetailedLayout}};
		// Each panel starts hidden, and each press of its button flips it between GONE and
		// VISIBLE.
		for(int[] p : panels)
		{
			View panel = activity.findViewById(p[1]);
			assertEquals(View.GONE, panel.getVisibility());
			press(p[0], 1);
			assertEquals(View.VISIBLE, panel.getVisibility());
			press(p[0], 1);
			assertEquals(View.GONE, panel.getVisibility());
		}
	}
	
	@Test
	public void bubblerAndLightStepTheirModeAndWrap()
	{
		// The light starts at 1, so its second press wraps from 2 back to 0; the bubbler reads 0,
		// 1, 2 after the three presses.
		String[] bubbler = {"0", "1", "2"}, light = {"2", "0", "1"};
		for(int i = 0; i < 3; i++)
		{
			press(R.id.button_bubbler, 1);
			press(R.id.button_light, 1);
			assertEquals(bubbler[i], pref("pref_bubblermode"));
			assertEquals(light[i], pref("pref_light"));
		}
	}
	
	@Test
	public void prevAndNextStepBackgroundWrapAndClearCustom()
	{
		String[] bg = CustomizeActivity.bgList;
		prefs.edit().putString("pref_custombg", "mine").commit();
		press(R.id.button_bgprev, 2); // from the default bg3
		assertEquals(bg[0], pref("pref_background"));
		// Choosing a listed background sets pref_custombg to an empty string rather than removing
		// it.
		assertEquals("", pref("pref_custombg"));
		// Stepping back from index 0 wraps to the last entry, and stepping forward from the last
		// wraps to index 0.
		press(R.id.button_bgprev, 1);
		assertEquals(bg[bg.length - 1], pref("pref_background"));
		prefs.edit().putString("pref_custombg", "mine").commit();
		press(R.id.button_bgnext, 1);
		assertEquals(bg[0], pref("pref_background"));
		assertEquals("", pref("pref_custombg"));
		press(R.id.button_bgnext, 1);
		assertEquals(bg[1], pref("pref_background"));
	}
	
	@Test
	public void toysCycleThroughTheToyList()
	{
		String[] toys = CustomizeActivity.toyList;
		// The first press gives toyList[1], so press i lands on index i mod length and the last
		// press wraps back to index 0.
		for(int i = 1; i <= toys.length; i++)
		{
			press(R.id.button_toys, 1);
			assertEquals(toys[i % toys.length], pref("pref_toy"));
		}
	}
	
	@Test
	public void plantsAndAnemonesWriteUpToThreeOfTheirOwnKind()
	{
		// A fixed seed makes the random placements the same on every run.
		GlobalRand.rand = new Random(7);
		int[] buttons = {R.id.button_plants, R.id.button_anemones};
		String[] kinds = {"plant[1-4]", "plant[56]"};
		for(int b = 0; b < 2; b++)
		{
			int most = 0;
			for(int n = 0; n < 40; n++)
			{
				press(buttons[b], 1);
				String s = pref("pref_plants");
				// An empty pref means no plants; splitting "" on commas would give one empty entry
				// instead.
				String[] entries = s.isEmpty() ? new String[0] : s.split(",");
				assertTrue(s, entries.length <= 3);
				// The third space-separated field of each entry is its kind: plant1 to plant4 for
				// plants, plant5 or plant6 for anemones.
				for(String e : entries) assertTrue(s, e.split(" ")[2].matches(kinds[b]));
				most = Math.max(most, entries.length);
			}
			// Across forty presses the list must reach three entries at some point, so the cap is
			// actually hit and not merely never exceeded.
			assertEquals(3, most);
		}
	}
	
	@Test
	public void fishSlotChoiceSetsThumbnailSavesSlotAndComesBack()
	{
		// slot, dialog button, thumbnail, saved name (null: empty slot)
		Object[][] picks = {
			{4, R.id.fishselect_button11, R.drawable.thumb_sea_turtle, "sea_turtle"},
			{13, R.id.fishselect_buttonrand, R.drawable.thumb_rand, "fishrand"},
			{0, R.id.fishselect_buttonnone, R.drawable.thumb_none, null}};
		for(Object[] p : picks)
		{
			int slot = (Integer)p[0];
			press(activity.getResources().getIdentifier("button_fish" + slot, "id", activity.getPackageName()), 1);
			// The slot button opens a chooser dialog, which is the latest dialog shown.
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertTrue(d.findViewById((Integer)p[1]).performClick());
			assertFalse(d.isShowing());
			assertEquals(p[2], thumb(activity, slot));
			String[] saved = pref("pref_fish").split(",");
			// pref_fish keeps 14 comma-separated entries, and an empty slot is blank once trimmed.
			assertEquals(14, saved.length);
			String entry = saved[slot].trim();
			if(p[3] == null) assertEquals("", entry);
			else assertTrue(entry, entry.endsWith(" " + p[3]));
		}
		// A new activity must rebuild the thumbnails from the saved pref; slot 1, never changed,
		// shows thumb_fish3.
		CustomizeActivity again = open();
		for(Object[] p : picks) assertEquals(p[2], thumb(again, (Integer)p[0]));
		assertEquals(R.drawable.thumb_fish3, thumb(again, 1));
	}
	
	@Test
	public void customPicksAnImageIntoPrivateFilesForThePreview() throws Exception
	{
		press(R.id.button_bgcustom, 1);
		// The custom button starts a chooser that wraps a GET_CONTENT request for images, and
		// shows a toast advising on the picture.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());
		assertEquals(activity.getString(R.string.bg_bestresults), ShadowToast.getTextOfLatestToast());
		
		File png = new File(activity.getCacheDir(), "picked.png");
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try(FileOutputStream out = new FileOutputStream(png))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent data = new Intent().setData(media(png.getPath()));
		// The saved name alternates: the first result goes to pref_custombg_cstalt and the second
		// to pref_custombg.
		for(String name : new String[] {"pref_custombg_cstalt", "pref_custombg"})
		{
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
			assertEquals(name, pref("pref_custombg"));
			assertTrue(activity.getFileStreamPath(name).exists());
			// The preview renderer's background switches to the saved file's name.
			assertEquals(name, activity.renderSurfaceView.gameRenderer.renderer.pref_background);
		}
	}
	
	@Test
	public void unreadablePickChangesNothing() throws Exception
	{
		try(FileOutputStream out = activity.openFileOutput("pref_custombg", Context.MODE_PRIVATE))
		{
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("pref_custombg", "pref_custombg").commit();
		File junk = new File(activity.getCacheDir(), "junk.png");
		try(FileOutputStream out = new FileOutputStream(junk))
		{
			out.write("not a picture".getBytes());
		}
		Intent data = new Intent().setData(media(junk.getPath()));
		// The result is delivered directly with the request code; a file that is not an image must
		// leave both the pref and the existing file as they were.
		activity.onActivityResult(CustomizeActivity.REQUESTCODE_BG_IMAGE, Activity.RESULT_OK, data);
		assertEquals("pref_custombg", pref("pref_custombg"));
		assertTrue("the picture in use is kept", activity.getFileStreamPath("pref_custombg").exists());
	}
	
	@Test
	public void mipmapsItemTogglesPrefAndIconAndBackFinishes()
	{
		// The PopupMenu only provides a real Menu for the activity to inflate its options into.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button_fish)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.toggle_mipmaps);
		// The icon shows the state: icon_mipmaps_disable while off and icon_mipmaps while on,
		// flipping on each selection.
		assertEquals(R.drawable.icon_mipmaps_disable, resOf(item.getIcon()));
		assertTrue(activity.onOptionsItemSelected(item));
		assertTrue(prefs.getBoolean("pref_usemipmaps", false));
		assertEquals(R.drawable.icon_mipmaps, resOf(item.getIcon()));
		activity.onOptionsItemSelected(item);
		assertFalse(prefs.getBoolean("pref_usemipmaps", true));
		assertEquals(R.drawable.icon_mipmaps_disable, resOf(item.getIcon()));
		
		// Back is handled, so onKeyDown returns true, and the activity finishes.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void preferenceChangesReachThePreviewRenderer()
	{
		IsolatedRenderer renderer = activity.renderSurfaceView.gameRenderer.renderer;
		// Each value is read right after the click, so these checks require the preference change
		// to reach the renderer before the click returns.
		assertEquals(1, renderer.pref_lightMode);
		press(R.id.button_light, 1);
		assertEquals(2, renderer.pref_lightMode);
		assertEquals("bg3", renderer.pref_background);
		press(R.id.button_bgnext, 1);
		assertEquals("bg4", renderer.pref_background);
	}
	
	static void buttons(View v, List<Button> out)
	{
		// Only buttons that are shown are counted, so those inside hidden panels are left out; the
		// walk recurses into every ViewGroup.
		if(v instanceof Button && v.isShown()) out.add((Button)v);
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) buttons(((ViewGroup)v).getChildAt(i), out);
	}
	
	@Test
	public void screenshotShowsEveryButtonWithItsWord() throws Exception
	{
		// Opening these two panels makes their buttons shown, so they are part of the 11 counted.
		press(R.id.button_background, 1);
		press(R.id.button_props, 1);
		Bitmap shot = Screens.save(activity, "target/test-screens/customize.png");
		View decor = activity.getWindow().getDecorView();
		List<Button> found = new ArrayList<>();
		buttons(decor, found);
		assertEquals(11, found.size());
		// Each counted button must pass Screens.drawn on the saved shot, and its text is named in
		// the failure message.
		for(Button b : found) assertTrue(b.getText() + " shows no word", Screens.drawn(shot, b));
	}
}
