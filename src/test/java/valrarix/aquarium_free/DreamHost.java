/*
 * Drives a DreamService through the framework's hidden lifecycle by reflection. start builds the
 * service, plants a dream-manager proxy in the framework's field, calls the hidden attach, and
 * drains the main looper before handing the dream back. The manager proxy answers
 * startDreamActivity by setting up DreamActivity with the given intent. stop calls the hidden
 * detach on a dream that start returned.
 */
package valrarix.aquarium_free;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the system's part for a daydream: attaches it as the dream manager does, with a manager
 * stand-in that opens the DreamActivity which gives the dream its window, and detaches it.
 */
class DreamHost
{
	static DreamService start() throws Exception
	{
		DreamService dream = Robolectric.setupService(DreamService.class);
		// getDeclaredField does not search superclasses, so the lookup uses the framework class
		// that declares the field, not the app's subclass.
		Field manager = android.service.dreams.DreamService.class.getDeclaredField("mDreamManager");
		manager.setAccessible(true);
		manager.set(dream, standIn("android.service.dreams.IDreamManager"));
		
		// IRemoteCallback is not in the public SDK, so it is found by name, both for the attach
		// signature and for its proxy.
		Class<?> callback = Class.forName("android.os.IRemoteCallback");
		call(dream, "attach", new Class<?>[] {IBinder.class, boolean.class, boolean.class, callback},
			new Binder(), false, false, standIn(callback.getName()));
		// Runs the work attach left queued on the main looper, so the dream has its window when
		// the test gets it.
		ShadowLooper.idleMainLooper();
		return dream;
	}
	
	static void stop(DreamService dream) throws Exception
	{
		call(dream, "detach", new Class<?>[0]);
	}
	
	private static void call(DreamService dream, String name, Class<?>[] types, Object... args) throws Exception
	{
		// The parameter types must match the hidden signature exactly, or NoSuchMethodException is
		// thrown.
		Method method = android.service.dreams.DreamService.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(dream, args);
	}
	
	@SuppressWarnings("unchecked")
	private static Object standIn(String type) throws Exception
	{
		Class<?> face = Class.forName(type);
		return Proxy.newProxyInstance(face.getClassLoader(), new Class<?>[] {face}, (proxy, method, args) -> {
			if(method.getName().equals("startDreamActivity"))
				Robolectric.buildActivity((Class<Activity>)Class.forName("android.service.dreams.DreamActivity"), (Intent)args[0]).setup();
			// Boolean results answer false, because a null would fail to unbox into the primitive.
			return method.getReturnType() == boolean.class ? false : null;
		});
	}
}
