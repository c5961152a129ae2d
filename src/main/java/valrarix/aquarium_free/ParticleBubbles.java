/*
 * Sets up the engine particle system to send a stream of small "bubble_single" sprites that fade
 * from 0.66 to 0.33 alpha.
 */
package valrarix.aquarium_free;

import valrarix._engine.GlobalRand;
import valrarix._engine.ParticleSystem;

import javax.microedition.khronos.opengles.GL10;

public class ParticleBubbles extends ParticleSystem
{
	public ParticleBubbles()
	{
		spawnRate = 0.20f;
		spawnRateVariance = 0.05f;
		
		texName = "bubble_single";
		
		startColor.set(1.0f, 1.0f, 1.0f, 0.66f);
		destColor.set(1.0f, 1.0f, 1.0f, 0.33f);
		
		spawnRangeX = 5.0f;
	}

	@Override
	public void particleSetup(Particle particle)
	{
		super.particleSetup(particle);
		particle.lifetime = 3.5f;
		particle.startScale.set(0.07f, 0.07f, 0.07f);
		particle.destScale.set(0.10f, 0.10f, 0.10f);
		
		float randX = GlobalRand.floatRange(-1.0f, 1.0f);
		particle.startVelocity.set(randX, 0, 0);
		// Each bubble starts with x velocity randX and ends at -2*randX, while its z velocity
		// rises to 20 over a 3.5 s life.
		particle.destVelocity.set(-randX * 2, 0, 20);
		
		// update this; it's important
		setUsageFlags();
	}
	
	@Override
	public void renderStart(GL10 gl)
	{
		// Additive blending, which renderEnd sets back to the renderer's default.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
	}
	
	@Override
	public void renderEnd(GL10 gl)
	{
		// reset blending
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
}
