package valrarix._engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads textures by name and keeps their GL names. A name is a drawable of that name, or a
 * picture that copyImageToCache saved under that name in the app's private files.
 */
public class TextureManager
{
	private Context context;
	private HashMap<String, Integer> textures = new HashMap<String, Integer>();
	private boolean useMipmaps = false;
	
	public TextureManager(Context context)
	{
		this.context = context;
	}
	
	public void updatePrefs()
	{
		// Only textures loaded after this call follow the new setting; those already loaded keep
		// their filters.
		useMipmaps = context.getSharedPreferences("WallpaperPrefs", 0).getBoolean("pref_usemipmaps", false);
	}
	
	public int loadTextureFromPath(GL10 gl, String name)
	{
		return loadTextureFromPath(gl, name, true);
	}
	
	/**
	 * mipmaps: whether this texture may have mipmap levels; it gets them only while
	 * pref_usemipmaps is on. Returns 0 when there is no such picture.
	 */
	public synchronized int loadTextureFromPath(GL10 gl, String name, boolean mipmaps)
	{
		// A cached texture is returned as it is, whatever mipmaps is now.
		Integer loaded = textures.get(name);
		if(loaded != null) return loaded;
		
		Bitmap bitmap = null;
		// A drawable wins over a private file with the same name.
		int resID = drawableID(name);
		if(resID != 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled is off so the bitmap keeps its pixel size instead of being scaled for the
			// screen density.
			options.inScaled = false;
			bitmap = BitmapFactory.decodeResource(context.getResources(), resID, options);
		}
		else if(context.getFileStreamPath(name).exists())
		{
			try(InputStream in = context.openFileInput(name))
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			catch(IOException e)
			{
				Log.v("aquarium", "Could not read texture file " + name);
			}
		}
		// A missing picture is not cached, so each later call looks for it again; binding the 0
		// returned unbinds the texture unit.
		if(bitmap == null) return 0;
		
		int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
		mipmaps = mipmaps && useMipmaps;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mipmaps ? GL10.GL_LINEAR_MIPMAP_NEAREST : GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		
		// Each level halves each side, down to at least 1, until 1x1; a 256x64 picture gives 9
		// levels, ending 4x1, 2x1, 1x1.
		for(int level = 0; ; level++)
		{
			upload(gl, level, bitmap);
			if(!mipmaps || (bitmap.getWidth() == 1 && bitmap.getHeight() == 1)) break;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
		}
		
		textures.put(name, id[0]);
		return id[0];
	}
	
	// RGBA bytes with the colour premultiplied by alpha, as the blend modes expect
	private static void upload(GL10 gl, int level, Bitmap bitmap)
	{
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Four bytes for each pixel: red, green, blue, alpha.
		ByteBuffer buffer = Utility.allocateNativeBuffer(pixels.length * 4);
		for(int pixel : pixels)
		{
			// The unsigned shift keeps alpha in 0..255. Red 200 at alpha 128 is stored as 200 *
			// 128 / 255 = 100.
			int alpha = pixel >>> 24;
			buffer.put((byte)((pixel >> 16 & 0xff) * alpha / 255));
			buffer.put((byte)((pixel >> 8 & 0xff) * alpha / 255));
			buffer.put((byte)((pixel & 0xff) * alpha / 255));
			buffer.put((byte)alpha);
		}
		buffer.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
	}
	
	public int getTextureID(GL10 gl, String name)
	{
		return loadTextureFromPath(gl, name);
	}
	
	public void bindTextureID(GL10 gl, String name)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureID(gl, name));
	}
	
	public synchronized void unload(GL10 gl)
	{
		// The names are copied first because unload(gl, name) removes entries from the map during
		// the loop.
		for(String name : textures.keySet().toArray(new String[0]))
		{
			unload(gl, name);
		}
	}
	
	public synchronized void unload(GL10 gl, String name)
	{
		Integer id = textures.remove(name);
		if(id != null) gl.glDeleteTextures(1, new int[] {id}, 0);
	}
	
	public synchronized boolean fileExistsOrIsLoaded(String name)
	{
		// This tells whether a name can be loaded, without loading it.
		return textures.containsKey(name) || drawableID(name) != 0 || context.getFileStreamPath(name).exists();
	}
	
	private int drawableID(String name)
	{
		// Gives 0 when there is no drawable of that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	/**
	 * Reads the image file at path, fits it to a power-of-two size of at most 1024 a side and
	 * saves it as a PNG under filename in the app's private files.
	 */
	public static void copyImageToCache(Context context, String path, String filename) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if(bitmap == null) throw new IOException("Not a readable image: " + path);
		
		// Each side is rounded down to a power of two and capped at 1024, so 1000x700 becomes
		// 512x512 and 3000 wide becomes 1024; the aspect ratio can change.
		Bitmap fitted = Bitmap.createScaledBitmap(bitmap, powerOfTwoBelow(bitmap.getWidth()), powerOfTwoBelow(bitmap.getHeight()), true);
		try(FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			fitted.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	
	private static int powerOfTwoBelow(int size)
	{
		return Math.min(1024, Integer.highestOneBit(size));
	}
}
