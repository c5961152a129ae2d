package valrarix.aquarium_free;

import java.util.ArrayDeque;
import java.util.Random;

import valrarix._engine.GlobalRand;

/**
 * A Random for GlobalRand.rand that answers nextInt with the given values first, in order.
 */
class RiggedRandom extends Random
{
	final ArrayDeque<Integer> ints = new ArrayDeque<Integer>();
	
	static RiggedRandom install()
	{
		RiggedRandom rigged = new RiggedRandom();
		GlobalRand.rand = rigged;
		return rigged;
	}
	
	void next(Integer... values)
	{
		ints.addAll(java.util.Arrays.asList(values));
	}
	
	@Override
	public int nextInt(int bound)
	{
		// Queued values are returned as given, even when not below bound; once they run out, real
		// random numbers follow.
		return ints.isEmpty() ? super.nextInt(bound) : ints.poll();
	}
}
