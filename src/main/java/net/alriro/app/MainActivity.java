/*
 * Registers the app's native plugins with the Capacitor bridge when the activity starts.
 */
package net.alriro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration must come before super.onCreate, which builds the bridge and loads the
		// registered plugins.
		registerPlugin(SaveImagePlugin.class);
		registerPlugin(SaveVideoPlugin.class);
		registerPlugin(MediaCachePlugin.class);
		registerPlugin(PhotoLibraryPlugin.class);
		registerPlugin(DeviceGalleryPlugin.class);
		registerPlugin(ClipEditorPlugin.class);
		registerPlugin(SessionStoragePlugin.class);
		super.onCreate(savedInstanceState);
	}
}
