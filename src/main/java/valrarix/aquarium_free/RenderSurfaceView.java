/*
 * Shows an OpenGL surface whose inner renderer hands surface creation, resizing, drawing, pausing
 * and resuming on to an IsolatedRenderer. The view's own pause and resume run the GLSurfaceView
 * step first, then the renderer's. Drawing waits until the surface has been created once.
 */
package valrarix.aquarium_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//my GLSurfaceView class
class RenderSurfaceView extends GLSurfaceView
{
	GameRenderer gameRenderer;
	Context context;
	boolean isPaused = false;
	
	//constructs a new surfaceview
	public RenderSurfaceView(Context context, AttributeSet attrs)
	{
		//create the surfaceview using defaults
		super(context, attrs);
		this.context = context;
		isPaused = false;
		
		//create an instance of the game renderer
		gameRenderer = new GameRenderer();
		// setRenderer may be called only once per view and starts its render thread.
		setRenderer(gameRenderer);
	}
	
	public void onPause() { super.onPause(); gameRenderer.onPause(); }
	public void onResume() { super.onResume(); gameRenderer.onResume(); }
	
	class GameRenderer implements Renderer
	{
		IsolatedRenderer renderer;
		SharedPreferences prefs;
		boolean wasCreated = false;
		
		//default constructor
		public GameRenderer()
		{
			// Fills the outer view's context field from the view itself before the
			// IsolatedRenderer is built with it.
			context = getContext();
			renderer = new IsolatedRenderer(context);
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			renderer.onSurfaceCreated(gl, config);
			wasCreated = true;
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h)
		{
			renderer.onSurfaceChanged(gl, w, h);
		}
		
		public void onPause() { renderer.onPause(); }
		public void onResume() { renderer.onResume(); }
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Frames arriving before onSurfaceCreated has set wasCreated draw nothing.
			boolean createStatus = false;
			synchronized(this)
			{
				createStatus = wasCreated;
			}
			if(createStatus)
			{
				try
				{
					renderer.drawFrame(gl);
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
					// After a NullPointerException, assets are precached with the same GL handle
					// and this frame is left undrawn.
					renderer.precacheAssets(gl);
				}
			}
		}
	}
}
