package valrarix._engine30;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context of the engine's running host, set before the host creates its renderer.
 */
public class EngineContext extends ContextWrapper
{
	private static EngineContext instance;
	
	private EngineContext(Context base)
	{
		super(base);
	}
	
	/**
	 * Null until a host sets it.
	 */
	public static EngineContext getInstance()
	{
		return instance;
	}
	
	/**
	 * Only this package can set it; each call replaces the previous one.
	 */
	static void setInstance(Context base)
	{
		instance = new EngineContext(base);
	}
}
