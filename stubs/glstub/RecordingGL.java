package glstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES renderer, which is not rebuilt here: one GL10 + GL11 object
 * (a java.lang.reflect.Proxy) that draws nothing. It hands out texture names, keeps which
 * textures live and what was uploaded to each, records the texture bound at each draw call, and
 * answers every other call with a zero value.
 */
public class RecordingGL implements InvocationHandler
{
	public final GL11 gl = (GL11)Proxy.newProxyInstance(GL10.class.getClassLoader(),
		new Class<?>[] {GL10.class, GL11.class}, this);
	
	/** The texture bound at each glDrawArrays or glDrawElements, in order. */
	public final List<Integer> draws = new ArrayList<Integer>();
	/** Texture name to the {width, height} of each mipmap level uploaded, by level. */
	public final Map<Integer, List<int[]>> uploads = new HashMap<Integer, List<int[]>>();
	/** Texture name to its first uploaded pixel, as 0xRRGGBBAA. */
	public final Map<Integer, Integer> firstPixel = new HashMap<Integer, Integer>();
	public final Set<Integer> live = new HashSet<Integer>();
	public final List<Integer> deleted = new ArrayList<Integer>();
	
	private int nextName = 1;
	private int bound = 0;
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		switch(method.getName())
		{
			case "glGenTextures":
				int[] names = (int[])args[1];
				for(int i = 0; i < (Integer)args[0]; i++)
				{
					names[(Integer)args[2] + i] = nextName;
					live.add(nextName++);
				}
				break;
			// Unlike OpenGL ES, deleting the bound texture leaves it as bound here, so later draws
			// are recorded against it.
			case "glDeleteTextures":
				int[] gone = (int[])args[1];
				for(int i = 0; i < (Integer)args[0]; i++)
				{
					int name = gone[(Integer)args[2] + i];
					if(live.remove(name)) deleted.add(name);
				}
				break;
			case "glBindTexture":
				bound = (Integer)args[1];
				break;
			case "glTexImage2D":
				int level = (Integer)args[1];
				List<int[]> levels = uploads.computeIfAbsent(bound, k -> new ArrayList<int[]>());
				if(level == 0) levels.clear();
				levels.add(new int[] {(Integer)args[3], (Integer)args[4]});
				if(level == 0) firstPixel.put(bound, ((ByteBuffer)args[8]).duplicate().order(ByteOrder.BIG_ENDIAN).getInt(0));
				break;
			case "glDrawArrays":
			case "glDrawElements":
				draws.add(bound);
				break;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "RecordingGL";
		}
		// glGetIntegerv fills nothing and glIsTexture gives false, unlike real GL.
		Class<?> type = method.getReturnType();
		if(type == boolean.class) return false;
		if(type == int.class) return 0;
		if(type == float.class) return 0f;
		return null;
	}
	
	/** How many draws of this frame used the texture. */
	public int drawsOf(int texture)
	{
		int count = 0;
		for(int d : draws) if(d == texture) count++;
		return count;
	}
}
