/*
 * Connects the wallpaper service's engine to a RenderSurfaceView that owns the GL thread and the
 * IsolatedRenderer. Surface callbacks go to the view, and visibility pauses or resumes it. The
 * home screen's horizontal offset, the touch-down position and single and double taps go to the
 * renderer. The view is built in onCreate, so every other callback relies on onCreate having run
 * first.
 */
package valrarix.aquarium_free;

import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: its engine draws IsolatedRenderer on the wallpaper's surface through a
 * RenderSurfaceView, and hands it the home screen's scrolling, touches and visibility.
 */
public class AquariumWallpaper extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new AquariumEngine();
	}
	
	class AquariumEngine extends Engine
	{
		WallpaperSurfaceView view;
		GestureDetector gestures;
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			
			view = new WallpaperSurfaceView();
			
			gestures = new GestureDetector(AquariumWallpaper.this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					renderer().singleClick();
					return true;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					renderer().doubleClick();
					return true;
				}
			});
		}
		
		/**
		 * Draws on the wallpaper's surface instead of one of its own.
		 */
		class WallpaperSurfaceView extends RenderSurfaceView
		{
			WallpaperSurfaceView()
			{
				// No attribute set is passed, and the surface comes from getHolder below rather
				// than from a view of its own.
				super(AquariumWallpaper.this, null);
			}
			
			@Override
			public SurfaceHolder getHolder()
			{
				return getSurfaceHolder();
			}
			
			@Override
			protected void onDetachedFromWindow()
			{
				// Overriding it here declares it in this package, which is what lets onDestroy
				// call it.
				super.onDetachedFromWindow();
			}
		}
		
		IsolatedRenderer renderer()
		{
			// Reaches the renderer through the view's gameRenderer; it is only valid once onCreate
			// has made the view.
			return view.gameRenderer.renderer;
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if(visible) view.onResume();
			else view.onPause();
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
		{
			// Only xOffset is passed on: the share of the home screens scrolled, from 0 at the
			// first screen to 1 at the last.
			renderer().updateOffset(xOffset);
		}
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// Only the down position is recorded, but every event, the down included, still goes
			// to the gesture detector.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				renderer().setTouchPos(event.getX(), event.getY());
			gestures.onTouchEvent(event);
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			view.surfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			view.surfaceChanged(holder, format, width, height);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			// The view drops the surface before the engine's own teardown of it runs.
			view.surfaceDestroyed(holder);
			super.onSurfaceDestroyed(holder);
		}
		
		@Override
		public void onDestroy()
		{
			view.onDetachedFromWindow(); // ends its GL thread
			super.onDestroy();
		}
	}
}
