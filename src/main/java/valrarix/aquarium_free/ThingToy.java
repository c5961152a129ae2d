package valrarix.aquarium_free;

import valrarix._engine.Thing;

/**
 * A prop resting on the floor at x, at the given depth (y) and height (z).
 */
public class ThingToy extends Thing
{
	/**
	 * ThingToySub keeps x and ceiling as its resting point.
	 */
	public ThingToy(float x, float depth, float ceiling)
	{
		origin.set(x, depth, ceiling);
	}
}
