package com.miritix.DownloadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Adds completed downloads to a media player through the player's bridge program
 * (Constants.PLAYER_ITUNES or PLAYER_WMP), which takes a playlist name and a file and exits with
 * 0 once the file is added.
 */
public class NativePlayer {

	public int added_files		= 0;
	public int ignored_files	= 0;

	private String player;
	private Util util;

	public NativePlayer(String player) {
		this.player = player;
		util = new Util();
	}

	public void addFiles(String playlist_name, ArrayList downloads) {
		for (int n = 0; n < downloads.size(); n++) {
			Download download = (Download)downloads.get(n);
			String path = download.getDownloadFolder() + File.separator + download.getFilename();
			try {
				Process process = new ProcessBuilder(player, playlist_name, path).inheritIO().start();
				if (process.waitFor() == 0) {
					added_files++;
				} else {
					ignored_files++;
				}
			} catch (Exception e) {
				util.writeToFile("info.log", "Error in NativePlayer.addFiles(): " + e.getMessage(), true);
				ignored_files++;
			}
		}
	}
}
