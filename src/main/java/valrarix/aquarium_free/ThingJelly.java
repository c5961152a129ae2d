package valrarix.aquarium_free;

import valrarix._engine.Vector3;

/**
 * A jellyfish: instead of swimming across it drifts slowly from side to side and pulses up and
 * down with each beat of its animation.
 */
public class ThingJelly extends ThingFish
{
	static final float DRIFT_RANGE = 10;
	private float drift = 0.3f;
	
	public ThingJelly(Vector3 startPos, String fishMeshName)
	{
		super(startPos, fishMeshName);
	}
	
	@Override
	public void update(float timeDelta)
	{
		super.update(timeDelta);
		
		// Turns back only after passing ±DRIFT_RANGE, so x overshoots by at most one frame's step.
		if(origin.x > DRIFT_RANGE) drift = -Math.abs(drift);
		else if(origin.x < -DRIFT_RANGE) drift = Math.abs(drift);
		
		// the swim behaviours' velocity is replaced, so the jelly keeps its own motion
		float pulse = (float)Math.sin(anim.getPercentageComplete() * 2 * Math.PI);
		// One sine cycle per animation loop: up for its first half, down for the second.
		velocity.set(drift, 0, pulse);
	}
}
