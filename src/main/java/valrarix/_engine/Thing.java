package valrarix._engine;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something in the scene: placed at origin, moved by velocity each second, turned by angles
 * (axis x, y, z and angle a in degrees), scaled, tinted by color and drawn with meshName and
 * texName, frame by frame when it has an anim.
 */
public class Thing
{
	public Vector3 origin = new Vector3();
	public Vector3 velocity = new Vector3();
	/**
	 * By default the turn is 0 degrees about z.
	 */
	public Vector4 angles = new Vector4(0, 0, 1, 0);
	public Vector3 scale = new Vector3(1, 1, 1);
	public Vector4 color = new Vector4(1, 1, 1, 1);
	
	public String meshName;
	public String texName;
	public String targetName;
	
	public AnimPlayer anim;
	public boolean animInterpolate = false;
	
	/** Seconds this thing has been updated for. */
	public float sTimeElapsed = 0;
	
	private boolean deleted = false;
	
	public void update(float timeDelta)
	{
		origin.x += velocity.x * timeDelta;
		origin.y += velocity.y * timeDelta;
		origin.z += velocity.z * timeDelta;
		
		if(anim != null) anim.update(timeDelta);
		
		// Counts only time spent in update, so it stops while the thing is not updated.
		sTimeElapsed += timeDelta;
	}
	
	public void delete()
	{
		// This only marks the thing; ThingManager.update removes it after updating it.
		deleted = true;
	}
	
	public boolean isDeleted()
	{
		return deleted;
	}
	
	public void render(GL10 gl, TextureManager texManager, MeshManager meshManager)
	{
		// A thing without both a mesh and a texture name draws nothing.
		if(texName == null || meshName == null) return;
		
		Mesh mesh = meshManager.getMeshByName(gl, meshName);
		texManager.bindTextureID(gl, texName);
		gl.glColor4f(color.x, color.y, color.z, color.a);
		
		// The push and pop keep this thing's transform from reaching later draws. The mesh is
		// scaled first, then turned, then moved to origin.
		gl.glPushMatrix();
		gl.glTranslatef(origin.x, origin.y, origin.z);
		gl.glRotatef(angles.a, angles.x, angles.y, angles.z);
		gl.glScalef(scale.x, scale.y, scale.z);
		if(anim == null)
			mesh.render(gl);
		else if(animInterpolate)
			mesh.renderFrameInterpolated(gl, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount());
		else
			mesh.renderFrame(gl, anim.getCurrentFrame());
		gl.glPopMatrix();
		
		// Resets to white so the next draw is not tinted.
		gl.glColor4f(1, 1, 1, 1);
	}
}
