/*
 * Robolectric tests that drive the wallpaper engine through its service and check what each input
 * does, using the draw calls recorded for each texture and the scene's things and camera. Before
 * each test, setUp builds a fresh service and engine, runs the engine's onCreate, then wraps its
 * view in Frames, whose scene the tests inspect. Tests pass values to random.next before the step
 * that draws them, commit SharedPreferences to change the tank, and send touch, offset and
 * visibility events to the engine between frame runs.
 */
package valrarix.aquarium_free;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import valrarix._engine.Thing;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	AquariumWallpaper.AquariumEngine engine;
	IsolatedRenderer scene;
	Frames frames;
	/**
	 * Edits committed here before a frame run are how the tests change fish, plants, background
	 * and toy.
	 */
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
	RiggedRandom random = RiggedRandom.install();
	
	@Before
	public void setUp()
	{
		AquariumWallpaper service = Robolectric.setupService(AquariumWallpaper.class);
		engine = (AquariumWallpaper.AquariumEngine)service.onCreateEngine();
		// The engine comes from onCreateEngine rather than a wallpaper host, so its onCreate is
		// called directly before engine.view is read.
		engine.onCreate(engine.getSurfaceHolder());
		frames = new Frames(engine.view);
		scene = frames.scene;
	}
	
	@Test
	public void framesDrawTheDefaultTank()
	{
		frames.run(1);
		frames.assertDefaultTank();
		assertTrue(frames.gl.drawsOf(frames.tex("bubble_single")) > 0);
	}
	
	private void tap(float x, float y)
	{
		// Each tap is a down, then an up 50 ms later at the same point, then 100 ms of
		// SystemClock.sleep; two taps in a row leave 50 ms between the first up and the second
		// down.
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		SystemClock.sleep(100);
	}
	
	@Test
	public void doubleTapDropsFoodThatTheFishEat()
	{
		frames.run(0.1f);
		tap(240, 400);
		tap(240, 400);
		assertEquals(6, scene.thingManager.countByTargetname("food"));
		
		frames.run(15);
		assertEquals(0, scene.thingManager.countByTargetname("food"));
	}
	
	@Test
	public void singleTapMayMakeTheFishLookAtTheScreen()
	{
		frames.run(0.1f);
		random.next(99, 0, 99, 0, 99, 0, 99, 0, 99, 0, 99, 0);
		tap(0, 0); // far from every fish, so none flees
		// Runs main-looper tasks posted up to one second ahead, so any delayed handling of the tap
		// happens before the check.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		for(Thing thing : scene.thingManager.getByTargetname("fish"))
		{
			float facing = ((ThingFish)thing).destAngles.a;
			assertTrue(facing == 70 || facing == 110);
		}
	}
	
	/** The fish that are fleeing: a flight targets the screen edge, x = +-18. */
	private int fleeing(ThingFish touched)
	{
		int count = 0;
		for(Thing thing : scene.thingManager.getByTargetname("fish"))
		{
			ThingFish fish = (ThingFish)thing;
			// FISH_X_RANGE is the flight target named in the comment above; any fish with that x
			// is counted.
			if(Math.abs(fish.destPos.x) == ThingFish.FISH_X_RANGE)
			{
				// Any fleeing fish must be the touched one, so with null any fleeing fish fails
				// the test.
				assertSame(touched, fish);
				count++;
			}
		}
		return count;
	}
	
	@Test
	public void touchingAFishMakesItFlee()
	{
		frames.run(1);
		assertEquals(0, fleeing(null));
		// top left corner: every fish is further than 3 from it
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(0, fleeing(null));
		
		ThingFish fish = (ThingFish)scene.thingManager.getByTargetname("fish")[2];
		float depth = fish.origin.y - scene.cameraPos.y;
		// Projects the fish's origin to a 480 by 800 screen: depth is its distance along y,
		// halfHeight comes from the field of view, halfWidth scales it by 480/800, and y is
		// flipped because z grows upward. A fish straight ahead of the camera maps to (240, 400).
		float halfHeight = depth * (float)Math.tan(Math.toRadians(IsolatedRenderer.CAMERA_FOV / 2));
		float halfWidth = halfHeight * 480 / 800;
		float x = ((fish.origin.x - scene.cameraPos.x) / halfWidth + 1) / 2 * 480;
		float y = (1 - (fish.origin.z - scene.cameraPos.z) / halfHeight) / 2 * 800;
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(1, fleeing(fish));
	}
	
	@Test
	public void scrollingPansTheCamera()
	{
		// An x offset of 0 should bring the camera to -CAMERA_X_RANGE and 1 to +CAMERA_X_RANGE,
		// each within 0.1 after three units of frames.
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		frames.run(3);
		assertEquals(-IsolatedRenderer.CAMERA_X_RANGE, scene.cameraPos.x, 0.1f);
		engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
		frames.run(3);
		assertEquals(IsolatedRenderer.CAMERA_X_RANGE, scene.cameraPos.x, 0.1f);
	}
	
	@Test
	public void hidingReskinsRandomFishAndALaterFrameUnloadsTheOldTexture()
	{
		random.next(6); // fish7
		prefs.edit().putString("pref_fish", "0 0 fishrand,").commit();
		frames.run(0.1f);
		int oldTexture = frames.tex("fish7");
		
		random.next(0, 7); // re-skinned, as fish8
		engine.onVisibilityChanged(false);
		ThingFish fish = (ThingFish)scene.thingManager.getByTargetname("fish")[0];
		assertEquals("fish8", fish.texName);
		// Hiding swaps the skin at once, but the old texture stays live until a later frame.
		assertTrue(frames.gl.live.contains(oldTexture));
		
		engine.onVisibilityChanged(true);
		frames.run(0.1f);
		assertTrue(frames.gl.deleted.contains(oldTexture));
		assertEquals(1, frames.gl.drawsOf(frames.tex("fish8")));
	}
	
	@Test
	public void preferenceChangesAreDrawnLive()
	{
		frames.run(0.1f);
		prefs.edit().putString("pref_fish", "0 0 fish9,").putString("pref_plants", "-4 0.6 plant2,4 0.6 plant3,")
			.putString("pref_background", "bg7").commit();
		frames.run(0.1f);
		assertEquals(1, frames.gl.drawsOf(frames.tex("fish9")));
		// The pref change replaces what was drawn before, so fish1 and plant5 are no longer drawn.
		assertEquals(0, frames.gl.drawsOf(frames.tex("fish1")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("plant2")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("plant3")));
		assertEquals(0, frames.gl.drawsOf(frames.tex("plant5")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("bg7")));
		
		for(String toy : CustomizeActivity.toyList)
		{
			prefs.edit().putString("pref_toy", toy).commit();
			frames.run(0.1f);
			// Each toy is drawn once; "none" is skipped because it has no texture.
			if(!toy.equals("none")) assertEquals(toy, 1, frames.gl.drawsOf(frames.tex(toy)));
		}
	}
}
