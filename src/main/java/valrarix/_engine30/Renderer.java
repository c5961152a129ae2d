package valrarix._engine30;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A scene that a GL surface draws: the GL thread calls the surface and frame methods, the host
 * the pause and resume ones.
 */
public interface Renderer
{
	void onSurfaceCreated(GL10 gl, EGLConfig config);
	void onSurfaceChanged(GL10 gl, int width, int height);
	/**
	 * Named drawFrame; BaseDreamService forwards GLSurfaceView's onDrawFrame here.
	 */
	void drawFrame(GL10 gl);
	void onPause();
	void onResume();
}
