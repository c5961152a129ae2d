package valrarix._engine;

import java.util.Random;

public class GlobalRand
{
	public static Random rand = new Random();
	
	public static float floatRange(float min, float max)
	{
		// The result runs from min up to, but not including, max.
		return min + rand.nextFloat() * (max - min);
	}
	
	/**
	 * A whole number from min up to, but not including, max.
	 */
	public static int intRange(int min, int max)
	{
		// max must be greater than min, or nextInt throws.
		return min + rand.nextInt(max - min);
	}
}
