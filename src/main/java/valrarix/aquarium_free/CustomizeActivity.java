/*
 * Lets the user edit the aquarium wallpaper's settings, all kept in the "WallpaperPrefs"
 * SharedPreferences, while a RenderSurfaceView is shown in the layout. onCreate loads the saved
 * values into the mode and index fields, wires every button and hides the three detail panels.
 * Most clicks change a field and commit one pref at once. A fish slot click records the slot,
 * opens a picker dialog, and that dialog's listener hands the choice back so the slot and
 * "pref_fish" are rewritten. A custom background comes from an image picker, whose result is
 * copied into a cache file whose name is then stored.
 */
package valrarix.aquarium_free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import valrarix._engine.GlobalRand;
import valrarix._engine.TextureManager;

public class CustomizeActivity extends Activity
{
	/**
	 * Set from the picker's result in onActivityResult before its path is looked up.
	 */
	private Uri selectedImageURI;
	
	ButtonBubblerListener bubblerListener;
	ButtonLightListener lightListener;
	ButtonBackgroundListener bgListener;
	ButtonBgPrevListener bgPrevListener;
	ButtonBgNextListener bgNextListener;
	ButtonBgCustomListener bgCustomListener;
	ButtonFishListener fishListener;
	ButtonSingleFishListener singleFishListener;
	FishSelectButtonListener fsButtonListener;
	ButtonPropsListener propsListener;
	ButtonPlantListener plantListener;
	ButtonToyListener toyListener;
	
	/**
	 * Assigned in onCreate before setInitialPrefs and before any listener exists, since every
	 * listener reads and writes through it.
	 */
	SharedPreferences prefs;
	
	/**
	 * Start values that setInitialPrefs overwrites. bubblerMode and lightMode cycle over 0..2,
	 * bgCurrent indexes bgList and toyCurrent indexes toyList.
	 */
	int bubblerMode = 2;
	int lightMode = 1;
	int bgCurrent = 0;
	int toyCurrent= 0;
	
	/**
	 * Built lazily on the first onResume; later resumes reuse it.
	 */
	RenderSurfaceView renderSurfaceView;
	
	// Constants
	static final String bgDefault = "bg3";
	/**
	 * The prev/next cycle follows this array order, so bgCurrent 10 ("bg7") wraps to 0. The pref
	 * holds the name, so saved choices do not depend on array positions.
	 */
	static final String[] bgList = {
		"bg1", "bg2","bg3","bg4","bg5","bg8","bg9","bg10","bg11","bg6",
		"bg7"
	};

	/**
	 * A slot's stored value is an index into this array. Dialog button N maps to index N-1, and
	 * its 30 entries match fishselect_button1 to fishselect_button30.
	 */
	static final String[] fishList = {
		"fish1", "fish2", "fish3", "fish4", "fish5", "fish6", "fish7", 
		"fish8", "fish9", "fish10", "sea_turtle", "seahorse", "fish13", 
		"fish14", "fish15", "fish16", "fish17", "fish18", "jelly", "lionfish",
		"fish19", "fish20", "fish21", "fish22", "fish23", "fish24",
		"fish25", "fish26", "fish27", "fish28"
	};
	/**
	 * Negative so they never clash with a fishList index. getThumbnailID turns each one into its
	 * own thumbnail.
	 */
	static final int FISH_NONE = -1;
	static final int FISH_RAND = -2;
	static final String FISH_RAND_NAME = "fishrand";
	/**
	 * Comma-separated "x y name" entries, such as "-2.5 5 fish6". fishButtonsFromPrefs fills slots
	 * 0 to 5 from these six entries by their order alone, ignoring the coordinates.
	 */
	static final String fishDefault = 
		"-2.5 5 " + fishList[5] + ",3 -3 " + fishList[2] +  ",3.5 2 " + fishList[0] + 
		",-3 0 " + fishList[0] + ",-2.5 -5 " + fishList[1] + ",-6.5 -5 " + fishList[1];

	static final String[] anemoneList = {"plant5", "plant6"};
	/**
	 * Five positions against at most three plants, so the plant listener's retry loop always finds
	 * a free one.
	 */
	static final float[] anemonePosList = {-12, -8, -4, 8, 12};

