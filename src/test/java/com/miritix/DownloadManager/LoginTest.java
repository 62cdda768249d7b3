/*
 * Checks the startup window and the login dialog. Before login, the window's title, stored size,
 * columns and menus appear, with START DOWNLOADING disabled, and closing the login dialog exits.
 * An email without an @ keeps the dialog open. The remember box decides whether the login is kept
 * in preferences for the next start.
 */
package com.miritix.DownloadManager;

import static com.miritix.DownloadManager.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start and the login dialog. */
class LoginTest {
	Harness h = new Harness();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	@Test
	void startShowsTheStoredSizeThenTheLoginDialogWhoseClosingExits() {
		// Stored before start(), so the window reads 800 by 620 at startup; the Harness
		// constructor has cleared every other setting.
		new Preferences().put("APP_WIDTH", "800");
		new Preferences().put("APP_HEIGHT", "620");
		DownloadManager app = h.start();
		LoginView view = h.loginView();

		assertEquals("Harmony Vault Download Manager", app.getTitle());
		assertEquals(new Dimension(800, 620), app.getMinimumSize());
		assertEquals(800, app.getWidth());
		assertEquals(List.of("Title", "Size", "Total", "Status"), List.of(app.downloadTableModel.column_names));
		assertEquals(4, app.getDownloadTable().getColumnCount());
		assertEquals("START DOWNLOADING", app.getStartPauseDownloadButton().getText());
		assertFalse(app.getStartPauseDownloadButton().isEnabled());
		assertEquals("File", app.getJMenuBar().getMenu(0).getText());
		assertEquals("Help", app.getJMenuBar().getMenu(1).getText());

		int exits_before = exits.get();
		// exits growing shows that closing the dialog led to cleanUpAndExit.
		onEDT(() -> view.dispose());
		until(() -> exits.get() > exits_before, "the exit");
	}

	@Test
	void invalidLoginStaysAndRememberMeFillsTheNextStart() throws Exception {
		h.file("song.mp3", 2000);
		h.site(0);
		h.start();
		// An email with no @ sign must bring the invalid-login message and leave the dialog
		// showing.
		LoginView view = h.login("member.example.com", PASSWORD, true);
		until(() -> text(view).contains("Please enter a valid email and password."), "the invalid login message");
		assertTrue(view.isShowing());

		h.login(EMAIL, PASSWORD, true);
		until(() -> h.app.downloadTableModel.getRowCount() == 1, "the downloads");
		// With remember ticked, the email is stored under the key "email".
		assertEquals(EMAIL, new Preferences().get("email", null));

		// The next start fills the fields; unticked, Enter in the password field logs in and forgets the login.
		DownloadManager next = h.start();
		LoginView next_view = h.loginView();
		assertEquals(EMAIL, find(next_view, JTextField.class, field -> !(field instanceof JPasswordField)).getText());
		JCheckBox remember = find(next_view, JCheckBox.class, box -> true);
		assertTrue(remember.isSelected());
		JPasswordField password = find(next_view, JPasswordField.class, field -> true);
		onEDT(() -> {
			remember.setSelected(false);
			// The Enter key event is sent to the password field in the same event-thread call that
			// unticks the box, so the untick is already in place when Enter is handled.
			password.dispatchEvent(new KeyEvent(password, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		until(() -> next.downloadTableModel.getRowCount() == 1, "the downloads after Enter");
		assertNull(new Preferences().get("email", null));
		assertNull(new Preferences().get("password", null));
	}
}
