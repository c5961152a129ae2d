/*
 * Parses meshes from raw resources by name and caches them, so each name is read and parsed once
 * until unload empties the cache. Both getMeshByName and the two-argument create go through the
 * synchronized three-argument create.
 */
package valrarix._engine;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads meshes from res/raw/<name> and keeps them by name.
 */
public class MeshManager
{
	private Context context;
	private HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();
	
	public MeshManager(Context context)
	{
		this.context = context;
	}
	
	public Mesh createMeshFromFile(GL10 gl, String name)
	{
		return createMeshFromFile(gl, name, false);
	}
	
	/**
	 * interpolated: the mesh is drawn blended between frames, so its blend buffer is made now.
	 */
	public synchronized Mesh createMeshFromFile(GL10 gl, String name, boolean interpolated)
	{
		// A cached mesh is returned as it is, whatever interpolated is on this call. Mesh still
		// makes its blend buffer the first time it is drawn interpolated.
		Mesh mesh = meshes.get(name);
		if(mesh != null) return mesh;
		
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		try(InputStream in = context.getResources().openRawResource(id);
			Scanner scanner = new Scanner(in, "UTF-8"))
		{
			// With the \A delimiter, next() returns the whole stream as one token, which Mesh then
			// splits itself.
			mesh = new Mesh(scanner.useDelimiter("\\A").next(), interpolated);
		}
		catch(IOException e)
		{
			throw new IllegalStateException("Could not read mesh " + name, e);
		}
		meshes.put(name, mesh);
		return mesh;
	}
	
	public Mesh getMeshByName(GL10 gl, String name)
	{
		return createMeshFromFile(gl, name);
	}
	
	public synchronized void unload(GL10 gl)
	{
		meshes.clear();
	}
}
