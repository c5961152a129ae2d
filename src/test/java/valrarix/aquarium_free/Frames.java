package valrarix.aquarium_free;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import glstub.RecordingGL;

/**
 * Does the GL thread's part for a renderer on the GL stand-in: creates and sizes the surface,
 * then draws frames 1/30 s apart on Robolectric's clock.
 */
class Frames
{
	final RecordingGL gl = new RecordingGL();
	final GLSurfaceView.Renderer view;
	final IsolatedRenderer scene;
	
	Frames(RenderSurfaceView surface)
	{
		// Draws through the renderer the surface view owns, and reads the scene that renderer
		// wraps.
		this(surface.gameRenderer, surface.gameRenderer.renderer);
	}
	
	/** For a host that draws the scene itself, as BaseDreamService's surface does. */
	Frames(final IsolatedRenderer scene)
	{
		this(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { scene.onSurfaceCreated(gl, config); }
			public void onSurfaceChanged(GL10 gl, int width, int height) { scene.onSurfaceChanged(gl, width, height); }
			public void onDrawFrame(GL10 gl) { scene.drawFrame(gl); }
		}, scene);
	}
	
	Frames(GLSurfaceView.Renderer view, IsolatedRenderer scene)
	{
		this.view = view;
		this.scene = scene;
		view.onSurfaceCreated(gl.gl, null);
		// 480x800 is the screen size that Screens and the touch maths in WallpaperTest also
		// assume.
		view.onSurfaceChanged(gl.gl, 480, 800);
	}
	
	/** Draws frames for the given seconds; gl.draws then holds the last frame's draws. */
	void run(float seconds)
	{
		// Always draws at least one frame: run(1) draws 30, run(0.1f) draws 3, run(0.01f) draws 1.
		for(int i = 0; i < Math.max(1, Math.round(seconds * 30)); i++)
		{
			// Advances Robolectric's clock, so each frame sees 33 ms pass.
			SystemClock.sleep(33);
			// Cleared per frame, so only the last frame's draws remain for the asserts.
			gl.draws.clear();
			view.onDrawFrame(gl.gl);
		}
	}
	
	/** Asserts that the last frame drew the tank of fresh preferences, from textures on this GL. */
	void assertDefaultTank()
	{
		// Each drawn texture must have been uploaded and not yet deleted.
		for(int d : gl.draws) assertTrue("a draw of a texture not uploaded on this GL", gl.uploads.containsKey(d) && gl.live.contains(d));
		// The background must be the first draw and the godray the last.
		assertEquals(tex("bg3"), (int)gl.draws.get(0));
		assertEquals(1, gl.drawsOf(tex("bg3")));
		assertEquals(6, gl.drawsOf(tex("fish1")));
		assertEquals(1, gl.drawsOf(tex("plant5")));
		assertEquals(2, gl.drawsOf(tex("bubbles")));
		assertEquals(1, gl.drawsOf(tex("godray")));
		assertEquals(tex("godray"), (int)gl.draws.get(gl.draws.size() - 1));
	}
	
	/** The GL name of a texture that is already loaded. */
	int tex(String name)
	{
		return scene.textureManager.getTextureID(gl.gl, name);
	}
}
