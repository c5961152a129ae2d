package valrarix._engine;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Triangles with texture coordinates and one or more frames of vertex positions, drawn from
 * client arrays. A frame past the last one wraps around.
 */
public class Mesh
{
	private FloatBuffer[] frames;
	private FloatBuffer texCoords, normals, blend;
	private ShortBuffer indices;
	private int vertexCount, indexCount;
	
	/**
	 * Reads the plain text format of res/raw meshes: "vertices triangles frames", then u v for
	 * each vertex, a b c for each triangle, and x y z for each vertex of each frame in turn. Lines
	 * that start with # are comments.
	 */
	public Mesh(String text, boolean interpolated)
	{
		// Comment lines are stripped before splitting, and the trim keeps leading whitespace from
		// making an empty first token. Four vertices, two triangles and one frame take 3 + 8 + 6 +
		// 12 tokens.
		String[] tokens = text.replaceAll("(?m)^#.*$", "").trim().split("\\s+");
		int t = 0;
		vertexCount = Integer.parseInt(tokens[t++]);
		int triangles = Integer.parseInt(tokens[t++]);
		int frameCount = Integer.parseInt(tokens[t++]);
		
		texCoords = Utility.allocateFloatBuffer(vertexCount * 2);
		for(int i = 0; i < vertexCount * 2; i++) texCoords.put(Float.parseFloat(tokens[t++]));
		
		indexCount = triangles * 3;
		indices = Utility.allocateShortBuffer(indexCount);
		// Each index must fit in a signed short, or parseShort throws.
		for(int i = 0; i < indexCount; i++) indices.put(Short.parseShort(tokens[t++]));
		
		frames = new FloatBuffer[frameCount];
		for(int f = 0; f < frameCount; f++)
		{
			frames[f] = Utility.allocateFloatBuffer(vertexCount * 3);
			for(int i = 0; i < vertexCount * 3; i++) frames[f].put(Float.parseFloat(tokens[t++]));
		}
		
		// the meshes are flat and face the camera, which looks along +y
		normals = Utility.allocateFloatBuffer(vertexCount * 3);
		for(int i = 0; i < vertexCount; i++) normals.put(0).put(-1).put(0);
		
		if(interpolated) blend = Utility.allocateFloatBuffer(vertexCount * 3);
	}
	
	public void render(GL10 gl)
	{
		renderFrame(gl, 0);
	}
	
	public void renderFrame(GL10 gl, int frame)
	{
		// frame must not be negative, and a mesh with no frames cannot be drawn.
		draw(gl, frames[frame % frames.length]);
	}
	
	/**
	 * Draws the positions blended from frameA (amount 0) to frameB (amount 1).
	 */
	public void renderFrameInterpolated(GL10 gl, int frameA, int frameB, float amount)
	{
		FloatBuffer a = frames[frameA % frames.length], b = frames[frameB % frames.length];
		// The blend buffer is made here when the mesh was read without interpolation, and it is
		// reused on every call.
		if(blend == null) blend = Utility.allocateFloatBuffer(vertexCount * 3);
		for(int i = 0; i < vertexCount * 3; i++)
		{
			// lerp returns its first argument at time 1, so b is passed first: amount 0 gives
			// frameA and amount 1 gives frameB.
			blend.put(i, Utility.lerp(b.get(i), a.get(i), amount));
		}
		draw(gl, blend);
	}
	
	private void draw(GL10 gl, FloatBuffer positions)
	{
		// The buffers were filled with relative puts that left them at their ends, and GL reads
		// from the current position, so each is rewound before drawing.
		positions.position(0);
		texCoords.position(0);
		normals.position(0);
		indices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
	}
}
