package valrarix.aquarium_free;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine.TextureManager;

/**
 * The start example: does the host's part under Robolectric. It opens the launcher and the
 * customize screen and saves a PNG of each in target/start/, then creates the live wallpaper's
 * engine and the daydream and has each draw a few frames on the GL stand-in, printing what each
 * frame drew. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Screens are saved first, then the wallpaper engine and the daydream each run their own
	 * frames, and the daydream is stopped at the end.
	 */
	@Test
	public void start() throws Exception
	{
		save(Robolectric.buildActivity(HowToActivity.class).setup().get(), "howto");
		save(Robolectric.buildActivity(CustomizeActivity.class).setup().get(), "customize");
		
		AquariumWallpaper wallpaper = Robolectric.setupService(AquariumWallpaper.class);
		AquariumWallpaper.AquariumEngine engine = (AquariumWallpaper.AquariumEngine)wallpaper.onCreateEngine();
		// onCreateEngine only builds the engine, so its onCreate is called by hand here before its
		// view is read.
		engine.onCreate(engine.getSurfaceHolder());
		print("wallpaper", new Frames(engine.view));
		
		DreamService dream = DreamHost.start();
		IsolatedRenderer scene = (IsolatedRenderer)dream.renderer;
		print("daydream", new Frames(scene));
		DreamHost.stop(dream);
	}
	
	static void save(Activity activity, String name) throws Exception
	{
		Screens.save(activity, "target/start/" + name + ".png");
		System.out.println(name + ": target/start/" + name + ".png");
	}
	
	/**
	 * Runs three frames of half a second each and prints, for every texture a frame drew, the
	 * names that map to that GL texture name.
	 */
	@SuppressWarnings("unchecked")
	static void print(String host, Frames frames) throws Exception
	{
		// The name-to-GL-name map is private in TextureManager, so it is read by reflection to
		// turn drawn GL names back into texture names.
		Field field = TextureManager.class.getDeclaredField("textures");
		field.setAccessible(true);
		Map<String, Integer> textures = (Map<String, Integer>)field.get(frames.scene.textureManager);
		for(int frame = 1; frame <= 3; frame++)
		{
			frames.run(0.5f);
			StringBuilder drew = new StringBuilder();
			for(int texture : frames.gl.draws)
			{
				for(Map.Entry<String, Integer> entry : textures.entrySet())
				{
					// A texture drawn twice in one frame appears twice in the line.
					if(entry.getValue() == texture) drew.append(' ').append(entry.getKey());
				}
			}
			System.out.println(host + " frame " + frame + " drew:" + drew);
		}
	}
}
