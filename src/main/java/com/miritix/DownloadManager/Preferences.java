package com.miritix.DownloadManager;

import java.util.prefs.BackingStoreException;

/**
 * The stored settings (login, download folder, window size, ...), kept by java.util.prefs under
 * this package's node so they outlive the run.
 */
public class Preferences {

	private java.util.prefs.Preferences node = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);

	public String get(String key, String default_value) {
		return node.get(key, default_value);
	}

	public void put(String key, String value) {
		node.put(key, value);
		flush();
	}

	public void remove(String key) {
		node.remove(key);
		flush();
	}

	/**
	 * Removes every stored setting.
	 */
	public void removeAll() {
		try {
			node.clear();
		} catch (BackingStoreException e) {
			new Util().writeToFile("info.log", "Error in Preferences.removeAll(): " + e.getMessage(), true);
		}
		flush();
	}

	// Writes the change out at once, so another run sees it even if this one is killed.
	private void flush() {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			new Util().writeToFile("info.log", "Error in Preferences.flush(): " + e.getMessage(), true);
		}
	}
}
