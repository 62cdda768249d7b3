/*
 * Exercises the main window's menus and buttons. Menu items are found by their text and chosen
 * through the event queue, and the dialogs they open are answered. Each test then checks the
 * effect in preferences, on disk, in the exit counter or in the record of what was opened. Tests
 * that need downloads log in with one 3000-byte file; the others only wait for the login dialog.
 */
package com.miritix.DownloadManager;

import static com.miritix.DownloadManager.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The File and Help menus, the destination folder and the login dialog's help. */
class MenuTest {
	Harness h = new Harness();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	void loggedIn() throws Exception {
		h.file("song.mp3", 3000);
		h.loggedIn(1);
	}

	/**
	 * Searches the whole menu bar by exact text; the test fails if no item matches.
	 */
	JMenuItem item(String text) {
		return find(h.app.getJMenuBar(), JMenuItem.class, item -> text.equals(item.getText()));
	}

	void choose(String text) {
		JMenuItem item = item(text);
		// Queued like Harness.click, so a modal dialog opened by the item does not block the test
		// thread.
		java.awt.EventQueue.invokeLater(() -> item.doClick());
	}

	@Test
	void changeDownloadFolderStoresItForQueuedDownloadsUntilDownloadingBegins() throws Exception {
		loggedIn();
		File chosen = new File(h.folder, "Chosen").getAbsoluteFile();
		choose("Change Download Folder");
		JDialog dialog = h.dialog("Select Download Folder");
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		onEDT(() -> {
			// Both calls run on the event thread; approveSelection accepts the folder as the
			// chooser's approve button would.
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		// The queued download's folder changes too, not just the stored preference.
		until(() -> chosen.getPath().equals(h.app.downloadTableModel.getDownload(0).getDownloadFolder()), "the queued download's folder");
		assertEquals(chosen.getPath(), new Preferences().get("DOWNLOADS_FOLDER", null));
		// The chosen folder did not exist before, so choosing it must create it.
		assertTrue(chosen.isDirectory());

		h.startDownloading();
		until(() -> h.status(0).equals("Completed"), "the download");
		assertTrue(new File(chosen, "song.mp3").exists());
		choose("Change Download Folder");
		// After a download has run, choosing the item again brings up this refusal.
		click(h.dialog("Unable to change the download folder."), "OK");
	}

	@Test
	void openDestinationFolderCreatesAndOpensIt() throws Exception {
		h.start();
		h.loginView();
		// The button is found by its text in the content pane and pressed while the login dialog
		// is still up.
		click(h.app.getContentPane(), "OPEN DESTINATION FOLDER");
		until(() -> opened().contains(h.downloads.getAbsolutePath()), "the folder to be opened");
		assertTrue(h.downloads.isDirectory());
	}

	@Test
	void clearPersonalSettingsNoKeepsThemYesRemovesThem() throws Exception {
		new Preferences().put("email", EMAIL);
		h.start();
		h.loginView();
		choose("Clear Personal Settings");
		// No leaves the stored email in place; Yes below removes every setting, including the
		// folder that Harness stored.
		click(h.dialog("Clear?"), "No");
		until(() -> !h.showing("Clear?"), "the question to close");
		assertEquals(EMAIL, new Preferences().get("email", null));

		choose("Clear Personal Settings");
		click(h.dialog("Clear?"), "Yes");
		until(() -> new Preferences().get("email", null) == null, "the settings to be removed");
		assertNull(new Preferences().get("DOWNLOADS_FOLDER", null));
	}

	@Test
	void exitAsksWhileDownloadsAreUnfinishedAndDeletesTheTempFolder() throws Exception {
		loggedIn();
		int exits_before = exits.get();
		choose("Exit");
		// The question appears because the one download is still queued.
		click(h.dialog("Exit?"), "No");
		until(() -> !h.showing("Exit?"), "the question to close");
		// The keyboard: the File menu opened, Exit selected with the arrow keys, then Enter.
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		// The File menu's position on screen; a press 5 px inside it opens the menu.
		Point menu = h.app.getJMenuBar().getMenu(0).getLocationOnScreen();
		robot.mouseMove(menu.x + 5, menu.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Three Down presses must land on Exit, so a change to the File menu's item order breaks
		// this step.
		for (int key : new int[] { KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER }) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		click(h.dialog("Exit?"), "No");
		until(() -> !h.showing("Exit?"), "the question to close");
		assertTrue(h.app.isShowing());
		// After both No answers the window is still showing and no exit was counted.
		assertEquals(exits_before, exits.get());

		File temp = new File(h.app.constants.DOWNLOADS_TEMP_FOLDER);
		// A subfolder is placed inside, so the temp folder can only disappear if it is removed
		// with its contents.
		new File(temp, "part").mkdirs();
		// A WINDOW_CLOSING event must ask the same Exit? question as the menu item.
		java.awt.EventQueue.invokeLater(() -> h.app.dispatchEvent(new WindowEvent(h.app, WindowEvent.WINDOW_CLOSING)));
		click(h.dialog("Exit?"), "Yes");
		until(() -> exits.get() > exits_before, "the exit");
		assertFalse(temp.exists());
	}

	@Test
	void getHelpOnlineOpensTheCustomerServicePage() throws Exception {
		h.start();
		h.loginView();
		// The item is enabled while the login dialog is still open.
		assertTrue(item("Get Help Online").isEnabled());
		choose("Get Help Online");
		until(() -> opened().contains(h.app.constants.PAGE_CUSTOMER_SERVICE), "the page to be opened");
	}

	@Test
	void forgotMyLoginOpensTheLostPasswordPageAndExits() throws Exception {
		h.start();
		int exits_before = exits.get();
		// The exit is awaited first, then the record of the opened page.
		click(h.loginView(), "Forgot My Login");
		until(() -> exits.get() > exits_before, "the exit");
		until(() -> opened().contains(h.app.constants.PAGE_LOST_PASSWORD), "the page to be opened");
	}

	@Test
	void aboutShowsTitleVersionAndCopyright() {
		h.start();
		h.loginView();
		choose("About");
		String about = text(h.dialog("About"));
		// The About text must hold the title together with version 1.5.
		assertTrue(about.contains("Harmony Vault Download Manager 1.5"));
		assertTrue(about.contains("Copyright 2010-2018, Harmony Vault, LLC. All Rights Reserved."));
	}
}