	static final String[] plantList = {"plant1", "plant2", "plant3", "plant4"};
	static final float[] plantPosList = {-12, -8, -4, 0, 8, 12};
	/**
	 * Same "x scale name" entry format that ButtonPlantListener writes to "pref_plants".
	 */
	static final String plantsDefault = "-8 0.65 plant5";
	
	static final String[] toyList = {
		"none","toy_treasure","toy_cannon",
		"toy_column","toy_anchor","toy_divemask",
		"toy_sub"
	};
	static final String toyDefault = "none";
	static final float toyPosX = 4.0f;
	
	/**
	 * Written to "pref_custombg" whenever a built-in background is picked, and used as the
	 * fallback when reading that pref.
	 */
	static final String customBgDefault = "";
	
	static final int REQUESTCODE_BG_IMAGE = 1;
	static final int FISH_SELECT_DIALOG = 101;
	/**
	 * Equals fishList.length (30); createFishDialog wires this many dialog buttons.
	 */
	static final int NUM_FISH_BUTTONS = fishList.length;
	
	/********************************************************************************
	 * Lifecycle functions
	 *****************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById, which would otherwise return null.
        setContentView(R.layout.customize);

		prefs = getSharedPreferences("WallpaperPrefs",Context.MODE_PRIVATE);
		
        // Needs prefs from the line above; it fills the fields the cycle listeners later
        // increment.
        setInitialPrefs();
        
        /** Setup button-listeners for each button **/
        // Bubbler Button
        Button bubblerButton = (Button)findViewById(R.id.button_bubbler);
        bubblerListener = new ButtonBubblerListener();
    	bubblerButton.setOnClickListener(bubblerListener);
    	
        // Light Button
    	Button lightButton = (Button)findViewById(R.id.button_light);
        lightListener = new ButtonLightListener();
    	lightButton.setOnClickListener(lightListener);
    	
    	// Background Button
        Button backgroundButton = (Button)findViewById(R.id.button_background);
        bgListener = new ButtonBackgroundListener();
    	backgroundButton.setOnClickListener(bgListener);
    	
    	// Custom Bg button
        Button bgCustomButton = (Button)findViewById(R.id.button_bgcustom);
        bgCustomListener = new ButtonBgCustomListener();
    	bgCustomButton.setOnClickListener(bgCustomListener);

    	// Back Img Prev button
        Button bgPrevButton = (Button)findViewById(R.id.button_bgprev);
        bgPrevListener = new ButtonBgPrevListener();
    	bgPrevButton.setOnClickListener(bgPrevListener);

    	// Back Img Next button
        Button bgNextButton = (Button)findViewById(R.id.button_bgnext);
        bgNextListener = new ButtonBgNextListener();
    	bgNextButton.setOnClickListener(bgNextListener);
    	
    	// Fish Main Button
        Button fishButton = (Button)findViewById(R.id.button_fish);
        fishListener = new ButtonFishListener();
    	fishButton.setOnClickListener(fishListener);
    	
    	// Props Main Button
        Button propsButton = (Button)findViewById(R.id.button_props);
        propsListener = new ButtonPropsListener();
    	propsButton.setOnClickListener(propsListener);
    	
    	// Plants button
        Button plantsButton = (Button)findViewById(R.id.button_plants);
        plantListener = new ButtonPlantListener();
    	plantsButton.setOnClickListener(plantListener);
    	
    	// Anemone button
    	Button anemonesButton = (Button)findViewById(R.id.button_anemones);
        // Shares the plant listener, which picks anemoneList or plantList from the clicked view's
        // id.
        anemonesButton.setOnClickListener(plantListener);
    	
    	// Toys button
        Button toysButton = (Button)findViewById(R.id.button_toys);
        toyListener = new ButtonToyListener();
    	toysButton.setOnClickListener(toyListener);
        
	    // One listener for all fourteen slot buttons; getButtonIndex tells the slots apart by view
	    // id.
	    singleFishListener = new ButtonSingleFishListener();
	      
