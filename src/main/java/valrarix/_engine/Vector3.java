/*
 * A mutable three-float point or direction: set, add and multiply change it in place and return
 * nothing.
 */
package valrarix._engine;

public class Vector3
{
	public float x, y, z;
	
	public Vector3()
	{
	}
	
	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}
	
	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}
	
	public void multiply(float f)
	{
		x *= f;
		y *= f;
		z *= f;
	}
	
	public float distanceTo(float px, float py, float pz)
	{
		float dx = px - x, dy = py - y, dz = pz - z;
		return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	public float magnitude()
	{
		return distanceTo(0, 0, 0);
	}
	
	/**
	 * The angle of the 2d vector in degrees, as atan2(a, b).
	 */
	public static float angleFrom2dVector(float a, float b)
	{
		// For example, a = 1, b = 0 gives 90, and a = 0, b = 1 gives 0.
		return (float)Math.toDegrees(Math.atan2(a, b));
	}
}
