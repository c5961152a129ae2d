package valrarix._engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

/**
 * The things in the scene, drawn in list order. Preferences change it on the UI thread while
 * frames run on the GL thread, so every method holds its lock.
 */
public class ThingManager
{
	private ArrayList<Thing> things = new ArrayList<Thing>();
	
	public synchronized void add(Thing thing)
	{
		things.add(thing);
	}
	
	public synchronized Thing[] getByTargetname(String targetName)
	{
		ArrayList<Thing> found = new ArrayList<Thing>();
		for(Thing thing : things)
		{
			// targetName must not be null; things whose targetName is null never match.
			if(targetName.equals(thing.targetName)) found.add(thing);
		}
		return found.toArray(new Thing[found.size()]);
	}
	
	public synchronized int countByTargetname(String targetName)
	{
		return getByTargetname(targetName).length;
	}
	
	public synchronized void clearByTargetname(String targetName)
	{
		for(Thing thing : getByTargetname(targetName))
		{
			// Thing does not override equals, so this removes the very object that was found.
			things.remove(thing);
		}
	}
	
	/**
	 * Far to near: the camera looks along +y, so the largest y is drawn first.
	 */
	public synchronized void sortByY()
	{
		Collections.sort(things, new Comparator<Thing>() {
			public int compare(Thing a, Thing b)
			{
				// b is compared to a so that the order is descending by y.
				return Float.compare(b.origin.y, a.origin.y);
			}
		});
	}
	
	public synchronized void update(float timeDelta)
	{
		// The loop runs over a copy so that deleted things can be removed from the list while it
		// runs.
		for(Thing thing : things.toArray(new Thing[things.size()]))
		{
			thing.update(timeDelta);
			if(thing.isDeleted()) things.remove(thing);
		}
	}
	
	public synchronized void render(GL10 gl, TextureManager texManager, MeshManager meshManager)
	{
		// Draws in list order, so sortByY decides which things are painted over which.
		for(Thing thing : things)
		{
			thing.render(gl, texManager, meshManager);
		}
	}
}
