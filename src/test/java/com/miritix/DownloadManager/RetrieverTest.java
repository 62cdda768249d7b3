/*
 * Runs the program against the site set up by the Harness and checks how it reacts to each kind of
 * answer: a refused login, alert, page and exit commands, an empty list, no site at all, and a
 * slow list. Each test polls with until for the window or state it expects. Exits are counted
 * through the static exits counter, read before logging in, so a later rise proves the program
 * exited.
 */
package com.miritix.DownloadManager;

import static com.miritix.DownloadManager.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Fetching the downloads and obeying the site's commands. */
class RetrieverTest {
	Harness h = new Harness();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	@Test
	void wrongLoginIsAskedAgainThenTheListFillsTheTable() throws Exception {
		h.file("song1.mp3", 3000);
		h.file("song2.wma", 4000);
		h.site(0);
		h.start();
		// The wrong password brings back the site's "login" command, which should close this
		// dialog and ask again.
		LoginView first = h.login(EMAIL, "wrong", false);
		until(() -> h.siteSaid("login refused"), "the site's login command");
		// The test waits for the first dialog to close so the second login goes to a fresh dialog,
		// not the old one.
		until(() -> !first.isShowing(), "the first login dialog to close");
		h.login(EMAIL, PASSWORD, false);
		until(() -> h.app.downloadTableModel.getRowCount() == 2, "the downloads");

		// The first cell joins the title and the bold file name with a line break.
		assertEquals("song1<br/><b>song1.mp3</b>", h.app.downloadTableModel.getValueAt(0, 0));
		assertEquals("Queued", h.status(0));
		assertEquals("Queued", h.status(1));
		until(() -> h.app.getStartPauseDownloadButton().isEnabled(), "START DOWNLOADING to be enabled");
	}

	@Test
	void alertAndPageCommandsAreObeyedBeforeTheList() throws Exception {
		h.file("song1.mp3", 3000);
		// The commands precede the list, so the alert and the page come before the table fills.
		h.site(0, "alert:::Your account is fine.", "page:::https://www.harmonyvault.example/news.html");
		h.start();
		h.login(EMAIL, PASSWORD, false);
		// Among possibly several dialogs, the alert is found by its text.
		JDialog alert = (JDialog)h.window(window -> window instanceof JDialog && text((JDialog)window).contains("Your account is fine."), "the alert");
		click(alert, "OK");
		until(() -> h.app.downloadTableModel.getRowCount() == 1, "the downloads");
		until(() -> opened().contains("https://www.harmonyvault.example/news.html"), "the page to be opened");
	}

	@Test
	void exitCommandExits() throws Exception {
		h.site(0, "exit");
		h.start();
		// This is read before logging in so that only the exit caused by the command counts.
		int exits_before = exits.get();
		h.login(EMAIL, PASSWORD, false);
		until(() -> exits.get() > exits_before, "the exit");
	}

	@Test
	void emptyListSaysNoDownloads() throws Exception {
		h.site(0);
		h.start();
		h.login(EMAIL, PASSWORD, false);
		JDialog dialog = h.dialog("No Downloads Available");
		assertTrue(text(dialog).contains("You have no downloads available at this time."));
		// With nothing to download, the start button stays hidden.
		assertFalse(h.app.getStartPauseDownloadButton().isVisible());
	}

	@Test
	void unreachableSiteShowsTheErrorThenExits() {
		// No site is set up here, so the login request fails.
		h.start();
		int exits_before = exits.get();
		h.login(EMAIL, PASSWORD, false);
		JDialog dialog = h.dialog("Error");
		assertTrue(text(dialog).contains("An unexpected error was encountered"));
		click(dialog, "OK");
		until(() -> exits.get() > exits_before, "the exit");
	}

	/** Logs in to a site that answers after 3 s, with the program's timeout at 0.3 s, and answers the question. */
	int answerKeepWaiting(String answer) throws Exception {
		h.file("song1.mp3", 3000);
		h.site(3000);
		h.start();
		// Waits for the login view before lowering TIMEOUT, so the change is in place before the
		// login is sent.
		h.loginView();
		// A 300 limit against a site that holds its list for 3000 guarantees the timeout and the
		// "Keep waiting?" question.
		h.app.constants.TIMEOUT = 300;
		int exits_before = exits.get();
		h.login(EMAIL, PASSWORD, false);
		click(h.dialog("Keep waiting?"), answer);
		return exits_before;
	}

	@Test
	void slowSiteAsksToKeepWaitingAndYesWaits() throws Exception {
		int exits_before = answerKeepWaiting("Yes");
		until(() -> h.app.downloadTableModel.getRowCount() == 1, "the downloads");
		// Answering Yes must not exit.
		assertEquals(exits_before, exits.get());
	}

	@Test
	void slowSiteAndNoExits() throws Exception {
		int exits_before = answerKeepWaiting("No");
		until(() -> exits.get() > exits_before, "the exit");
	}
}
