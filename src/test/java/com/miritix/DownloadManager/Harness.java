/*
 * Sets up each test's world. It makes a run folder under target/runs holding the site's files and
 * the Downloads folder, and resets preferences so the program downloads there. It runs the site
 * through the java launcher on a source file, collecting the site's output lines for siteSaid, and
 * starts the program through DownloadManager.main. Tests find windows and components by type,
 * title or text, and act on them through the event queue. until and waitFor poll and fail after 30
 * seconds. close() must run after every test so that later tests start with no site process,
 * program threads or dialogs left.
 */
package com.miritix.DownloadManager;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Test helper: runs the site stand-in (stubs/Site.java) and the program as DownloadManager.main
 * starts it, and drives the program's windows on the event dispatch thread. System.exit from
 * cleanUpAndExit is trapped: it is counted in exits and ends the calling thread.
 */
class Harness {
	static final String EMAIL = "member@example.com";
	static final String PASSWORD = "secret";
	/**
	 * Static and shared across every Harness in the JVM, so callers read it before acting and wait
	 * for it to grow.
	 */
	static final AtomicInteger exits = new AtomicInteger();
	/**
	 * The OPEN_RECORD environment variable must be set: new File(null) throws when the class is
	 * loaded.
	 */
	static final File OPENED = new File(System.getenv("OPEN_RECORD"));
	/**
	 * Numbers the run folders within one process, e.g. pid 4242 gives 4242-1, then 4242-2.
	 */
	static int count = 0;

	/**
	 * Thrown from checkExit to unwind the exiting thread instead of stopping the JVM. Being an
	 * Error, it passes through the program's catch (Exception) blocks.
	 */
	static class Exited extends Error {
	}

