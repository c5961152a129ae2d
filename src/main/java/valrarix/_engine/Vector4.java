package valrarix._engine;

/**
 * Four floats: a colour (r, g, b in x, y, z and alpha in a) or a rotation (axis x, y, z and
 * angle a in degrees).
 */
public class Vector4
{
	public float x, y, z, a;
	
	public Vector4()
	{
	}
	
	public Vector4(float x, float y, float z, float a)
	{
		set(x, y, z, a);
	}
	
	/**
	 * Overwrites all four in place; the empty constructor leaves every field at zero.
	 */
	public void set(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}
}
