package valrarix._engine;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: how to set the live wallpaper, a button to the system's chooser, and in the free
 * edition a link to the full edition's store page. Subclasses set the version fields before
 * calling onCreate.
 */
public class HowToActivity extends Activity
{
	/**
	 * Both are read in onCreate, so a subclass must set them before calling super.onCreate.
	 */
	protected String FULL_VERSION_PACKAGE = "";
	protected boolean IS_FREE_VERSION = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto);
		
		findViewById(R.id.button_takeme).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
			}
		});
		
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// In the full edition the upgrade link is hidden.
		View upgradeLink = findViewById(R.id.upgrade_link);
		if(IS_FREE_VERSION)
		{
			upgradeLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// The package name is read at click time, not when the listener is made.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE)));
				}
			});
		}
		else upgradeLink.setVisibility(View.GONE);
	}
}