	    ImageButton fishImageButton0 = (ImageButton)this.findViewById(R.id.button_fish0);
	    fishImageButton0.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton1 = (ImageButton)this.findViewById(R.id.button_fish1);
	    fishImageButton1.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton2 = (ImageButton)this.findViewById(R.id.button_fish2);
	    fishImageButton2.setOnClickListener(singleFishListener);
	    
	    ImageButton fishImageButton3 = (ImageButton)this.findViewById(R.id.button_fish3);
	    fishImageButton3.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton4 = (ImageButton)this.findViewById(R.id.button_fish4);
	    fishImageButton4.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton5 = (ImageButton)this.findViewById(R.id.button_fish5);
	    fishImageButton5.setOnClickListener(singleFishListener);
	    
	    ImageButton fishImageButton6 = (ImageButton)this.findViewById(R.id.button_fish6);
	    fishImageButton6.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton7 = (ImageButton)this.findViewById(R.id.button_fish7);
	    fishImageButton7.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton8 = (ImageButton)this.findViewById(R.id.button_fish8);
	    fishImageButton8.setOnClickListener(singleFishListener);
	    
	    ImageButton fishImageButton9 = (ImageButton)this.findViewById(R.id.button_fish9);
	    fishImageButton9.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton10 = (ImageButton)this.findViewById(R.id.button_fish10);
	    fishImageButton10.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton11 = (ImageButton)this.findViewById(R.id.button_fish11);
	    fishImageButton11.setOnClickListener(singleFishListener);
	    
	    ImageButton fishImageButton12 = (ImageButton)this.findViewById(R.id.button_fish12);
	    fishImageButton12.setOnClickListener(singleFishListener);
	    ImageButton fishImageButton13 = (ImageButton)this.findViewById(R.id.button_fish13);
	    fishImageButton13.setOnClickListener(singleFishListener);
	    
        // Must follow setContentView, because setButton looks up each slot's ImageButton to set
        // its thumbnail and fills the buttons array.
        singleFishListener.fishButtonsFromPrefs(prefs);

