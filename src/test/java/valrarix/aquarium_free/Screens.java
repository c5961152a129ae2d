package valrarix.aquarium_free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sees a screen as a person would: draws the activity's window at 480x800 into a bitmap and saves
 * it as a PNG.
 */
class Screens
{
	static Bitmap save(Activity activity, String path) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		// Measure and layout must come first, so the view positions and sizes that drawn reads
		// match this bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// A path with no folder part gives a null parent here.
		new File(path).getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(path))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return screen;
	}
	
	/** Whether something is drawn inside the view's padding on the screen: more than one colour. */
	static boolean drawn(Bitmap screen, View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Uses the top-left pixel inside the padding as the reference; a view with no content area
		// gives false.
		int first = screen.getPixel(at[0] + view.getPaddingLeft(), at[1] + view.getPaddingTop());
		for(int x = at[0] + view.getPaddingLeft(); x < at[0] + view.getWidth() - view.getPaddingRight(); x++)
		{
			for(int y = at[1] + view.getPaddingTop(); y < at[1] + view.getHeight() - view.getPaddingBottom(); y++)
			{
				if(screen.getPixel(x, y) != first) return true;
			}
		}
		return false;
	}
}
