package valrarix.aquarium_free;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine.HowToActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setup any version-specific declarations here, and call super()
		FULL_VERSION_PACKAGE = "valrarix.aquarium";
		IS_FREE_VERSION = true;
		
		// The version fields are assigned before super.onCreate so the base activity reads them
		// during its own setup.
		super.onCreate(savedInstanceState);
	}
}
