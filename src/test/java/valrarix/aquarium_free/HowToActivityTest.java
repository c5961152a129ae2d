/*
 * Opens HowToActivity as the launcher would, from the package's launch intent, and checks what a
 * user sees and what each control does. The instructions and the button must actually be drawn on
 * screen. The button opens the live wallpaper chooser, and close finishes the activity. The free
 * edition has a store link, which the engine's own HowToActivity hides.
 */
package valrarix.aquarium_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest
{
	HowToActivity launch()
	{
		// The launch intent comes from the manifest, so the next assertion checks that the
		// manifest makes HowToActivity the launcher entry.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("valrarix.aquarium_free");
		assertEquals(HowToActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(HowToActivity.class, launcher).setup().get();
	}
	
	@Test
	public void theLauncherShowsHowToSetTheWallpaper() throws Exception
	{
		HowToActivity activity = launch();
		String text = activity.getString(R.string.howto_text1);
		assertTrue(text.contains("Live Wallpapers"));
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view in the window shows the instruction text.
		assertEquals(1, found.size());
		
		// Screens lays out and draws the window at 480x800 and writes it as a PNG; drawn then
		// needs more than one colour inside each view's padding.
		Bitmap screen = Screens.save(activity, "target/test-screens/howto.png");
		assertTrue(Screens.drawn(screen, found.get(0)));
		assertTrue(Screens.drawn(screen, activity.findViewById(R.id.button_takeme)));
	}
	
	@Test
	public void takeMeOpensTheLiveWallpaperChooser()
	{
		HowToActivity activity = launch();
		activity.findViewById(R.id.button_takeme).performClick();
		// The click must start an intent with the chooser action; nothing else about the intent is
		// checked.
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}
	
	@Test
	public void closeFinishes()
	{
		HowToActivity activity = launch();
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void theFreeEditionLinksToTheFullEditionsStorePage()
	{
		HowToActivity activity = launch();
		activity.findViewById(R.id.upgrade_link).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The link opens the store page of the full edition's package.
		assertEquals("market://details?id=valrarix.aquarium", store.getDataString());
	}
	
	@Test
	public void theFullEditionHidesTheLink()
	{
		// Built from the engine's HowToActivity without an intent, where the link must be gone
		// rather than merely invisible.
		valrarix._engine.HowToActivity full = Robolectric.buildActivity(valrarix._engine.HowToActivity.class).setup().get();
		assertEquals(View.GONE, full.findViewById(R.id.upgrade_link).getVisibility());
	}
}
