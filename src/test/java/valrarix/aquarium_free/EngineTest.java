/*
 * Tests the engine pieces the wallpaper is built from, under Robolectric with a GL that records
 * uploads, draws and deletes. Coverage runs from whole scenes to single pieces: the tank over
 * frames and on a fresh GL, random ranges, animation timing, movement and lifetime of things,
 * screen-to-world mapping, sampling and half floats, mesh frames, mipmap levels, texture loading
 * and caching, the jelly, and bubble spawning. setUp gives each test a new renderer and the
 * WallpaperPrefs preferences it reads.
 */
package valrarix.aquarium_free;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import glstub.RecordingGL;
import valrarix._engine.*;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	Context ctx;
	SharedPreferences prefs;
	IsolatedRenderer r;
	
	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		prefs = ctx.getSharedPreferences("WallpaperPrefs", 0);
		// Each Frames built on this renderer calls onSurfaceCreated and onSurfaceChanged on it, as
		// a new GL context would.
		r = new IsolatedRenderer(ctx);
	}
	
	/** One frame on a new GL instance after its onSurfaceChanged. */
	Frames newGL()
	{
		Frames f = new Frames(r);
		// run(0) still draws one frame, because run draws at least once.
		f.run(0);
		return f;
	}
	
	/**
	 * Writes a solid-colour PNG into the cache dir for copyImageToCache to take as a picked
	 * picture.
	 */
	File png(String name, int w, int h, int color) throws IOException
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File file = new File(ctx.getCacheDir(), name);
		try(FileOutputStream out = new FileOutputStream(file))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
	
	@Test
	public void wallpaperDrawsTheTankReloadsOnNewGLAndShowsACustomBackground() throws Exception
	{
		Frames f = new Frames(r);
		f.run(0);
		f.assertDefaultTank();
		f.run(1);
		f.assertDefaultTank();
		// By the end of one second of frames, bubbles have spawned and are drawn.
		assertTrue(f.gl.drawsOf(f.tex("bubble_single")) > 0);
		
		// A second GL must get its own uploads; assertDefaultTank fails on any draw of a texture
		// not uploaded and live on that GL.
		newGL().assertDefaultTank();
		
		// Half alpha makes premultiplication visible: red 0x33 = 51 should become 51 * 128 / 255 =
		// 25.
		int color = 0x80336699;
		TextureManager.copyImageToCache(ctx, png("pic.png", 300, 200, color).getPath(), "pref_custombg");
		prefs.edit().putString("pref_custombg", "pref_custombg").commit();
		// The next frame uses the changed preference and draws the saved picture as the first
		// draw, the background.
		f.run(0);
		int bg = f.tex("pref_custombg");
		assertEquals(bg, (int)f.gl.draws.get(0));
		// Here both sides of a 300x200 picture round down to powers of two: 256x128.
		assertArrayEquals(new int[] {256, 128}, f.gl.uploads.get(bg).get(0));
		// premultiplied R, G, B, A
		int px = f.gl.firstPixel.get(bg), a = color >>> 24;
		assertEquals(a, px & 0xff);
		for(int c = 0; c < 3; c++)
		{
			// For c = 0 the wanted red is 25, read from the top byte of px; a difference of up to
			// 2 allows for rounding.
			int want = (color >> (16 - 8 * c) & 0xff) * a / 255, got = px >>> (24 - 8 * c) & 0xff;
			assertTrue("channel " + c + ": " + got + " for " + want, Math.abs(got - want) <= 2);
		}
	}
	
	@Test
	public void intRangeMaxIsExclusive()
	{
		int[] seen = new int[3];
		// If 3 could come back, seen[3] would throw; each of 0, 1 and 2 must turn up in 3000
		// draws.
		for(int i = 0; i < 3000; i++) seen[GlobalRand.intRange(0, 3)]++;
		for(int n : seen) assertTrue(n > 0);
		for(int i = 0; i < 100; i++) assertEquals(7, GlobalRand.intRange(7, 8));
	}
	
	@Test
	public void animPlayerRunsInSecondsLoopsOrHoldsAndBlends()
	{
		// Frames 0 to 10 over 2 s is 5 frames a second. After 1 s it is at frame 5. After 1.25 s
		// it is at 6.25: frame 6, a quarter of the way to 7. After 5 more seconds a non-looping
		// player holds frame 10 with no blend.
		AnimPlayer once = new AnimPlayer(0, 10, 2, false);
		once.update(1);
		assertEquals(5, once.getCurrentFrame());
		assertEquals(6, once.getBlendFrame());
		assertEquals(0, once.getBlendFrameAmount(), 1e-4);
		once.update(0.25f);
		assertEquals(6, once.getCurrentFrame());
		assertEquals(7, once.getBlendFrame());
		assertEquals(0.25f, once.getBlendFrameAmount(), 1e-4);
		once.update(5);
		assertEquals(10, once.getCurrentFrame());
		assertEquals(10, once.getBlendFrame());
		assertEquals(0, once.getBlendFrameAmount(), 1e-4);
		
		// a loop blends the last frame back into the first and starts over after the seconds
		AnimPlayer loop = new AnimPlayer(0, 9, 2, true);
		// 1.9 s at 5 frames a second is 9.5: frame 9, half way back to 0. After 0.2 s more it is
		// 2.1 s, which wraps to 0.1 s: frame 0, half way to 1.
		loop.update(1.9f);
		assertEquals(9, loop.getCurrentFrame());
		assertEquals(0, loop.getBlendFrame());
		assertEquals(0.5f, loop.getBlendFrameAmount(), 1e-3);
		loop.update(0.2f);
		assertEquals(0, loop.getCurrentFrame());
		assertEquals(1, loop.getBlendFrame());
		assertEquals(0.5f, loop.getBlendFrameAmount(), 1e-3);
	}
	
	@Test
	public void thingsMoveAgeExpireAndDrawFarToNear()
	{
		Thing t = new Thing();
		t.velocity.set(1, 2, -4);
		// Each update adds velocity times its step, so 0.75 s in all gives (0.75, 1.5, -3).
		t.update(0.5f);
		t.update(0.25f);
		assertEquals(0.75f, t.origin.x, 1e-5);
		assertEquals(1.5f, t.origin.y, 1e-5);
		assertEquals(-3f, t.origin.z, 1e-5);
		assertEquals(0.75f, t.sTimeElapsed, 1e-5);
		
		ThingManager things = new ThingManager();
		things.add(new ThingFood(new Vector3(0, 10, 16)));
		// 60 half-second steps reach exactly 30 s and the food is still there; the 61st step takes
		// it past 30 s and removes it.
		for(int i = 0; i < 60; i++) things.update(0.5f);
		assertEquals("food at 30 s", 1, things.countByTargetname("food"));
		things.update(0.5f);
		assertEquals("food after 30 s", 0, things.countByTargetname("food"));
		
		String[] names = {"fish1", "plant5", "bg3"};
		float[] ys = {1, 5, 3};
		for(int i = 0; i < 3; i++)
		{
			Thing s = new Thing();
			s.origin.y = ys[i];
			s.texName = names[i];
			s.meshName = "model_flat_square";
			things.add(s);
		}
		// Far to near is descending y: plant5 at 5, bg3 at 3, then fish1 at 1.
		things.sortByY();
		RecordingGL g = new RecordingGL();
		TextureManager tm = new TextureManager(ctx);
		things.render(g.gl, tm, new MeshManager(ctx));
		assertEquals(Arrays.asList(tm.getTextureID(g.gl, "plant5"), tm.getTextureID(g.gl, "bg3"), tm.getTextureID(g.gl, "fish1")), g.draws);
	}
	
	@Test
	public void screenPointsMapToTheViewAtDepth()
	{
		Vector3 out = new Vector3();
		// The half-extent at depth 20 for a 35-degree field of view; x scales it by the aspect 480
		// / 800 = 0.6.
		float half = 20 * (float)Math.tan(Math.toRadians(17.5));
		// The screen centre (240, 400) maps onto the axis, with the depth carried in y.
		Utility.adjustScreenPosForDepth(out, 35, 480, 800, 240, 400, 20);
		assertEquals(0, out.x, 1e-4);
		assertEquals(20, out.y, 1e-4);
		assertEquals(0, out.z, 1e-4);
		// The top-right corner gives +x and +z: screen y grows downward while z grows upward.
		Utility.adjustScreenPosForDepth(out, 35, 480, 800, 480, 0, 20);
		assertEquals(half * 0.6f, out.x, 1e-3);
		assertEquals(half, out.z, 1e-3);
		Utility.adjustScreenPosForDepth(out, 35, 480, 800, 0, 800, 20);
		assertEquals(-half * 0.6f, out.x, 1e-3);
		assertEquals(-half, out.z, 1e-3);
	}
	
	@Test
	public void samplingReachesTheLastPointAndSmallFloatsBecomeDenormalHalves()
	{
		float[] data = {0, 1, 2, 3, 4};
		// 0.9 covers 0.9 * 4 = 3.6 of the four gaps. 1.25 gives 1, the value at 0.25, so whole
		// turns are dropped.
		assertEquals(3.6f, Utility.sample(0.9f, data), 1e-4);
		assertEquals(1f, Utility.sample(1.25f, data), 1e-4);
		assertEquals(4f, Utility.sampleInterpolated(1.5f, data, true), 1e-4);
		// 2^-15 is below the smallest normal half, 2^-14, so it is stored as a subnormal mantissa
		// of 2^-15 / 2^-24 = 512 = 0x0200. 1.5 times it gives 768 = 0x0300.
		assertEquals(0x0200, Utility.floatToHalf((float)Math.pow(2, -15)));
		assertEquals(0x0300, Utility.floatToHalf(1.5f * (float)Math.pow(2, -15)));
		// -2^-24 is the smallest subnormal: the sign bit plus mantissa 1. 1e-10 is far below it
		// and becomes 0.
		assertEquals((short)0x8001, Utility.floatToHalf(-(float)Math.pow(2, -24)));
		assertEquals(0, Utility.floatToHalf(1e-10f));
	}
	
	@Test
	public void meshFramesWrapAndInterpolate()
	{
		float[][] last = new float[1][];
		// A GL proxy that copies the first 12 floats of every vertex array handed to
		// glVertexPointer, read from position 0.
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, args) -> {
			if(m.getName().equals("glVertexPointer"))
			{
				FloatBuffer b = ((FloatBuffer)args[3]).duplicate();
				b.position(0);
				last[0] = new float[12];
				b.get(last[0]);
			}
			// Primitive results need a non-null answer, so int methods give 0 and boolean methods
			// give false.
			return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
		});
		Mesh mesh = new MeshManager(ctx).getMeshByName(gl, "plant5");
		mesh.renderFrame(gl, 0);
		float[] f0 = last[0];
		mesh.renderFrame(gl, 1);
		float[] f1 = last[0];
		assertFalse(Arrays.equals(f0, f1));
		mesh.renderFrame(gl, 2);
		// Frame 2 repeats frame 0 and frame 3 repeats frame 1, so frame numbers wrap with a period
		// of two for this mesh.
		assertArrayEquals(f0, last[0], 0);
		mesh.renderFrame(gl, 3);
		assertArrayEquals(f1, last[0], 0);
		
		mesh.renderFrameInterpolated(gl, 0, 1, 0.25f);
		for(int i = 0; i < 12; i++) assertEquals(f0[i] + (f1[i] - f0[i]) * 0.25f, last[0][i], 1e-5);
		// Frame 2 wraps to frame 0, so blending 1 to 2 at 0.5 averages f1 and f0.
		mesh.renderFrameInterpolated(gl, 1, 2, 0.5f);
		for(int i = 0; i < 12; i++) assertEquals((f0[i] + f1[i]) / 2, last[0][i], 1e-5);
	}
	
	static void assertLevels(List<int[]> levels, int... sizes)
	{
		// sizes holds one width, height pair per expected level.
		assertEquals(sizes.length / 2, levels.size());
		for(int i = 0; i < levels.size(); i++) assertArrayEquals(new int[] {sizes[2 * i], sizes[2 * i + 1]}, levels.get(i));
	}
	
	@Test
	public void mipmapLevelsFollowThePreference()
	{
		Frames f = new Frames(r);
		f.run(0);
		// Without the preference each texture uploads a single level.
		assertLevels(f.gl.uploads.get(f.tex("godray")), 64, 64);
		assertLevels(f.gl.uploads.get(f.tex("plant5")), 32, 64);
		
		prefs.edit().putBoolean("pref_usemipmaps", true).commit();
		// A new GL uploads every texture again, this time with the preference on.
		Frames g = newGL();
		assertLevels(g.gl.uploads.get(g.tex("godray")), 64, 64, 32, 32, 16, 16, 8, 8, 4, 4, 2, 2, 1, 1);
		// Each level halves both sides, and a side already at 1 stays 1: plant5 goes from 2x4 to
		// 1x2 to 1x1.
		assertLevels(g.gl.uploads.get(g.tex("plant5")), 32, 64, 16, 32, 8, 16, 4, 8, 2, 4, 1, 2, 1, 1);
		// bubbles and food still upload one level with mipmaps on.
		assertLevels(g.gl.uploads.get(g.tex("bubbles")), 32, 32);
		assertLevels(g.gl.uploads.get(g.tex("food")), 16, 16);
	}
	
	@Test
	public void texturesUnloadByNameAndNamesResolveToDrawablesOrSavedFiles() throws Exception
	{
		RecordingGL g = new RecordingGL();
		TextureManager tm = new TextureManager(ctx);
		int fish = tm.loadTextureFromPath(g.gl, "fish1"), plant = tm.loadTextureFromPath(g.gl, "plant5");
		tm.unload(g.gl, "fish1");
		// unload deletes only the named texture's GL name; plant5 stays live.
		assertEquals(Arrays.asList(fish), g.deleted);
		assertTrue(g.live.contains(plant));
		
		// Found without being loaded: bg7 as a drawable, and later saved as the file
		// copyImageToCache wrote.
		assertTrue(tm.fileExistsOrIsLoaded("bg7"));
		assertFalse(tm.fileExistsOrIsLoaded("no_such_picture"));
		TextureManager.copyImageToCache(ctx, png("ok.png", 40, 40, 0xff00ff00).getPath(), "saved");
		assertTrue(tm.fileExistsOrIsLoaded("saved"));
		
		File text = new File(ctx.getCacheDir(), "notes.txt");
		try(FileOutputStream out = new FileOutputStream(text))
		{
			out.write("not a picture".getBytes());
		}
		// Both a text file and a missing path must throw IOException, and neither may leave a file
		// named broken in the files dir.
		for(String path : new String[] {text.getPath(), new File(ctx.getCacheDir(), "missing.png").getPath()})
		{
			try
			{
				TextureManager.copyImageToCache(ctx, path, "broken");
				fail("copied " + path);
			}
			catch(IOException expected)
			{
			}
		}
		assertFalse(ctx.getFileStreamPath("broken").exists());
		assertFalse(tm.fileExistsOrIsLoaded("broken"));
	}
	
	@Test
	public void theJellyDriftsPulsesAndSwallowsFoodAtOnce()
	{
		prefs.edit().putString("pref_fish", "0 0 jelly,").commit();
		ThingFish jelly = (ThingFish)r.thingManager.getByTargetname("fish")[0];
		assertTrue(jelly instanceof ThingJelly);
		Frames f = new Frames(r);
		float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
		// 120 frames of 0.1 s, three frames each, make 12 s. In that time x must stay within
		// DRIFT_RANGE plus 0.1 of slack, while z must swing by more than 0.5.
		for(int i = 0; i < 120; i++)
		{
			f.run(0.1f);
			low = Math.min(low, jelly.origin.z);
			high = Math.max(high, jelly.origin.z);
			assertTrue(Math.abs(jelly.origin.x) < ThingJelly.DRIFT_RANGE + 0.1f);
		}
		assertTrue("pulses up and down", high - low > 0.5f);
		
		// A double click drops one food, and the jelly eats it within the next frame.
		r.doubleClick();
		assertEquals(1, r.thingManager.countByTargetname("food"));
		f.run(0);
		assertEquals(0, r.thingManager.countByTargetname("food"));
	}
	
	/** How many bubbles the system draws now. */
	static int drawn(ParticleSystem ps, RecordingGL g, TextureManager tm, MeshManager mm)
	{
		// Clears earlier draws so the count covers this render alone, one bubble_single draw per
		// bubble.
		g.draws.clear();
		ps.render(g.gl, tm, mm, new Vector3());
		return g.drawsOf(tm.getTextureID(g.gl, "bubble_single"));
	}
	
	@Test
	public void bubblesSpawnEverySpawnRateAndDropAtTheirLifetime()
	{
		RecordingGL g = new RecordingGL();
		TextureManager tm = new TextureManager(ctx);
		MeshManager mm = new MeshManager(ctx);
		
		// 0.2 +- 0.05 s apart: 2 s makes 8 to 14, none old enough to go
		ParticleBubbles bubbles = new ParticleBubbles();
		// 60 steps of 1/30 s make 2 s.
		for(int i = 0; i < 60; i++) bubbles.update(1 / 30f);
		int n = drawn(bubbles, g, tm, mm);
		assertTrue(n + " bubbles after 2 s", n >= 8 && n <= 14);
		// steady state: 3.5 s of spawns
		for(int i = 0; i < 240; i++) bubbles.update(1 / 30f);
		n = drawn(bubbles, g, tm, mm);
		assertTrue(n + " bubbles after 10 s", n >= 13 && n <= 24);
		
		// one bubble every 4 s: drawn from age 0.25 to 3.25, gone at 3.5
		ParticleBubbles sparse = new ParticleBubbles() {{ spawnRate = 4; spawnRateVariance = 0; }};
		int first = -1, gone = -1;
		for(int i = 0; i < 40 && gone < 0; i++)
		{
			sparse.update(0.25f);
			n = drawn(sparse, g, tm, mm);
			assertTrue(n <= 1);
			if(n == 1 && first < 0) first = i;
			if(n == 0 && first >= 0) gone = i;
		}
		// At 0.25 s a step, a bubble drawn from age 0.25 through 3.25 is seen in 13 steps, and it
		// is gone on the next.
		assertEquals(13, gone - first);
	}
}
