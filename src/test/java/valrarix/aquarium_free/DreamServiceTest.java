/*
 * Attaches the dream as the system would and checks three things: it runs fullscreen and
 * non-interactive with its surface view as the content's first child, it draws one frame of the
 * tank, and detaching re-skins the random fish.
 */
package valrarix.aquarium_free;

import static org.junit.Assert.*;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DreamServiceTest
{
	@Test
	public void theDreamShowsTheAquariumAndPausesWhenStopped() throws Exception
	{
		// Installed before the dream starts, so the queued ints below are the first answers to
		// nextInt.
		RiggedRandom random = RiggedRandom.install();
		RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0).edit()
			.putString("pref_fish", "-2.5 5 fishrand,3 -3 fish3,").commit();
		random.next(6); // the random fish is fish7
		DreamService dream = DreamHost.start();
		
		assertTrue(dream.isFullscreen());
		assertFalse(dream.isInteractive());
		assertSame(dream.surfaceView, ((android.view.ViewGroup)dream.getWindow().findViewById(android.R.id.content)).getChildAt(0));
		// Frames drives this renderer directly, on the recording GL, instead of through the
		// surface view's GL thread.
		IsolatedRenderer scene = (IsolatedRenderer)dream.renderer;
		Frames frames = new Frames(scene);
		frames.run(1);
		// One frame is enough: each listed texture must be drawn exactly once in it.
		assertEquals(1, frames.gl.drawsOf(frames.tex("bg3")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("fish7")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("fish1")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("plant5")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("godray")));
		
		random.next(0, 7); // a pause re-skins the random fish, as fish8
		DreamHost.stop(dream);
		assertEquals("fish8", scene.thingManager.getByTargetname("fish")[0].texName);
	}
}
