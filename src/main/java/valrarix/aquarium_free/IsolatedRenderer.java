/*
 * Draws an animated aquarium with OpenGL ES 1.x and builds its contents from the "WallpaperPrefs"
 * shared preferences. The constructor creates the texture and mesh managers and registers for
 * preference changes. It then runs the change handler once with a null key, which adds the
 * background, fish, plants and toy to thingManager. onSurfaceChanged sets the viewport and GL
 * defaults, and reloads all assets when the GL instance changes. Preference changes and onPause
 * can run without a GL context, so they only set reloadAssets, randomUnload and randomTexUnload.
 * drawFrame acts on these flags at the start of the next frame. Each frame then eases the camera,
 * updates things and draws the background, things, bubbles and god rays in that order.
 */
package valrarix.aquarium_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.util.Log;

import valrarix._engine.AnimPlayer;
import valrarix._engine.GlobalRand;
import valrarix._engine.GlobalTime;
import valrarix._engine.Mesh;
import valrarix._engine.MeshManager;
import valrarix._engine.TextureManager;
import valrarix._engine.Thing;
import valrarix._engine.ThingManager;
import valrarix._engine.Utility;
import valrarix._engine.Vector3;
import valrarix._engine.Vector4;
import valrarix._engine30.Renderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class IsolatedRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, Renderer
{
	/**
	 * Y of the background plane; the camera always looks along +y toward this depth.
	 */
	static final float BACKGROUND_DISTANCE = 16f;
	static final float CAMERA_FOV = 35f;
	/**
	 * updateOffset maps a 0..1 offset onto camera x between -7.2 and +7.2.
	 */
	static final float CAMERA_X_RANGE = 7.2f;
	static final float CAMERA_Y_POSITION = -39.0f;
	static final Vector3 BUBBLE_PARTICLE_POS = new Vector3(-6.0f, BACKGROUND_DISTANCE, -18.0f);
	/**
	 * Static and set on each surface change; the camera and god ray code both read it.
	 */
	public static boolean IS_LANDSCAPE = false;
	
	float BG_PADDING = 2.35f; // extra scale applied when the background is rendered

	Context context;
	SharedPreferences prefs;
	float screenRatio = 1.0f, screenWidth = 320, screenHeight = 480;
	/**
	 * Set when the background changes; drawFrame then unloads the textures and precaches again.
	 */
	boolean reloadAssets;
	private boolean randomUnload = false;
	/**
	 * Old textures of re-rolled random fish, waiting for drawFrame to unload them with GL current.
	 */
	private String[] randomTexUnload = new String[16];
	/**
	 * Plants and toys hold this same object as their color, so applyPlantTint retints them in
	 * place without rebuilding them.
	 */
	Vector4 plantTint = new Vector4(1, 1, 1, 1);
	
	// current preferences
	float pref_speedMult = 1.0f;
	String pref_background = "bg1";
	int pref_bubblerMode = 2;
	int pref_lightMode = 1;
	
	/**
	 * The GL instance from the last surface change; a different one means the loaded textures and
	 * meshes belong to an old context.
	 */
	private GL10 oldGL = null;
	
	AnimPlayer fishAnim;
	
	/**
	 * Scratch vector that setTouchPos reuses for each fish, so no object is allocated per touch.
	 */
	Vector3 worldTouchPos = new Vector3();
	
	GlobalTime globalTime = new GlobalTime();
	ThingManager thingManager = new ThingManager();
	TextureManager textureManager; // textureManager must be set first
	MeshManager meshManager;
	
	Vector4 clearColor;
	Vector3 cameraPos, desiredCameraPos;
	
	ParticleBubbles particleBubbles;

	public IsolatedRenderer(Context ctx)
	{
		// The managers must exist before setContext, because the change handler it triggers calls
		// textureManager and adds things to thingManager.
		textureManager = new TextureManager(ctx);
		textureManager.updatePrefs();
		
		meshManager = new MeshManager(ctx);
		
		setContext(ctx);
		
		clearColor = new Vector4(0.25f, 0.25f, 0.25f, 1.0f);
		cameraPos = new Vector3(0, 0, 0);
		desiredCameraPos = new Vector3(0, 0, 0);
		
		particleBubbles = new ParticleBubbles();
	}
	
	private void setContext(Context ctx)
	{
		context = ctx;
		
		// load the user preferences
		prefs = context.getSharedPreferences("WallpaperPrefs", 0);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key takes the full-load branch, which builds the background, fish and plants.
		onSharedPreferenceChanged(prefs, null);
	}

	public void onPause()
	{
		// Only picks the new looks here; the textures are unloaded in the next drawFrame, because
		// that is where a GL instance is available.
		randomizeRandomFish();
	}
	
	public void onResume()
	{
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
    	gl.glViewport(0, 0, width, height);
    	
        // aspect ratio used by the perspective projection
		screenRatio = (float)width / (float)height;
		screenWidth = width;
		screenHeight = height;
		IS_LANDSCAPE = screenRatio > 1.0f;
		
		setRenderDefaults(gl);
		
        gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// if GL10 instance has changed, also clear mesh and texture manager
		if(gl != oldGL)
		{
			Log.v("aquarium", "Wallpaper recieved new GL10 instance, clearing textureManager & meshManager!");
			oldGL = gl;
			
	    	textureManager.unload(gl);
	    	meshManager.unload(gl);
	    	precacheAssets(gl);
		}
		
		globalTime.reset();
	}
	
	public void setRenderDefaults(GL10 gl)
	{
		// general modes
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// blend mode
		gl.glEnable(GL10.GL_BLEND);
		gl.glAlphaFunc(GL10.GL_GEQUAL, 0.2f);
		
		// depth mode
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(true);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		// texture environment mode
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		// set clientStates
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		
		// default blending
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// set the default culling mode
		gl.glCullFace(GL10.GL_BACK);
		
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		
		// reset all matrix stacks
		gl.glMatrixMode(GL10.GL_TEXTURE);
		// Each stack is popped twice and then loaded with identity, and modelview is left as the
		// current mode.
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glLoadIdentity();
	}
	
	
	/**
	 * Loads every mesh and texture that drawFrame and the things use, including the current
	 * background, and then clears reloadAssets.
	 */
	public void precacheAssets(GL10 gl)
	{
		// cache plant meshes
		meshManager.createMeshFromFile(gl, "plant1", true);
		meshManager.createMeshFromFile(gl, "plant2", true);
		meshManager.createMeshFromFile(gl, "plant3", true);
		meshManager.createMeshFromFile(gl, "plant4", true);
		meshManager.createMeshFromFile(gl, "plant5", true);
		meshManager.createMeshFromFile(gl, "plant6", true);
		
		// cache food texture
		textureManager.loadTextureFromPath(gl, "food", false);
		
		// cache godray texture & mesh
		textureManager.loadTextureFromPath(gl, "godray");
		meshManager.createMeshFromFile(gl, "model_godray");
		
		// cache water bubbler texture & mesh
        textureManager.loadTextureFromPath(gl, "bubbles", false);
        textureManager.loadTextureFromPath(gl, "bubble_single", false);
        meshManager.createMeshFromFile(gl, "model_bubbles");
        
        // cache aquarium background
        meshManager.createMeshFromFile(gl, "plane_16x16");
        textureManager.loadTextureFromPath(gl, pref_background);
        
		// reset reloadAssets
		reloadAssets = false;
	}
	
	// set the user's touch position
	public void setTouchPos(float x, float y)
	{
		// the fish closest to the touch position flees
		Thing[] fishList = thingManager.getByTargetname("fish");
		ThingFish fish = null;
		
		// Only a fish within 3 units, measured as x distance plus z distance, can be picked.
		float closestDistance = 3.0f;
		float distance;
		
		for(int i = 0; i < fishList.length; i++)
		{
			// The touch is projected at each fish's own depth (fish y minus camera y, for example
			// 10 - (-39) = 49), because one screen point maps to a different x/z at each depth.
			Utility.adjustScreenPosForDepth(worldTouchPos, CAMERA_FOV, screenWidth, screenHeight, x, y, fishList[i].origin.y - cameraPos.y);
			worldTouchPos.add(cameraPos);
			
			// Y is the depth axis, so only x and z are compared.
			distance = Math.abs(worldTouchPos.x - fishList[i].origin.x) + Math.abs(worldTouchPos.z - fishList[i].origin.z);
			
			if(distance < closestDistance)
			{
				closestDistance = distance;
				fish = (ThingFish)fishList[i];
			}
		}
		
		if(fish != null)
		{
			fish.doFleeBehavior();
		}
	}
	
	public void singleClick()
	{
		Thing[] fishList = thingManager.getByTargetname("fish");
		ThingFish fish;
		
		for(int i = 0; i < fishList.length; i++)
		{
			fish = (ThingFish)fishList[i];
			fish.beInterested();
		}
	}
	
	// double tap: drop food in various random positions
	public void doubleClick()
	{
		// if there are any preexisting foods, don't add more
		if(thingManager.countByTargetname("food") > 0) return;
		
		// create some food things
		float rndWidth = 11.88f;
		
		float px = 0.0f, py = 0.0f, pz = 0.0f;
		
		// one food per fish
		int numFoods = thingManager.countByTargetname("fish");
		ThingFood[] foods = new ThingFood[numFoods];
		for(int i = 0; i < numFoods; i++)
		{
			// Food starts at y = 10, with x random in ±11.88 and z random in 14..18.
			px = GlobalRand.floatRange(-rndWidth, rndWidth);
			py = 10.0f;
			pz = GlobalRand.floatRange(14.0f, 18.0f);
			
			foods[i] = new ThingFood(new Vector3(px, py, pz));
			thingManager.add(foods[i]);
		}
		
		// reassign existing fish to target the new food
		Thing[] fishList = thingManager.getByTargetname("fish");
		ThingFish fish;
		int currentFood = 0;
		
		for(int i = 0; i < fishList.length; i++)
		{
			// Fish take foods in order, and the index wraps to 0 if there are more fish than
			// foods.
			if(currentFood >= foods.length) currentFood = 0;
			
			fish = (ThingFish)fishList[i];
			fish.doEatBehavior(foods[currentFood]);
			
			// be wary of the big man!
			if(fish.meshName.contentEquals("fish9"))
			{
				// use the bigger shark food
				foods[currentFood].texName = "food_shark";
				foods[currentFood].angles.set(0.0f, 1.0f, 0.0f, 0);
				foods[currentFood].scale.multiply(2.0f);
			}
			
			currentFood++;
		}
	}
	
	public void updateOffset(float percentage)
	{
		// 0 gives -7.2, 0.5 gives 0 and 1 gives +7.2.
		desiredCameraPos.x = -CAMERA_X_RANGE + CAMERA_X_RANGE * percentage * 2;
	}
	
	private void updateCameraPosition(GL10 gl, float timeDelta)
	{
    	float landScapeMult = 0.3f;
       	// Each frame the camera closes timeDelta*3.5 of the remaining gap, for example 7% at 0.02
       	// s per frame.
       	float lerpSpeed = timeDelta * 3.5f;
       	float xDelta;
       	
        if (IS_LANDSCAPE)
        {        	
        	// In landscape the target is scaled by 0.3, so the camera travels only ±2.16.
        	xDelta = (desiredCameraPos.x * landScapeMult - cameraPos.x) * lerpSpeed;
        }
        else
        {
        	xDelta = (desiredCameraPos.x - cameraPos.x) * lerpSpeed;
        }
        
        cameraPos.x += xDelta;
		
		if(IS_LANDSCAPE)
		{
			float min = -CAMERA_X_RANGE * landScapeMult;
			float max = CAMERA_X_RANGE * landScapeMult;
			
			// Holds the landscape camera inside ±2.16 after the move.
			if(cameraPos.x < 0 && cameraPos.x < min) cameraPos.x = min;
			else if(cameraPos.x > 0 && cameraPos.x > max) cameraPos.x = max;
		}
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
        if (IS_LANDSCAPE)
        {
        	// The landscape camera sits at y = -19.5 and z = -3, closer to the background than the
        	// portrait camera at y = -39.
        	cameraPos.y = CAMERA_Y_POSITION + 19.5f;
        	cameraPos.z = -3;
        	
        	// The near plane is 8 and the far plane 400; z is the up vector, so the view runs
        	// along +y at a fixed x and z.
        	GLU.gluPerspective(gl, CAMERA_FOV, screenRatio, 8f, 400f);
			GLU.gluLookAt(gl, cameraPos.x, cameraPos.y, cameraPos.z, 
					cameraPos.x, BACKGROUND_DISTANCE, cameraPos.z, 0, 0, 1);
        }
        else
	    {
	    	cameraPos.y = CAMERA_Y_POSITION;
	    	cameraPos.z = 0;
	    	
			GLU.gluPerspective(gl, CAMERA_FOV, screenRatio, 8f, 400f);
			GLU.gluLookAt(gl, cameraPos.x, cameraPos.y, cameraPos.z, 
					cameraPos.x, BACKGROUND_DISTANCE, cameraPos.z, 0, 0, 1);
	    }
	}
	
    public void drawFrame(GL10 gl)
    {
    	// Only textures are unloaded here; meshes stay loaded.
    	if(reloadAssets)
    	{
	    	textureManager.unload(gl);
	    	precacheAssets(gl);
    	}
    	
    	// if randomunload is set, let's unload textures that are no longer being used
    	if(randomUnload)
    	{
    		doRandomUnload(gl);
    	}
    	
    	globalTime.updateTime();
        
    	float timeDelta = globalTime.sTimeDelta;
    	
    	// Runs before things are drawn, because it loads the projection matrix that they use.
    	updateCameraPosition(gl, timeDelta);
    	
        // Begin Rendering //
        thingManager.update(timeDelta);
        
        // Only depth is cleared; the background is drawn each frame with GL_ONE, GL_ZERO, which
        // replaces the colour under it.
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
        
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		// disable depth writing
		gl.glDepthMask(false);
        
		// render the background
		renderBackground(gl);
		
        // render the things
       	gl.glDepthMask(true);
        thingManager.render(gl, textureManager, meshManager);
        
		// render the bubbles
		if(pref_bubblerMode > 0)
		{
			renderBubbles(gl);
			
			// Mode 1 draws only the bubble mesh; mode 2 or more adds particles, which need a GL11
			// instance.
			if(pref_bubblerMode > 1 && gl instanceof GL11)
			{
				particleBubbles.update(timeDelta);
				particleBubbles.render((GL11)gl, textureManager, meshManager, BUBBLE_PARTICLE_POS);
			}
		}
		
		// render the godray lighting
		if(pref_lightMode > 0)
		{
			renderGodray(gl);
		}
    }
    
    private void renderBackground(GL10 gl)
    {
    	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
    	
		Mesh mesh = meshManager.getMeshByName(gl, "plane_16x16");
		textureManager.bindTextureID(gl, pref_background);
		
		gl.glPushMatrix();
		gl.glTranslatef(0, BACKGROUND_DISTANCE, 0);
		// Scales the plane by 2.82 in x (2.35 * 1.2) and 2.35 in y and z.
		gl.glScalef(BG_PADDING * 1.2f, BG_PADDING, BG_PADDING);
		mesh.render(gl);
		gl.glPopMatrix();
    }
    
    private void renderGodray(GL10 gl)
    {
		// Two sines at different speeds; their sum lies in -2..2, so the texture sways by at most
		// ±0.06.
		final float sin = (float)Math.sin(globalTime.sTimeElapsed * 1.25f);
		final float sin2 = (float)Math.sin(globalTime.sTimeElapsed * 1.88f);
		float translation;
		
		// With GL_ALWAYS the rays draw over everything regardless of depth; the function is set
		// back to GL_LEQUAL at the end.
		gl.glDepthFunc(GL10.GL_ALWAYS);
		
		gl.glPushMatrix();
		
		if (IS_LANDSCAPE) gl.glTranslatef(0, BACKGROUND_DISTANCE, -8);
		else gl.glTranslatef(0, BACKGROUND_DISTANCE, 0);
		
		gl.glScalef(BG_PADDING * 1.2f, BG_PADDING, BG_PADDING);
		
		Mesh mesh = meshManager.getMeshByName(gl, "model_godray");
		textureManager.bindTextureID(gl, "godray");
		
		// Additive blending, so the rays only brighten.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		
		// start layer 1: normal scale, translate back and forth
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		translation = (sin + sin2) * 0.03f;
		gl.glTranslatef(translation, 0, 0);
		
		float scale = GlobalTime.waveSin(1.0f, 0.05f, 0.00f, 0.25f);
		gl.glScalef(scale, 1, 1);
		
		mesh.render(gl);
		
		// start layer 2: smaller scale, faster translation
		if(pref_lightMode > 1)
		{
			// Adds source times destination, which brightens pixels that are already bright.
			gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE);
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// This modelview shift is undone by the modelview pop at the end, which restores the
			// matrix pushed on entry.
			gl.glTranslatef(0, 0, 1);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			
			// The texture matrix still holds layer 1's translate and scale, so this offset of -0.5
			// ± 0.03 is added on top of them.
			translation = -0.50f + (float)Math.sin(globalTime.sTimeElapsed * 2.15f) * -0.03f;
			gl.glTranslatef(translation, 0, 0);
			
			scale = GlobalTime.waveSin(1.0f, 0.15f, 0.50f, 0.25f);
			gl.glScalef(0.75f, 1, 1);
			
			mesh.render(gl);
		}
		
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glPopMatrix();
		
		gl.glDepthFunc(GL10.GL_LEQUAL);
    }
    
    private void renderBubbles(GL10 gl)
    {
		// Bubbles write no depth and blend additively with source alpha.
		gl.glDepthMask(false);
		
		gl.glPushMatrix();
		gl.glTranslatef(-6, 8, 0);
		gl.glScalef(BG_PADDING, BG_PADDING, BG_PADDING);
		
		Mesh mesh = meshManager.getMeshByName(gl, "model_bubbles");
		textureManager.bindTextureID(gl, "bubbles");
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		
		// scroll the texture upward over time
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		float translation = globalTime.sTimeElapsed * 1.15f;
		// Wraps the scroll into 0..1; for example, 2.0 s gives 2.3, which becomes 0.3.
		translation = translation % 1.0f;
		gl.glTranslatef(0, translation, 0);
		mesh.render(gl);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// A second pass that is narrower in x and z, using the same scrolled texture.
		gl.glScalef(0.7f, 1, 0.7f);
		mesh.render(gl);
		
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		gl.glPopMatrix();
		
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDepthMask(true);
    }
    
    // preferences changed
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    	Log.v("aquarium", "Wallpaper Preference Changed: " + key);
    	
		// Speed, light, bubbler and texture settings are read on every change, whatever the key
		// is.
		speedMultFromPrefs(prefs);
		godrayFromPrefs(prefs);
		bubblerFromPrefs(prefs);
		
		textureManager.updatePrefs();
		
		// all the prefs changed! load from the beginning
		if(key == null)
		{
			backgroundFromPrefs(prefs);
			
			// On a full reload, fish and plants are created only if none exist yet, so existing
			// ones are not duplicated.
			if(thingManager.countByTargetname("fish") == 0)
				fishFromPrefs(prefs);
			if(thingManager.countByTargetname("plant") == 0)
				plantsFromPrefs(prefs);
		}
		else if(key.contentEquals("pref_background") || key.contentEquals("pref_custombg"))
    	{
			backgroundFromPrefs(prefs);
    		// Forces a reload even when the resolved background name did not change.
    		reloadAssets = true;
    	}
    	else if(key.contentEquals("pref_fish"))
    	{
    		fishFromPrefs(prefs);
    	}
    	else if(key.contentEquals("pref_plants"))
		{
    		// Plants are cleared here because plantsFromPrefs only adds; fishFromPrefs clears fish
    		// itself.
    		thingManager.clearByTargetname("plant");
    		plantsFromPrefs(prefs);
		}
		
		// The toy is removed and rebuilt on every preference change, then the thing list is sorted
		// again by y after all these changes.
		toyFromPrefs(prefs);
		
		thingManager.sortByY();
    }
    
    public void speedMultFromPrefs(SharedPreferences prefs)
    {
		String svalue = prefs.getString("pref_speedmult", "0");
		// Float.parseFloat throws NumberFormatException on a string that is not a number.
		pref_speedMult = Float.parseFloat(svalue)*0.33f + 0.33f;
    }
    
    public void godrayFromPrefs(SharedPreferences prefs)
    {
    	String svalue = prefs.getString("pref_light", "1");
    	// 0 turns the god rays off, 1 draws one layer and 2 or more draws two.
    	pref_lightMode = Integer.parseInt(svalue);
    }
    
    public void bubblerFromPrefs(SharedPreferences prefs)
    {
    	String svalue = prefs.getString("pref_bubblermode", "2");
    	pref_bubblerMode = Integer.parseInt(svalue);
    }
    
    public void backgroundFromPrefs(SharedPreferences prefs)
    {
    	String svalue = prefs.getString("pref_custombg", CustomizeActivity.customBgDefault);
		// The custom background is used only when it is not empty and the texture manager reports
		// it exists or is loaded; otherwise pref_background is used.
		if(svalue.contentEquals("") || !textureManager.fileExistsOrIsLoaded(svalue))
		{
			svalue = prefs.getString("pref_background", CustomizeActivity.bgDefault);
		}
		// Assets are reloaded only when the resolved name differs from the current one.
		if(!svalue.contentEquals(pref_background))
		{
			pref_background = svalue;
			
			reloadAssets = true;
		}
		
		applyPlantTint();
    }
    
    private void applyPlantTint()
    {    	
    	// A name that matches none of these leaves the tint as it was.
    	if(pref_background.contentEquals("bg1"))
    		plantTint.set(1.0f, 1.0f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg2"))
			plantTint.set(1.0f, 1.0f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg3"))
			plantTint.set(0.35f, 0.45f, 0.55f, 1.0f);
		else if(pref_background.contentEquals("bg4"))
			plantTint.set(1.0f, 1.0f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg5"))
			plantTint.set(0.75f, 0.75f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg6"))
			plantTint.set(1.0f, 1.0f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg7"))
			plantTint.set(0.75f, 0.75f, 0.75f, 1.0f);
		else if(pref_background.contentEquals("bg8"))
			plantTint.set(0.65f, 0.85f, 1.0f, 1.0f);
		else if(pref_background.contentEquals("bg9"))
			plantTint.set(1.0f, 1.0f, 1.0f, 1.0f);
    }
    
    public void plantsFromPrefs(SharedPreferences prefs)
    {
		String svalue = prefs.getString("pref_plants", CustomizeActivity.plantsDefault);
	  	String[] plantList;
	  	// Entries are comma-separated, each "x scale mesh", for example "1.5 0.8 plant2". Entries
	  	// without exactly three space-separated parts are skipped but still advance i.
	  	plantList = svalue.split(",");
	  	
	  	// go through each plant in the list
	  	float px, py, pz = -13.25f;
	  	float scale;
	  	String meshName;
	  	
	  	for(int i = 0; i < plantList.length; i++)
		{
	  		String[] segs = plantList[i].split(" ");
	  		if(segs.length == 3)
	  		{
		    	// get position
		    	px = Float.parseFloat(segs[0]);
		    	// For example, entry i = 2 gets y = 2.0, with z fixed at -13.25.
		    	py = 2.50f - i * 0.25f; // every plant is placed a little further forward than the last
		    	
		    	// get scale
		    	scale = Float.parseFloat(segs[1]);
		    	
		    	// get plant mesh name
		    	meshName = segs[2];
				
				ThingPlant plant = new ThingPlant();
				plant.origin.set(px, py, pz);
				plant.scale.set(scale, scale, scale);
				plant.texName = meshName;
				plant.meshName = meshName;
				
				// create an anim
				plant.anim = new AnimPlayer(0, 9, GlobalRand.floatRange(4, 7.5f), true);
				plant.anim.randomizeCurrentFrame();
				plant.animInterpolate = true;
				
				plant.targetName = "plant";
				plant.color = plantTint;
				thingManager.add(plant);
	  		}
		}
    }
  
  	public void toyFromPrefs(SharedPreferences prefs)
  	{
		String svalue = prefs.getString("pref_toy", CustomizeActivity.toyDefault);
		Thing toy;
		float toy_depth = 15.0f;
	  	float toy_ceiling = -15.5f;
	  	
	  	// The toy's ceiling value depends on the background; only bg4 and bg5 differ from -15.5.
	  	if(pref_background.contentEquals("bg4"))
	  		toy_ceiling = -17.0f;
	  	else if(pref_background.contentEquals("bg5"))
	  		toy_ceiling = -17.25f;
	  	
	  	thingManager.clearByTargetname("toy");
	  	
	  	if(!svalue.contentEquals("none"))
	  	{
	  		// "toy_sub" gets a ThingToySub; any other name except "none" gets a ThingToy whose
	  		// mesh and texture use that name.
	  		if(svalue.contentEquals("toy_sub"))
	  			toy = new ThingToySub(CustomizeActivity.toyPosX, toy_depth, toy_ceiling);
	  		else
	  			toy = new ThingToy(CustomizeActivity.toyPosX, toy_depth, toy_ceiling);
		  	toy.angles.set(0,0,1,45);
		  	toy.texName = svalue;
		  	toy.meshName = svalue;
		  	toy.targetName = "toy";
		  	toy.color = plantTint;
		  	thingManager.add(toy);
		  	
		  	if(svalue.contentEquals("toy_treasure"))
		  	{
		  		toy.anim = new AnimPlayer(0, 29, 1.8f, false);
		  	}
	  	}
  	}
  
  /*
   * Utility functions
   */
  	
	public static String writeFishToString(float px, float pz, String nameAppend)
	{
		// Writes the "x z name," format that fishFromPrefs parses; for example, (1.5, -2.0,
		// "fish3") gives "1.5 -2.0 fish3,".
		String string = "";
		string += px;
		string += " ";
		string += pz;
		string += " ";
		string += nameAppend;
		string += ",";
		return string;
	}

  public void fishFromPrefs(SharedPreferences prefs)
  {
	  String svalue;
		
		// Existing fish are removed first, so the list in the preference replaces them.
		thingManager.clearByTargetname("fish");
		
		svalue = prefs.getString("pref_fish", CustomizeActivity.fishDefault);

  	String[] fishList;
  	fishList = svalue.split(",");
  	
  	// go through each fish in the list
  	float px, py = 10.0f, pz;
  	String meshName;
  	
  	for(int i = 0; i < fishList.length; i++)
	{
  		String[] segs = fishList[i].split(" ");
  		if(segs.length == 3)
  		{
	    	// get position
	    	px = Float.parseFloat(segs[0]);
	    	// For example, i = 2 gives y = 8.7.
	    	py = 10.0f - i * 0.65f; // every fish is placed a little further forward than the last
	    	pz = Float.parseFloat(segs[1]);
	    	
	    	// Float.parseFloat accepts "NaN", so such positions are reset to 0.
	    	if(Float.isNaN(px)) px = 0;
	    	if(Float.isNaN(pz)) pz = 0;
	    	
	    	meshName = segs[2];

	  		ThingFish fish;
	  		// Any mesh name that contains "jelly" becomes a ThingJelly.
	  		if (meshName.contains("jelly"))
	  			fish = new ThingJelly(new Vector3(px, py, pz), meshName);
	  		else
	  			fish = new ThingFish(new Vector3(px, py, pz), meshName);
	  		fish.targetName = "fish";
	  		thingManager.add(fish);
  		}
	}
  }
  
	/**
	 * Each random fish has a 1 in 20 chance of getting a new look; its old texture is queued so
	 * the next frame can unload it with GL current.
	 */
	private void randomizeRandomFish()
	{
		// randomize a few of the fish
		Thing[] fishList = thingManager.getByTargetname("fish");
		ThingFish fish;
		int unloadMeshCount = 0;
		
		for(int i = 0; i < fishList.length; i++)
		{
			fish = (ThingFish)fishList[i];
			
			if(fish != null && fish.isRandom && GlobalRand.intRange(0,  20) == 0)
			{
				// Records the old texture before setupForMeshName replaces it; slots are counted
				// from 0 on every call.
				randomTexUnload[unloadMeshCount] = fish.texName;
				randomUnload = true;
				
				unloadMeshCount++;
				fish.setupForMeshName(CustomizeActivity.FISH_RAND_NAME);
			}
		}
	}
	
	/**
	 * Unloads texName only if no thing in the array still uses it, including fish whose new random
	 * look uses the same texture.
	 */
	private void unloadUnusedTexName(GL10 gl, Thing[] things, String texName)
	{
		boolean used = false;
		for(int i = 0; i < things.length; i++)
		{
			if(things[i].texName.contentEquals(texName)) used = true;
		}
		
		if(!used) textureManager.unload(gl, texName);
	}
	
	private void doRandomUnload(GL10 gl)
	{
		// go through the list of random textures and unload them
		
		Thing[] fishList = thingManager.getByTargetname("fish");
		for(int i = 0; i < randomTexUnload.length; i++)
		{
			// Empty slots are skipped.
			if(randomTexUnload[i] == null) continue;
			
			// check that no other thing is using this texture
			unloadUnusedTexName(gl, fishList, randomTexUnload[i]);
		}
		
		randomUnload = false;
	}
  
	/**
	 * True only for the exact name "jelly", not for other jelly variants.
	 */
	public static boolean invalidRandomFish(String meshName)
	{
		// if any of these strings match, return true
		if (meshName.contentEquals("jelly"))
			return true;
		
		return false;
	}
}
