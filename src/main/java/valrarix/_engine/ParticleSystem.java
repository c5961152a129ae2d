package valrarix._engine;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Spawns a particle every spawnRate +- spawnRateVariance seconds within +-spawnRangeX of the
 * system's position, then moves, scales and fades each from its start to its dest values over its
 * lifetime, and drops it at the end. Subclasses set particles up in particleSetup.
 */
public class ParticleSystem
{
	public class Particle
	{
		public float lifetime = 1.0f;
		public float age = 0;
		public Vector3 position = new Vector3();
		public Vector3 startScale = new Vector3(1, 1, 1), destScale = new Vector3(1, 1, 1);
		public Vector3 startVelocity = new Vector3(), destVelocity = new Vector3();
		public Vector3 scale = new Vector3(1, 1, 1), velocity = new Vector3();
		public Vector4 color = new Vector4(1, 1, 1, 1);
	}
	
	protected float spawnRate = 1.0f;
	protected float spawnRateVariance = 0;
	protected float spawnRangeX = 0;
	protected String texName;
	protected Vector4 startColor = new Vector4(1, 1, 1, 1);
	protected Vector4 destColor = new Vector4(1, 1, 1, 1);
	
	/** Whether particles change colour over their lifetime, so each needs its own glColor. */
	protected boolean fades = false;
	
	private float timeToSpawn = 0;
	private ArrayList<Particle> particles = new ArrayList<Particle>();
	
	public void particleSetup(Particle particle)
	{
		// Subclasses that override this and still want the spread across x call it first.
		particle.position.set(GlobalRand.floatRange(-spawnRangeX, spawnRangeX), 0, 0);
	}
	
	/**
	 * Works out from the start and dest colours which properties the particles change, after
	 * they are set.
	 */
	protected void setUsageFlags()
	{
		// Call after both colours are set; while fades is false, every particle is drawn in
		// startColor.
		fades = startColor.x != destColor.x || startColor.y != destColor.y
			|| startColor.z != destColor.z || startColor.a != destColor.a;
	}
	
	public void renderStart(GL10 gl)
	{
	}
	
	public void renderEnd(GL10 gl)
	{
	}
	
	public void update(float timeDelta)
	{
		// A long delta spawns several particles in one update. With spawnRate 0.5, no variance and
		// a delta of 1.2 from 0, three spawn, and timeToSpawn ends at 0.3.
		timeToSpawn -= timeDelta;
		while(timeToSpawn <= 0)
		{
			Particle particle = new Particle();
			particleSetup(particle);
			particles.add(particle);
			// spawnRate must stay above spawnRateVariance, or a step could add nothing and the
			// loop might never end.
			timeToSpawn += spawnRate + GlobalRand.floatRange(-spawnRateVariance, spawnRateVariance);
		}
		
		// Walks backwards so that remove(i) does not skip the particle after it.
		for(int i = particles.size() - 1; i >= 0; i--)
		{
			Particle p = particles.get(i);
			// A particle spawned in this update ages by the whole delta at once, so one whose
			// lifetime is no longer than the delta is dropped at once.
			p.age += timeDelta;
			float t = p.age / p.lifetime;
			if(t >= 1)
			{
				particles.remove(i);
				continue;
			}
			// t runs from 0 at spawn to 1 at the end of life, taking each value from its start
			// toward its dest.
			lerp(p.velocity, p.startVelocity, p.destVelocity, t);
			lerp(p.scale, p.startScale, p.destScale, t);
			p.position.x += p.velocity.x * timeDelta;
			p.position.y += p.velocity.y * timeDelta;
			p.position.z += p.velocity.z * timeDelta;
			if(fades) p.color.set(Utility.lerp(destColor.x, startColor.x, t), Utility.lerp(destColor.y, startColor.y, t),
				Utility.lerp(destColor.z, startColor.z, t), Utility.lerp(destColor.a, startColor.a, t));
		}
	}
	
	private static void lerp(Vector3 out, Vector3 from, Vector3 to, float t)
	{
		out.set(Utility.lerp(to.x, from.x, t), Utility.lerp(to.y, from.y, t), Utility.lerp(to.z, from.z, t));
	}
	
	/**
	 * Draws each particle as a small square (model_flat_square) at position plus its own.
	 */
	public void render(GL11 gl, TextureManager texManager, MeshManager meshManager, Vector3 position)
	{
		// With no particles, nothing is bound and no colour is changed.
		if(particles.isEmpty()) return;
		
		Mesh square = meshManager.getMeshByName(gl, "model_flat_square");
		texManager.bindTextureID(gl, texName);
		renderStart(gl);
		// Without fading, one colour set here serves every particle.
		gl.glColor4f(startColor.x, startColor.y, startColor.z, startColor.a);
		for(Particle p : particles)
		{
			if(fades) gl.glColor4f(p.color.x, p.color.y, p.color.z, p.color.a);
			gl.glPushMatrix();
			gl.glTranslatef(position.x + p.position.x, position.y + p.position.y, position.z + p.position.z);
			gl.glScalef(p.scale.x, p.scale.y, p.scale.z);
			square.render(gl);
			gl.glPopMatrix();
		}
		// Resets to white so that whatever is drawn next is not tinted.
		gl.glColor4f(1, 1, 1, 1);
		renderEnd(gl);
	}
}
