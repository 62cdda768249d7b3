/*
 * Drives the player buttons through the shared Harness. answer clicks a button in the main window,
 * reads the dialog that shows, dismisses it with OK and waits for it to close. The test checks
 * four things in order: the refusal before downloading, the counts and playlist after downloading,
 * a repeated click, and the second player's count.
 */
package com.miritix.DownloadManager;

import static com.miritix.DownloadManager.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Adding the completed downloads to a player, from the buttons' own handlers. */
class PlayerTest {
	Harness h = new Harness();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	/**
	 * Returns the text of the dialog a button raises. The final wait matters because the next call
	 * looks for any showing JDialog and could otherwise pick up this one again.
	 */
	String answer(String button) {
		click(h.app.getContentPane(), button);
		JDialog dialog = (JDialog)h.window(window -> window instanceof JDialog && window.isShowing(), "the answer");
		String text = text(dialog);
		click(dialog, "OK");
		until(() -> !dialog.isShowing(), "the answer to close");
		return text;
	}

	@Test
	void addsCompatibleFilesOnceAfterDownloadingHasFinished() throws Exception {
		h.file("song1.mp3", 3000);
		h.file("song2.wma", 3000);
		h.loggedIn(2);
		// No download has run yet, so the button only refuses.
		assertTrue(answer("Add to iTunes").contains("Please wait until downloading has finished."));

		h.startDownloading();
		until(() -> h.app.getInfoLabel().contains("Downloading has finished."), "the downloads");
		String added = answer("Add to iTunes");
		// Only one of the two files counts as compatible; the .wma one is reported as skipped.
		assertTrue(added.contains("Added 1 compatible files to the player."), added);
		assertTrue(added.contains("Skipped 1 incompatible files."), added);
		Calendar today = Calendar.getInstance();
		// The playlist name carries today's date without zero padding. Calendar.MONTH counts from
		// 0, so index 2 becomes "3".
		File playlist = new File(System.getenv("PLAYLIST_FOLDER"), "iTunes/Harmony Vault Downloads (" + today.get(Calendar.YEAR) + "-"
				+ (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + ").m3u");
		assertTrue(Files.readString(playlist.toPath()).contains(new File(h.downloads, "song1.mp3").getAbsolutePath()));

		assertTrue(answer("Add to iTunes").contains("Already added"));
		// The other player takes both files, and the earlier add does not block it.
		assertTrue(answer("Add to WMP").contains("Added 2 files to the player."));
	}
}
