package valrarix.aquarium_free;

/**
 * The submarine: it bobs and sways gently about its resting point.
 */
public class ThingToySub extends ThingToy
{
	private float restX, restZ;
	
	public ThingToySub(float x, float depth, float ceiling)
	{
		super(x, depth, ceiling);
		restX = x;
		restZ = ceiling;
	}
	
	@Override
	public void update(float timeDelta)
	{
		super.update(timeDelta);
		// Set, not added: x swings ±0.6 and z ±0.5, with periods near 15.7 and 7 seconds.
		origin.x = restX + (float)Math.sin(sTimeElapsed * 0.4f) * 0.6f;
		origin.z = restZ + (float)Math.sin(sTimeElapsed * 0.9f) * 0.5f;
	}
}
