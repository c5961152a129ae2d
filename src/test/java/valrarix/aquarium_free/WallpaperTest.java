package valrarix.aquarium_free;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	AquariumWallpaper.AquariumEngine engine;
	Frames frames;
	
	@Before
	public void setUp()
	{
		AquariumWallpaper service = Robolectric.setupService(AquariumWallpaper.class);
		engine = (AquariumWallpaper.AquariumEngine)service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		frames = new Frames(engine.view);
	}
	
	@Test
	public void framesDrawTheDefaultTank()
	{
		frames.run(1);
		assertEquals(1, frames.gl.drawsOf(frames.tex("bg3")));
		assertEquals(6, frames.gl.drawsOf(frames.tex("fish1")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("plant5")));
		assertEquals(2, frames.gl.drawsOf(frames.tex("bubbles")));
		assertEquals(1, frames.gl.drawsOf(frames.tex("godray")));
		assertTrue(frames.gl.drawsOf(frames.tex("bubble_single")) > 0);
	}
}
