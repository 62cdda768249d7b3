/*
 * Drives the download flows end to end through Harness. Each test writes random files into the
 * site folder, starts the site process and the program, logs in and clicks START DOWNLOADING. It
 * then polls three things until the expected state appears: the table's status column, the lines
 * the site printed and the download folder. A finished download is proven by comparing its bytes
 * with the site's file of the same name. After each test, close() stops the site and answers any
 * dialogs still open.
 */
package com.miritix.DownloadManager;

import static com.miritix.DownloadManager.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Downloading, pause and resume, the overwrite prompt and the error prompt. */
class DownloadTest {
	/**
	 * JUnit creates one test-class instance per test method by default, so each test gets its own
	 * run folder and freshly cleared preferences.
	 */
	Harness h = new Harness();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	/**
	 * Passes only if the copy in the download folder holds exactly the bytes of the site's file; a
	 * missing copy makes readAllBytes throw.
	 */
	void assertDownloaded(File file) throws Exception {
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(h.downloads, file.getName()).toPath()));
	}

	@Test
	void downloadsOneAtATimeVerifiesAndClearsEachFromTheSite() throws Exception {
		File song1 = h.file("song1.mp3", 300000);
		File song2 = h.file("song2.wma", 200000);
		h.loggedIn(2);
		// Keeps the largest active download count seen at any change notification from either
		// download; a final value of 1 shows the two never ran at once.
		AtomicInteger most_active = new AtomicInteger();
		for (int row = 0; row < 2; row++)
			h.app.downloadTableModel.getDownload(row).addObserver((download, change) ->
				most_active.accumulateAndGet(h.app.downloadTableModel.getActiveDownloadCount(), Math::max));
		h.startDownloading();
		until(() -> h.status(0).equals("Completed") && h.status(1).equals("Completed"), "both downloads");

		assertDownloaded(song1);
		assertDownloaded(song2);
		// 300000 bytes is 292.97 KB, which the Size column shows as "293 KB".
		assertEquals("293 KB", h.app.downloadTableModel.getValueAt(0, 1));
		until(() -> h.app.getInfoLabel().contains("Downloading has finished."), "the finished message");
		until(() -> h.siteSaid("complete: song2.wma"), "the site to be told");
		assertTrue(h.siteSaid("complete: song1.mp3"));
		assertEquals(1, most_active.get());
		// Fetching the list again with the member's login must return no download elements once
		// the site has been told of each completion.
		assertEquals(0, h.app.util.getXMLDocument(h.app.constants.DOWNLOADS_URL, h.app).getElementsByTagName("download").getLength());
	}

	@Test
	void pauseThenResumeContinuesWithARangeRequest() throws Exception {
		// 30000000 bytes, so the pause click lands while bytes are still arriving.
		File big = h.file("big.mp3", 30000000);
		h.loggedIn(1);
		Download download = h.app.downloadTableModel.getDownload(0);
		h.startDownloading();
		until(() -> download.getDownloaded() > 0, "the download to begin");
		mouseClick(h.app.getStartPauseDownloadButton());
		until(() -> h.app.getStartPauseDownloadButton().getText().equals("RESUME DOWNLOADING"), "the pause");
		// A paused download returns to Queued and keeps its partial count, which must be below the
		// full length.
		assertEquals("Queued", h.status(0));
		assertTrue(download.getDownloaded() < big.length());

		mouseClick(h.app.getStartPauseDownloadButton());
		until(() -> h.status(0).equals("Completed"), "the download");
		// A site line for this file containing "bytes=" shows that the resumed request asked for a
		// byte range instead of starting from zero.
		assertTrue(h.siteSaid("file: big.mp3 bytes="), "resumed with a Range request");
		assertDownloaded(big);
	}

	@Test
	void pauseAndResumeBetweenTwoReadsLeavesOneWorkerWriting() throws Exception {
		File big = h.file("big.mp3", 3000000);
		h.loggedIn(1);
		Download download = h.app.downloadTableModel.getDownload(0);
		AtomicBoolean clicked = new AtomicBoolean();
		// The first notification with bytes written clicks pause and then resume back to back. The
		// empty onEDT call holds this notification until both queued clicks have been handled.
		download.addObserver((observable, change) -> {
			if (download.getDownloaded() > 0 && clicked.compareAndSet(false, true)) {
				mouseClick(h.app.getStartPauseDownloadButton());
				mouseClick(h.app.getStartPauseDownloadButton());
				onEDT(() -> {});
			}
		});
		h.startDownloading();
		until(() -> h.status(0).equals("Completed"), "the download");
		assertDownloaded(big);
		// A byte-identical file and no Download Error dialog are this test's evidence that the
		// quick pause and resume did not end with two writers on the file.
		assertFalse(h.showing("Download Error"));
	}

	@Test
	void overwritePromptNoCancelsAndYesForAllReplacesTheRest() throws Exception {
		File a = h.file("a.mp3", 3000);
		File b = h.file("b.mp3", 3000);
		File c = h.file("c.mp3", 3000);
		h.downloads.mkdirs();
		// Each target name already exists holding "old", so every download meets the overwrite
		// prompt.
		for (File file : new File[] { a, b, c }) Files.writeString(new File(h.downloads, file.getName()).toPath(), "old");
		h.loggedIn(3);
		h.startDownloading();

		JDialog first = h.dialog("Overwrite?");
		assertTrue(text(first).contains("a.mp3 already exists in your download folder. Overwrite?"));
		// No cancels only a.mp3, which keeps its old contents, as checked at the end.
		click(first, "No");
		until(() -> h.status(0).equals("Cancelled"), "the cancel");
		until(() -> !first.isShowing(), "the first prompt to close");
		JDialog second = h.dialog("Overwrite?");
		// Ticking the dialog's only checkbox makes Yes apply to the remaining file as well, so no
		// third prompt is expected.
		onEDT(() -> find(second, JCheckBox.class, box -> true).setSelected(true));
		click(second, "Yes");
		until(() -> h.status(1).equals("Completed") && h.status(2).equals("Completed"), "the overwritten downloads");

		assertEquals("old", Files.readString(new File(h.downloads, "a.mp3").toPath()));
		assertDownloaded(b);
		assertDownloaded(c);
	}

	@Test
	void siteErrorPromptSkipContinuesAndCancelAllAsksToExit() throws Exception {
		File a = h.file("a.mp3", 3000);
		File b = h.file("b.mp3", 3000);
		File c = h.file("c.mp3", 3000);
		h.loggedIn(3);
		// Deleted after the list of three is fetched, so the site fails a.mp3 and c.mp3 while
		// b.mp3 still downloads.
		a.delete();
		c.delete();
		h.startDownloading();

		click(h.dialog("Download Error"), "Skip & Continue");
		until(() -> h.status(0).equals("Error") && h.status(1).equals("Completed"), "the skip");
		// exits is shared by all tests, so the test compares against the count before Cancel All
		// rather than a fixed number.
		int exits_before = exits.get();
		click(h.dialog("Download Error"), "Cancel All");
		click(h.dialog("Exit?"), "Yes");
		until(() -> exits.get() > exits_before, "the exit");
	}

	@Test
	void errorRetryFetchesTheListAgainAndRestarts() throws Exception {
		File a = h.file("a.mp3", 3000);
		h.loggedIn(1);
		a.delete();
		h.startDownloading();

		JDialog dialog = h.dialog("Download Error");
		assertTrue(text(dialog).contains("There was an error while downloading this file."));
		// Same size means the same Random seed and so the same bytes as the deleted file; new.mp3
		// adds one more file for the refetched list.
		h.file("a.mp3", 3000);
		h.file("new.mp3", 3000);
		click(dialog, "Retry");
		until(() -> h.status(0).equals("Completed"), "the retried download");
		assertDownloaded(a);
	}
}