        LinearLayout propsLayout = (LinearLayout)findViewById(R.id.PropsDetailedLayout);
	    // The detail panels start hidden; their header buttons toggle them.
	    propsLayout.setVisibility(View.GONE);
	    LinearLayout fishLayout = (LinearLayout)findViewById(R.id.FishDetailedLayout);
	    fishLayout.setVisibility(View.GONE);		
	    LinearLayout backgroundLayout = (LinearLayout)findViewById(R.id.BackgroundDetailedLayout);
    	backgroundLayout.setVisibility(View.GONE);		
    }

    @Override
    public void onResume()
    {
    	super.onResume();

    	// The first resume creates the view and adds it to the layout. onPause relies on this
    	// having run, since onResume always comes before onPause.
    	if(renderSurfaceView == null) {
    		LinearLayout gamelayout = (LinearLayout)findViewById(R.id.gamesurfaceview);
    		renderSurfaceView = new RenderSurfaceView(this, null);
    		gamelayout.addView(renderSurfaceView);
    	}
    	else renderSurfaceView.onResume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Stop render view
    	renderSurfaceView.onPause();
    }

 	/********************************************************************************
  	 * Helper Functions
  	 *****************************************************************/
    public void setInitialPrefs()
    {
	    // Modes are stored as strings; a non-numeric stored value makes parseInt throw.
	    String bubblerStarting = prefs.getString("pref_bubblermode", "2");
	    bubblerMode = Integer.parseInt(bubblerStarting);
    	
	    String lightStarting = prefs.getString("pref_light", "1");
	    lightMode = Integer.parseInt(lightStarting);
	    
	    // Matches by name. An unknown name leaves bgCurrent at its prior value, 0 on the first
	    // call.
	    String bgStarting = prefs.getString("pref_background", bgDefault);
	    for(int i = 0; i < bgList.length; i++) {
	    	if(bgList[i].contentEquals(bgStarting)) {
	    		bgCurrent = i;
	    		break;
	    	}
	    }
	    
	    // Same lookup for the toy. "none" is index 0, so the default maps to 0.
	    String toyStarting = prefs.getString("pref_toy", toyDefault);
	    for(int i = 0; i < toyList.length; i++) {
	    	if(toyList[i].contentEquals(toyStarting)) {
	    		toyCurrent = i;
	    		break;
	    	}
	    }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
       // (keyCode: see KeyEvent.KEYCODE_*)
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	Log.v("aquarium","Aquarium Settings exiting!");
            	// Back closes the settings screen directly and consumes the key.
            	finish();
   				return true; 
            default:
            	break;
        }
        return super.onKeyDown(keyCode, ev);
	}

	
	private class ButtonBubblerListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	
	    	bubblerMode++;
	    	// Cycles 0, 1, 2, 0; from 2 the increment gives 3, which resets to 0.
	    	if(bubblerMode > 2) bubblerMode = 0;
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	// Stored as a string because setInitialPrefs reads it with getString and parseInt.
	    	e.putString("pref_bubblermode", String.valueOf(bubblerMode));
	    	e.commit();    	
	    }	
	}
	
	private class ButtonLightListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	
	    	lightMode++;
	    	// Same three-step cycle as the bubbler mode.
	    	if(lightMode > 2) lightMode = 0;
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.putString("pref_light", String.valueOf(lightMode));
	    	e.commit();    	
	    }	
	}
	
	private class ButtonBackgroundListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	    	
		    LinearLayout backgroundLayout = (LinearLayout)findViewById(R.id.BackgroundDetailedLayout);
	    	// Toggles the panel. GONE frees its layout space, unlike INVISIBLE.
	    	if (backgroundLayout.getVisibility() != View.VISIBLE) {
	    		backgroundLayout.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		backgroundLayout.setVisibility(View.GONE);
	    	}
	    }	
	}
	
	private class ButtonBgCustomListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	    	
	    	// Launches the external image picker; the result is handled in onActivityResult.
	    	getImageFromBrowser();
	    }	
	}
	
	private class ButtonBgPrevListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	
	    	bgCurrent--;
	    	// Wraps below zero to the last entry: from 0 it goes to 10 ("bg7").
	    	if(bgCurrent < 0) bgCurrent = bgList.length-1;
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.putString("pref_background", bgList[bgCurrent]);
	    	// A built-in pick also overwrites "pref_custombg", so the custom image is no longer
	    	// selected. Its cached file is not deleted here.
	    	e.putString("pref_custombg", customBgDefault);

	    	e.commit();
	    	
	    }	
	}
	
	private class ButtonBgNextListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	
	    	bgCurrent++;
	    	// Wraps past the end back to index 0.
	    	if(bgCurrent >= bgList.length) bgCurrent = 0;
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.putString("pref_background", bgList[bgCurrent]);
	   		e.putString("pref_custombg", customBgDefault);
	  
	   		e.commit();    	
	    }	
	}
	
	private class ButtonPropsListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	    	
		    LinearLayout propsLayout = (LinearLayout)findViewById(R.id.PropsDetailedLayout);
	    	if (propsLayout.getVisibility() != View.VISIBLE) {
	    		propsLayout.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		propsLayout.setVisibility(View.GONE);
	    	}
	    }	
	}
	
	private class ButtonFishListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	    	
		    LinearLayout fishLayout = (LinearLayout)findViewById(R.id.FishDetailedLayout);
	    	if (fishLayout.getVisibility() != View.VISIBLE) {
	    		fishLayout.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		fishLayout.setVisibility(View.GONE);
	    	}
	    }	
	}
	
	private class ButtonPlantListener implements View.OnClickListener
	{
		/**
		 * Linear scan; the five-element lists stay tiny.
		 */
		private boolean listContains(int[] list, int sample) {
			for(int i = 0; i < list.length; i++) {
				if(list[i] == sample) return true;
			}
			return false;
		}
		
	    @Override
	    public void onClick(View v) 
	    {   	
	    	
	    	// Set up plant position
	    	String plantPrefString = "";
			// A result of 0 writes an empty "pref_plants" string.
			int numPlants = GlobalRand.rand.nextInt(4); // 0 to 3
			int xPos = 0;
			// -1 never equals a position index. Only the first numPlants slots (at most 3) are
			// filled.
			int[] usedPositions = {-1, -1, -1, -1, -1};
			
			String[] sourceList;
			float[] posList;
			
			// The anemones button takes the else branch, since both buttons share this listener.
			if(v.getId() == R.id.button_plants) {
				sourceList = plantList;
				posList = plantPosList;
			}
			else {
				sourceList = anemoneList;
				posList = anemonePosList;
			}
			
	    	for(int i = 0; i < numPlants; i++) {
				xPos = GlobalRand.rand.nextInt(posList.length);
				// Redraws until the position index is unused, so no two plants share an x
				// position.
				while(listContains(usedPositions, xPos)) {
					xPos = GlobalRand.rand.nextInt(posList.length);
				}
				usedPositions[i] = xPos;
				
				// Select size and choose plant
				final float minPlantSize = 0.5f;
				final float maxPlantSize = 0.85f;
							
				// Scale drawn between minPlantSize and maxPlantSize.
				float scale = GlobalRand.floatRange(minPlantSize, maxPlantSize);
	    		
				int plantNum = GlobalRand.rand.nextInt(sourceList.length);
				   			
				// For example, position index 2 of plantPosList (-4), scale 0.7 and plantNum 1
				// give "-4.0 0.7 plant2,". The float concatenation adds ".0", and each entry ends
				// with a comma.
				plantPrefString += 
					posList[xPos] + " " + scale + " " + sourceList[plantNum] + ",";
			}
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.putString("pref_plants", plantPrefString);
	    	e.commit();   
	    }	
	}
	
	private class ButtonToyListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) 
	    {   	
	    	toyCurrent++;
	    	// Cycles over all seven toys, "none" included.
	    	if(toyCurrent >= toyList.length) toyCurrent = 0;
	    	
	    	SharedPreferences.Editor e = prefs.edit();
	    	
	    	e.putString("pref_toy", toyList[toyCurrent]);
	    	e.commit();  
	    	
	    }	
	}
	
	private class ButtonSingleFishListener implements View.OnClickListener
	{
		// One entry per tank slot button (button_fish0 .. button_fish13)
		int [] buttons = new int [14];
		/**
		 * Set by a slot click and read once the dialog returns a choice. -1 means no slot is
		 * pending.
		 */
		public int activeButtonIndex = -1;
		/**
		 * Filled by FishSelectButtonListener just before it calls activeButtonUpdate.
		 */
		public int activeButtonSelection = -1;
			
		/*****
		 * Listener Methods
		 */
		@Override
		public void onClick(View v) {
			activeButtonIndex = getButtonIndex(v);
			// The Activity creates this dialog through onCreateDialog on first use and reuses it
			// afterwards, so createFishDialog runs once.
			showDialog(FISH_SELECT_DIALOG);
		}

		public void activeButtonUpdate() {
			int buttonIndex = activeButtonIndex;
			// Skips the update when the click came from an unknown view (index -1).
			if(buttonIndex != -1) {
				int curFishNum = activeButtonSelection;
				// Indices past the list end become FISH_NONE. The negative sentinels pass through
				// unchanged.
				if(curFishNum >= fishList.length) curFishNum = FISH_NONE;
				
				setButton(buttonIndex, curFishNum);
				saveFishPrefsString();
				// Reset so a stale slot is not reused by a later selection.
				activeButtonIndex = -1;
				activeButtonSelection = -1;
			}
		}
			
		/*****
		 * Interface Methods
		 */
		void saveFishPrefsString() {
			String prefString = "";
			
			for(int i = 0; i < buttons.length; i++) {
				// A three-column grid from the slot number. Slot 4 is column 1, row 1: x = -10 +
				// 3.5 = -6.5 and y = 2.5 - 3.0 = -0.5, giving "-6.5 -0.5 fish1," for fish1.
				float x = -10 + 3.5f*(i%3);
				float y = 2.5f - 3.0f*(i/3);
				int fishListIndex = buttons[i];
				if(fishListIndex >= 0) {
					String fishName = fishList[fishListIndex];			
					prefString += x + " " + y + " " + fishName + ",";
				}
				else if(fishListIndex == FISH_RAND) {
					prefString += x + " " + y + " " + FISH_RAND_NAME + ",";
				}
				else if(fishListIndex == FISH_NONE) {
					// The placeholder keeps later entries in slot order. On reload it splits into
					// fewer than three parts, so the slot becomes FISH_NONE.
					prefString += " ,";
				}
			}
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.putString("pref_fish", prefString);
	    	e.commit();  
		}
		
		int getButtonIndex(View v) {
			// Stays -1 for a view not listed, which activeButtonUpdate ignores.
			int res = -1;
			int ID = v.getId();
			
			switch(ID) {
				case R.id.button_fish0:
					res = 0;
					break;
				case R.id.button_fish1:
					res = 1;
					break;
				case R.id.button_fish2:
					res = 2;
					break;
				case R.id.button_fish3:
					res = 3;
					break;
				case R.id.button_fish4:
					res = 4;
					break;
				case R.id.button_fish5:
					res = 5;
					break;
				case R.id.button_fish6:
					res = 6;
					break;
				case R.id.button_fish7:
					res = 7;
					break;
				case R.id.button_fish8:
					res = 8;
					break;
				case R.id.button_fish9:
					res = 9;
					break;
				case R.id.button_fish10:
					res = 10;
					break;
				case R.id.button_fish11:
					res = 11;
					break;
				case R.id.button_fish12:
					res = 12;
					break;
				case R.id.button_fish13:
					res = 13;
					break;
			}
			
			return res;
		}
		
		void fishButtonsFromPrefs(SharedPreferences prefs) {
			// Falls back to the six-fish default when nothing is saved.
			String pString = prefs.getString("pref_fish", fishDefault);		
			String[] prefList = pString.split(",");
			
			for(int i = 0; i < buttons.length; i++) {
				// A list shorter than the fourteen slots leaves the remaining slots empty.
				if(i >= prefList.length) {
					setButton(i, FISH_NONE);
				}
				else {
					String[] segs = prefList[i].split(" ");
					// Only well-formed "x y name" entries name a fish. Others, including the " "
					// placeholder, mean no fish.
					if(segs.length != 3) {
						setButton(i, FISH_NONE);
					}
					else {
						int fishListIndex = FISH_NONE;
						
						// The FISH_RAND_NAME check sits inside the loop and wins on its first
						// pass. A name matching nothing stays FISH_NONE.
						for(int j = 0; j < fishList.length; j++) {
							if(segs[2].contentEquals(fishList[j])) {
								fishListIndex = j;
								break;
							}
							else if (segs[2].contentEquals(FISH_RAND_NAME)) {
								fishListIndex = FISH_RAND;
								break;
							}
						}
						setButton(i, fishListIndex);
					}
				}
			}
		}
		
		void setButton(int buttonNum, int fishNum) {
			Resources r = getResources();
			// Resolves "button_fish" plus the number at run time, so the layout ids must follow
			// that pattern. An unknown name yields id 0 and a null button.
			int imageButtonID = r.getIdentifier("button_fish" + buttonNum, "id", "valrarix.aquarium_free");
			ImageButton imageButton = (ImageButton)findViewById(imageButtonID);
			imageButton.setBackgroundResource(getThumbnailID(fishNum));
			
			// Updated after the image so the array matches what is displayed.
			buttons[buttonNum] = fishNum;
		}   	
	}
	
	private int getThumbnailID(int fishNum) {
		Resources r = getResources();
		// Default for any value that the branches below do not handle.
		int resID = R.drawable.thumb_none;
		if(fishNum >= 0) {
			if(fishNum < fishList.length) {
				String fishName = fishList[fishNum];
				// The thumbnail is found by the name "thumb_" plus the fish name, so each fishList
				// entry needs such a drawable.
				resID = 
					r.getIdentifier("thumb_" + fishName, "drawable", "valrarix.aquarium_free");
			}
			else resID = -1;
		}
		else if(fishNum == FISH_NONE) {
			resID = R.drawable.thumb_none;
		}
		else if(fishNum == FISH_RAND) {
			resID = R.drawable.thumb_rand;
		}
		
		return resID;
	}
	
	private void getImageFromBrowser() {
		  //	Get a bitmap from the browse menu.
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		// Asks for any image content; the chooser result comes back with REQUESTCODE_BG_IMAGE.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUESTCODE_BG_IMAGE);
		
		
		final int VERT_POS = 200;
		String tooltip = getResources().getString(R.string.bg_bestresults);
		Toast msg =  Toast.makeText(this, tooltip, Toast.LENGTH_LONG);
	    // Shown right after the picker is launched, centred horizontally and offset down by
	    // VERT_POS pixels.
	    msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, msg.getXOffset() / 2, VERT_POS);
		msg.show();
		
	}
	
	// handler for the result of the requested intent
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick or another request code changes nothing.
		if (resultCode == RESULT_OK) {
			if(requestCode == REQUESTCODE_BG_IMAGE) {
				//read the data from the URI response
				try {
					
					selectedImageURI = data.getData();

					// Yields "InvalidFile" when the path lookup fails. Any exception from here on
					// is caught below, leaving the prefs unchanged.
					String origPath = getRealPathFromURI(selectedImageURI);
					
					// The two cache names take turns. The new image is saved under whichever name
					// was not stored last time, so each pick changes the value of pref_custombg;
					// only then is the old file deleted, so a pick that fails keeps it.
					if(prefs != null) {
						// For example, a stored "pref_custombg" makes the new name
						// "pref_custombg_cstalt". A stored "pref_custombg_cstalt", or
						// customBgDefault, gives the other choice.
						String oldFilename = prefs.getString("pref_custombg", customBgDefault);
						String filename = "pref_custombg";
						// Alternate between the plain and the "_cstalt" file name
						if(!oldFilename.contains("_cstalt")) {
							filename += "_cstalt";
						}
						
						TextureManager.copyImageToCache(this, origPath, filename);
						// Delete the old file, the one under the other name
						deleteFile(filename.contains("_cstalt") ? "pref_custombg" : "pref_custombg_cstalt");

						SharedPreferences.Editor e = prefs.edit();
				    	e.putString("pref_custombg", filename);
				    	e.commit();
					}
					

				} catch (Exception e) {
					Log.v("aquarium","ERROR: Problem getting image result!");
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getRealPathFromURI(Uri contentUri) {
	   String[] proj = { MediaStore.Images.Media.DATA };
	   // Returns the DATA column of the first row. A null cursor, missing column or empty result
	   // lands in the catch.
	   Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	   String s;
	   
	   try {
		   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		   cursor.moveToFirst();
		   s = cursor.getString(column_index);
	   }
	   catch (Exception e) {
		   s = "InvalidFile";
	   }
	   return s;
	}
	
	/***********************************
	  * Dialogs 
	  *****************************************/
	 @Override
	 protected Dialog onCreateDialog(int id) {
		 Dialog dialog;
		 // Only FISH_SELECT_DIALOG builds a dialog; other ids get null.
		 switch(id) {
		 	case FISH_SELECT_DIALOG:
		 		dialog = createFishDialog();
		 		break;
		 	default:
		 		dialog = null;
		 		break;
		 }
		 
		 return dialog;
	 }

	 private Dialog createFishDialog() {
		 Dialog dialog = new Dialog(this);
		
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(R.layout.fishselect);
	
		 // Keeps the dialog so a selection can dismiss it.
		 fsButtonListener = new FishSelectButtonListener(dialog);
		 Resources r = getResources();
		 
		 for(int i = 0; i < NUM_FISH_BUTTONS; i++) {
			// Dialog button ids are 1-based, while getButtonIndex maps them back to 0-based
			// fishList indices.
			int index = i + 1;
			int imageButtonID = 
				r.getIdentifier("fishselect_button"+index, "id", "valrarix.aquarium_free");
			ImageButton fishSelectButton = (ImageButton)dialog.findViewById(imageButtonID);
			fishSelectButton.setOnClickListener(fsButtonListener);
		 }
		 
		 int imageButtonID = r.getIdentifier("fishselect_buttonnone", "id", "valrarix.aquarium_free");
		 ImageButton noneButton = (ImageButton)dialog.findViewById(imageButtonID);
		 // The none button has no case in getButtonIndex, so it yields the FISH_NONE default.
		 noneButton.setOnClickListener(fsButtonListener);
		 
		 imageButtonID = r.getIdentifier("fishselect_buttonrand", "id", "valrarix.aquarium_free");
		 ImageButton randButton = (ImageButton)dialog.findViewById(imageButtonID);
		 randButton.setOnClickListener(fsButtonListener);
		 
		 return dialog;
	 }
	 
	 private class FishSelectButtonListener implements View.OnClickListener {
			Dialog dialog;
			
			public FishSelectButtonListener(Dialog d) { dialog = d; }
			
			int getButtonIndex(View v) {
				// FISH_NONE is the result for the none button and any unlisted id.
				int res = FISH_NONE;
				int ID = v.getId();
				
				switch(ID) {
					case R.id.fishselect_button1:
						res = 0;
						break;
					case R.id.fishselect_button2:
						res = 1;
						break;
					case R.id.fishselect_button3:
						res = 2;
						break;
					case R.id.fishselect_button4:
						res = 3;
						break;
					case R.id.fishselect_button5:
						res = 4;
						break;
					case R.id.fishselect_button6:
						res = 5;
						break;
					case R.id.fishselect_button7:
						res = 6;
						break;
					case R.id.fishselect_button8:
						res = 7;
						break;
					case R.id.fishselect_button9:
						res = 8;
						break;
					case R.id.fishselect_button10:
						res = 9;
						break;
					case R.id.fishselect_button11:
						res = 10;
						break;
					case R.id.fishselect_button12:
						res = 11;
						break;
					case R.id.fishselect_button13:
						res = 12;
						break;
					case R.id.fishselect_button14:
						res = 13;
						break;
					case R.id.fishselect_button15:
						res = 14;
						break;
					case R.id.fishselect_button16:
						res = 15;
						break;
					case R.id.fishselect_button17:
						res = 16;
						break;
					case R.id.fishselect_button18:
						res = 17;
						break;
					case R.id.fishselect_button19:
						res = 18;
						break;
					case R.id.fishselect_button20:
						res = 19;
						break;
					case R.id.fishselect_button21:
						res = 20;
						break;
					case R.id.fishselect_button22:
						res = 21;
						break;
					case R.id.fishselect_button23:
						res = 22;
						break;
					case R.id.fishselect_button24:
						res = 23;
						break;
					case R.id.fishselect_button25:
						res = 24;
						break;
					case R.id.fishselect_button26:
						res = 25;
						break;
					case R.id.fishselect_button27:
						res = 26;
						break;
					case R.id.fishselect_button28:
						res = 27;
						break;
					case R.id.fishselect_button29:
						res = 28;
						break;
					case R.id.fishselect_button30:
						res = 29;
						break;
					case R.id.fishselect_buttonrand:
						res = FISH_RAND;
						break;
				}
				
				return res;
			}
		 
		@Override
		public void onClick(View v) {
			int index = getButtonIndex(v);
			
			// The selection must be set before activeButtonUpdate, which reads it and then clears
			// both fields.
			singleFishListener.activeButtonSelection = index;
			singleFishListener.activeButtonUpdate();
			// Closes the dialog, which showDialog can show again for the next slot.
			dialog.dismiss();
		}
	 }	

	 /*************************************************
	  * Setup Menu
	  */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.customize_options, menu);
        return true;
    }
    
    private void updateItemMipmaps(MenuItem item) {
    	// Mipmaps count as off until the pref is first written.
    	boolean curMipmap = prefs.getBoolean("pref_usemipmaps", false);
		if(curMipmap) item.setIcon(R.drawable.icon_mipmaps);
		else  item.setIcon(R.drawable.icon_mipmaps_disable);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the icon reflects the current pref.
		MenuItem item = menu.findItem(R.id.toggle_mipmaps);
		updateItemMipmaps(item);
    	return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Read before the switch so the toggle writes its opposite, then the icon is refreshed
    	// from the new stored value.
    	boolean curMipmap = prefs.getBoolean("pref_usemipmaps", false);
    	
        switch (item.getItemId()) {
	        case R.id.toggle_mipmaps:
	        	SharedPreferences.Editor e = prefs.edit();
	        	e.putBoolean("pref_usemipmaps", !curMipmap);
	        	e.commit();
	        	
	        	updateItemMipmaps(item);
	            return true;
	        	
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