	static {
		// An uncaught Exited is expected and stays silent; any other uncaught throwable is still
		// printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (!(e instanceof Exited)) e.printStackTrace();
		});
		System.setSecurityManager(new SecurityManager() {
			// Left empty, so no operation is refused except through the exit check below.
			public void checkPermission(Permission permission) {
			}
			public void checkExit(int status) {
				// Only an exit whose call stack contains a method named cleanUpAndExit is trapped
				// and counted; any other System.exit call returns normally and goes ahead.
				for (StackTraceElement element : new Throwable().getStackTrace()) {
					if (element.getMethodName().equals("cleanUpAndExit")) {
						exits.incrementAndGet();
						throw new Exited();
					}
				}
			}
		});
	}

	final File folder;
	final File site_folder;
	final File downloads;
	final List<String> site_output = Collections.synchronizedList(new ArrayList<String>());
	Process site;
	DownloadManager app;

	Harness() {
		// Relative, so it resolves against the working directory of the test run.
		folder = new File("target/runs/" + ProcessHandle.current().pid() + "-" + (++count));
		site_folder = new File(folder, "site");
		site_folder.mkdirs();
		downloads = new File(folder, "Downloads");
		Preferences prefs = new Preferences();
		// The preference node is shared with the program and with earlier tests, so everything is
		// cleared. Then only the download folder is set to this run's Downloads.
		prefs.removeAll();
		prefs.put("DOWNLOADS_FOLDER", downloads.getAbsolutePath());
		// Deleted so that opened() reports only what this test caused.
		OPENED.delete();
	}

	File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded with the size, so the content is repeatable: two files of equal size get
		// identical bytes.
		new Random(size).nextBytes(bytes);
		File file = new File(site_folder, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	void site(long delay, String... commands) throws Exception {
		// The site receives its folder, the expected login and any extra commands; the delay
		// reaches it as a system property.
		List<String> command = new ArrayList<String>(List.of("java", "-Ddelay=" + delay, "stubs/Site.java", site_folder.getPath(), EMAIL, PASSWORD));
		command.addAll(List.of(commands));
		site = new ProcessBuilder(command).redirectErrorStream(true).start();
		// A daemon thread reads the site's merged output into site_output, so the pipe is always
		// drained and siteSaid can search the lines. The thread ends when the stream closes.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(site.getInputStream()))) {
				for (String line; (line = lines.readLine()) != null; ) site_output.add(line);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Blocks until the site prints "listening", so the program is not started before the site
		// can accept requests.
		until(() -> siteSaid("listening"), "the site to start");
	}

	boolean siteSaid(String text) {
		// Streaming a synchronized list must happen under its lock, because the reader thread adds
		// lines concurrently.
		synchronized (site_output) {
			return site_output.stream().anyMatch(line -> line.contains(text));
		}
	}

	DownloadManager start() {
		// Frames that existed before main are excluded, so a second start in the same test returns
		// the new window.
		List<Frame> before = List.of(Frame.getFrames());
		DownloadManager.main(new String[0]);
		app = (DownloadManager)waitFor(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof DownloadManager && frame.isShowing() && !before.contains(frame)) return frame;
			return null;
		}, "the main window");
		return app;
	}

	/** Starts the site with no commands and the program, logs in and waits for the downloads. */
	void loggedIn(int downloads) throws Exception {
		// Runs the site with a delay of 0 and no extra commands.
		site(0);
		start();
		login(EMAIL, PASSWORD, false);
		// Here downloads is the expected row count; the parameter hides the folder field of the
		// same name.
		until(() -> app.downloadTableModel.getRowCount() == downloads, "the downloads");
	}

	LoginView loginView() {
		return (LoginView)window(window -> window instanceof LoginView, "the login dialog");
	}

	/** Fills the login dialog and presses LOG IN. */
	LoginView login(String email, String password, boolean remember) {
		LoginView view = loginView();
		onEDT(() -> {
			// The email field is the JTextField that is not a JPasswordField, since JPasswordField
			// extends JTextField.
			find(view, javax.swing.JTextField.class, field -> !(field instanceof javax.swing.JPasswordField)).setText(email);
			find(view, javax.swing.JPasswordField.class, field -> true).setText(password);
			find(view, javax.swing.JCheckBox.class, box -> true).setSelected(remember);
			// Runs in one event-thread call, so the fields and the box are set before the button
			// fires.
			find(view, AbstractButton.class, button -> "LOG IN".equals(button.getText())).doClick();
		});
		return view;
	}

	void startDownloading() {
		// Sends the click only once the button is enabled; LoginTest shows that it starts out
		// disabled.
		until(() -> app.getStartPauseDownloadButton().isEnabled(), "START DOWNLOADING to be enabled");
		// A synthetic MOUSE_CLICKED event rather than doClick, so the button's mouse listeners are
		// what receive it.
		mouseClick(app.getStartPauseDownloadButton());
	}

	JDialog dialog(String title) {
		return (JDialog)window(window -> window instanceof JDialog && title.equals(((JDialog)window).getTitle()), "the dialog " + title);
	}

	/**
	 * Waits for the window, then lets the event queue settle: an option pane resets its answer
	 * when it has been shown, so a click before that would be lost.
	 */
	Window window(Predicate<Window> which, String what) {
		Window found = waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window.isShowing() && which.test(window)) return window;
			return null;
		}, what);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		onEDT(() -> {});
		return found;
	}

	boolean showing(String title) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog)window).getTitle())) return true;
		return false;
	}

	/** All label texts in the container, one a line. */
	static String text(Container container) {
		StringBuilder text = new StringBuilder();
		// findAll searches nested containers, so labels deep inside an option pane's message are
		// included.
		for (JLabel label : findAll(container, JLabel.class)) text.append(label.getText()).append('\n');
		return text.toString();
	}

	/** Presses the button with this text, later on the event dispatch thread, as a user would. */
	static void click(Container container, String text) {
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		// Queued rather than run here, so a modal dialog opened by the click blocks the event
		// thread and not the test thread.
		EventQueue.invokeLater(() -> button.doClick());
	}

	static void mouseClick(Component component) {
		EventQueue.invokeLater(() -> component.dispatchEvent(
				new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	static <T> T find(Container container, Class<T> type, Predicate<T> which) {
		for (T component : findAll(container, type))
			if (which.test(component)) return component;
		// fail throws, so the return after it is only there to satisfy the compiler.
		fail("no " + type.getSimpleName() + " found in " + container.getName());
		return null;
	}

	static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			// Each child container is searched as well; a match that is itself a container is
			// added and then searched.
			if (component instanceof Container) found.addAll(findAll((Container)component, type));
		}
		// A JMenu keeps its items in its popup rather than among its components. Only its direct
		// menu components are added here; their own children are not searched.
		if (container instanceof javax.swing.JMenu)
			for (Component component : ((javax.swing.JMenu)container).getMenuComponents()) {
				if (type.isInstance(component)) found.add(type.cast(component));
			}
		return found;
	}

	static void onEDT(Runnable runnable) {
		try {
			// Blocks until the runnable has run on the event dispatch thread. The checked
			// exceptions of invokeAndWait, including the runnable's own failure wrapped in
			// InvocationTargetException, come back unchecked.
			EventQueue.invokeAndWait(runnable);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	String status(int row) {
		// Column 3 is Status in the order Title, Size, Total, Status.
		return (String)app.downloadTableModel.getValueAt(row, 3);
	}

	/** What the stand-in browser and file manager were asked to open. */
	static String opened() {
		try {
			// Gives an empty string when nothing has been opened since the constructor deleted the
			// record.
			return OPENED.exists() ? Files.readString(OPENED.toPath()) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void until(Supplier<Boolean> condition, String what) {
		// false is mapped to null so that waitFor keeps polling; an exception from the condition
		// is not caught here.
		waitFor(() -> condition.get() ? Boolean.TRUE : null, what);
	}

	static <T> T waitFor(Supplier<T> supplier, String what) {
		// A 30-second deadline polled every 25 ms, about 1200 tries. An interrupt stops the
		// polling early, and the wait then fails as a timeout.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T value = supplier.get();
			if (value != null) return value;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/**
	 * Stops the site and ends the program's threads: each question left is answered so that the
	 * program goes on to its (trapped) exit, then the windows are closed.
	 */
	void close() throws Exception {
		// Pauses all downloads before the site is destroyed; app is null when start() never ran.
		if (app != null) app.pauseAllDownloads();
		if (site != null) {
			site.destroy();
			site.waitFor();
		}
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			// A live non-daemon thread whose name starts with "Thread-" (the default name for
			// unnamed threads) counts as work still running.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				busy |= thread.isAlive() && !thread.isDaemon() && thread.getName().startsWith("Thread-");
			for (Window window : Window.getWindows()) {
				// Frames are left for the final step; each round answers every other showing
				// window.
				if (!window.isShowing() || window instanceof Frame) continue;
				busy = true;
				List<String> buttons = new ArrayList<String>();
				for (AbstractButton button : findAll(window, AbstractButton.class)) buttons.add(button.getText());
				// Yes confirms questions such as Exit?, Cancel All ends an error prompt, and
				// anything else is disposed. Each round scans again, so a dialog opened by an
				// answer is handled on a later round.
				if (buttons.contains("Yes")) click(window, "Yes");
				else if (buttons.contains("Cancel All")) click(window, "Cancel All");
				else EventQueue.invokeLater(() -> window.dispose());
			}
			// Stops once no such thread or window remains; after 30 seconds it goes on without
			// failing.
			if (!busy) break;
			Thread.sleep(200);
		}
		// Disposes every frame, including main windows from earlier starts in the same test.
		for (Frame frame : Frame.getFrames()) onEDT(() -> frame.dispose());
	}
}
