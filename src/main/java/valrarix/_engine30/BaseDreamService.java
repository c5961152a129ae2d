/*
 * Runs a Renderer as a daydream. On attach it registers this service as the EngineContext, asks
 * the subclass for the renderer, and wraps it in a GLSurfaceView renderer whose GL-thread
 * callbacks forward to it. When dreaming starts or stops, both the surface and the renderer are
 * resumed or paused.
 */
package valrarix._engine30;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A full-screen, non-interactive daydream whose GL surface draws the renderer that the subclass
 * creates, paused and resumed with the dream.
 */
public abstract class BaseDreamService extends android.service.dreams.DreamService
{
	public Renderer renderer;
	public GLSurfaceView surfaceView;
	
	protected abstract Renderer createRenderer();
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);
		
		// This is set before createRenderer, so the new renderer can reach this context through
		// EngineContext.getInstance.
		EngineContext.setInstance(this);
		renderer = createRenderer();
		
		surfaceView = new GLSurfaceView(this);
		surfaceView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { renderer.onSurfaceCreated(gl, config); }
			public void onSurfaceChanged(GL10 gl, int width, int height) { renderer.onSurfaceChanged(gl, width, height); }
			// The GL callback onDrawFrame maps onto the interface's drawFrame.
			public void onDrawFrame(GL10 gl) { renderer.drawFrame(gl); }
		});
		setContentView(surfaceView);
	}
	
	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		surfaceView.onResume();
		renderer.onResume();
	}
	
	@Override
	public void onDreamingStopped()
	{
		surfaceView.onPause();
		renderer.onPause();
		super.onDreamingStopped();
	}
}
