/*
 * Downloads one file over HTTP into a temp folder on a background thread, resuming with a Range
 * request from the byte count already written, then checks its MD5 against the server's
 * Content-MD5 header and moves it to the downloads folder. Status changes come from pause, resume
 * and cancel and from the run loop itself, and each one is pushed to observers through
 * stateChanged. resume starts a new worker through download, which waits for the previous worker
 * before calling run. The volatile status and worker fields are what the running loop checks to
 * know when to stop. Failures go to error, which may ask the user to retry, skip or quit.
 */
package com.miritix.DownloadManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

import org.w3c.dom.Element;

class Download extends Observable implements Runnable {
	
	public DownloadManager app;
	public Util util;
	public Preferences prefs;
	
	private String dl_folder;
	private String dl_temp_folder;
	private String dl_access_type;
	private String dl_id;
	private String dl_track_display_title;
	private String dl_filename;
	private String dl_checksum;
	private URL dl_url;
	private volatile int dl_status;
	/**
	 * Starts at -1, but init resets it to 0; run treats any value below 1 as not yet known and
	 * takes it from Content-Length.
	 */
	private int dl_size = -1;
	private int dl_downloaded;
	
	/**
	 * Upper bound on bytes read per loop pass; the last pass asks only for the bytes that remain.
	 */
	private final int MAX_BUFFER_SIZE = 1024;
	
	// The thread that now runs this download. One left running by a quick pause and resume sees
	// it is no longer the worker and stops.
	private volatile Thread worker;
	
	/**
	 * Any exception from init, such as a malformed dl_url, is logged and handed to error rather
	 * than thrown, so the object may be left partly set up.
	 */
	public Download(DownloadManager app, Element element) {
		
		try {
			this.app = app;
			util     = new Util();
			prefs    = new Preferences();
			init(element);
		} catch(Exception e) {
			error("Error in Download.Download(): " + e.getLocalizedMessage());
		}
		
	}
	
	public void init(Element element) throws Exception {
		
		setID(util.getElementValue(element, "dl_id"));
		setURL(new URL(util.getElementValue(element, "dl_url")));
		setTrackDisplayTitle(util.getElementValue(element, "display_title"));
		setChecksum(""); // will be set after 1st successful connection
		setSize(0);		 // will be set after 1st successful connection
		String filename_from_server = this.getURL().toString();
		// Keeps everything after the last slash, so a URL ending in /tracks/song.mp3 gives
		// song.mp3; with no slash, lastIndexOf is -1 and the whole string is kept.
		setFilename(filename_from_server.substring(filename_from_server.lastIndexOf("/") + 1));
		setDownloaded(0);
		// Status must be PAUSED and the count 0 before the two folder setters below run, since
		// they ignore the value otherwise.
		setStatus(app.constants.STATUS_PAUSED);
		setDownloadTempFolder(app.constants.DOWNLOADS_TEMP_FOLDER);
		setDownloadFolder(app.constants.DOWNLOADS_FOLDER);
		
	}
	
	/**
	 * Deletes the partial temp file and resets checksum, size and count, so run writes from byte 0
	 * and re-reads the size from the current response.
	 */
	public void clearDataRelatedToUnsupportedResumeAttempt() throws Exception {
		
		new File(this.getDownloadTempFolder() + File.separator + getFilename()).delete();
		setChecksum("");
		setSize(0);
		setDownloaded(0);
		util.writeToFile("info.log", "cleared temp data for " + this.getDownloadTempFolder() + File.separator + getFilename(), true);
		
	}
	
	private void download() {
		
		// Captured before worker is replaced, so the new thread can join the one it supersedes.
		final Thread previous = worker;
		Thread thread = new Thread() {
			public void run() {
				// The worker that this one replaces ends its last write first.
				try {
					if(previous != null) previous.join();
				} catch (InterruptedException e) {
					System.out.println("Interrupted Exception caught.");
				}
				Download.this.run();
			}
		};
		// Set before start, so the new thread's run sees itself as worker and the old thread's
		// loop sees that it is not, and exits.
		worker = thread;
		thread.start();
		
	}
	
	public int getDownloaded() { return this.dl_downloaded; }
	
	public void setDownloaded(int size) { this.dl_downloaded = size; }
	
	public String getAccessType() { return this.dl_access_type; }
	
	public void setAccessType(String type) { this.dl_access_type = type; }
	
	public String getID() {	return	this.dl_id; }
	
	public void setID(String id) { this.dl_id = id; }
	
	public int getSize() { return this.dl_size; }
	
	public void setSize(int size) { this.dl_size = size; }
	
	/**
	 * Percentage of bytes written, e.g. 512 of 2048 gives 25.0; it depends on run having set the
	 * size from Content-Length.
	 */
	public float getProgress()	{ return ( ((float)getDownloaded() / (float)getSize()) * 100 ); }
	
	public String getChecksum() { return this.dl_checksum; }

	public void setChecksum(String checksum) { this.dl_checksum = checksum; }
	
	private String getDownloadTempFolder() { return this.dl_temp_folder; }
	
	private void setDownloadTempFolder(String v) {
		// Folder changes are accepted only while paused with nothing downloaded, so the folder
		// cannot change under a partly written file.
		if(this.getStatus() == app.constants.STATUS_PAUSED && this.getDownloaded() == 0) {
			this.dl_temp_folder = v;
		}
	}
	
	public String getDownloadFolder() { return this.dl_folder; }
	
	/**
	 * Same guard as the temp folder setter; in any other state the call is silently ignored.
	 */
	public void setDownloadFolder(String v) {
		if(this.getStatus() == app.constants.STATUS_PAUSED && this.getDownloaded() == 0) {
			this.dl_folder = v;
		}
	}
	
	public String getTrackDisplayTitle() { return this.dl_track_display_title; }
	
	public void setTrackDisplayTitle(String title) { this.dl_track_display_title = title; }
	
	public String getFilename() { return this.dl_filename; }
	
	public void setFilename(String filename) { this.dl_filename = filename; }
	
	public URL getURL() { return this.dl_url; }
	
	public void setURL(URL url) { this.dl_url = url; }

	public int getStatus() { return this.dl_status; }
	
	public void setStatus(int status) { this.dl_status = status; }
	
	/**
	 * Only a status other than the five checked becomes PAUSED; the run loop then sees the new
	 * status and stops after its current read, keeping the temp file and count for a Range resume.
	 */
	public void pause() {
		if(getStatus() != app.constants.STATUS_COMPLETED) {
			if(getStatus() != app.constants.STATUS_VERIFYING) {
				if(getStatus() != app.constants.STATUS_MOVING) {
					if(getStatus() != app.constants.STATUS_ERROR) {
						if(getStatus() != app.constants.STATUS_CANCELLED) {
							setStatus(app.constants.STATUS_PAUSED);
							stateChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Status is set to DOWNLOADING before the worker starts, because run's loop only continues
	 * while that status holds.
	 */
	public void resume() {
		if(getStatus() == app.constants.STATUS_PAUSED) {
			setStatus(app.constants.STATUS_DOWNLOADING);
			stateChanged();
			download();
		}
	}
	
	/**
	 * No guard: cancel overrides any status, and a running loop stops at its next check.
	 */
	public void cancel() {
		setStatus(app.constants.STATUS_CANCELLED);
		stateChanged();
	}
	
	public void completed() {
		setStatus(app.constants.STATUS_COMPLETED);
		stateChanged();
	}
	
	public void verifying() {
		setStatus(app.constants.STATUS_VERIFYING);
		stateChanged();
	}
	
	public void moving() {
		setStatus(app.constants.STATUS_MOVING);
		stateChanged();
	}
	
	/**
	 * Tells the server the download is complete, sending the member's email, password, download id
	 * and status as Base64 request headers; any failure, including a non-2xx reply, is only
	 * logged.
	 */
	public void clearFromServer() {
		try {
			Connection cnxn = new Connection(app);
			HttpURLConnection http = cnxn.getConnection(app.constants.DOWNLOADS_URL);
			http.setRequestProperty("X-EMAIL", Base64.encode(app.member.getEmail()));
			http.setRequestProperty("X-PASSWORD", Base64.encode(app.member.getPassword()));
			http.setRequestProperty("X-DOWNLOAD-ID", Base64.encode(getID()));
			http.setRequestProperty("X-DOWNLOAD-STATUS", Base64.encode("complete"));
			http.connect();
			if(http.getResponseCode() / 100 != 2)	
				throw new Exception("received " + http.getResponseCode() + " code for server, while attempting to clear completed download.");
		} catch(Exception e) {
			util.writeToFile("info.log", "Error in Download.clearFromServer(): " + e.getLocalizedMessage(), true);
		}
	}
	
	private void error() {
		error(null);
	}
	
	/**
	 * While a message dialog is already showing or the download list is still being fetched, it
	 * only logs and waits 300 ms, leaving the status unchanged; otherwise it pauses everything and
	 * asks the user.
	 */
	private void error(String msg) {
		if(msg != null) util.writeToFile("info.log", msg, true);
		if(app.message.already_visible || !app.downloadRetriever.completed) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				System.out.println("Interrupted Exception caught.");
			}
		} else {
			app.pauseAllDownloads();
			util.writeToFile("info.log", "Error downloading " + this.getFilename(), true);
			String[] options = { "Retry", "Skip & Continue", "Cancel All" };
			int ret_val = app.message.confirm(app, app.constants.PROMPT_DOWNLOAD_ERROR_BODY, app.constants.PROMPT_DOWNLOAD_ERROR_TITLE, null, options);
			if(ret_val == 0) { // retry
				// Size -1 and count 0 make the next run request the whole file and take the size
				// again from Content-Length.
				setSize(-1);
				setDownloaded(0);
				setStatus(app.constants.STATUS_PAUSED);
				app.refreshAllDownloads();
			} else if(ret_val == 1) { // continue
				// ERROR keeps this download out of pause, and because resume needs PAUSED, out of
				// the resume of the others too.
				setStatus(app.constants.STATUS_ERROR);
				stateChanged();
				app.resumeAllDownloads();
			} else if(ret_val == -1) { // cancel all (confirm gives -1 for it, as when the dialog is X'ed)
				app.cleanUpAndExit();
				error(msg);
			}
		}
	}
	
	public void run() {
		
		RandomAccessFile file	= null;
		InputStream stream		= null;
		
		try {
			
			// does this file already exist?
			File downloaded_file = new File(getDownloadFolder() + File.separator + getFilename());
			if(downloaded_file.exists()) {
				// A stored true skips the prompt; a missing preference parses as false.
				boolean ok_to_overwrite = Boolean.parseBoolean(prefs.get("overwrite", null));
				if(!ok_to_overwrite) {
					int overwrite = app.message.confirm(app, getFilename() + app.constants.PROMPT_OVERWRITE_BODY,
							app.constants.PROMPT_OVERWRITE_TITLE,
							app.constants.PROMPT_OVERWRITE_CHECKBOX);
					ok_to_overwrite = (overwrite == app.message.OPTION_YES);
					// Only a yes with the checkbox ticked saves true, so later existing files are
					// overwritten without asking.
					prefs.put("overwrite", "" + (ok_to_overwrite && app.message.CHECKBOX_IS_CHECKED));
				}				
				if(!ok_to_overwrite) {
					util.writeToFile("info.log", "Cancelled " + getFilename(), true);
					cancel();
					return;
				}
			}
			
			util.writeToFile("info.log", "Downloading " + getFilename(), true);
			// create temp folder if it doesn't exist
			File temp_folder = new File(getDownloadTempFolder());
			temp_folder.mkdirs();
			Connection cnxn = new Connection(app);
			HttpURLConnection http = cnxn.getConnection(this.getURL());
			// Asks only for the bytes not yet written, e.g. bytes=4096- after 4096 bytes.
			if(getDownloaded() > 0) http.setRequestProperty("Range", "bytes=" + getDownloaded() + "-");
			http.connect();
			// Integer division groups status codes: 206/100 is 2, 404/100 is 4.
			if(http.getResponseCode() / 100 != 2)							// if we didn't receive a 200, 206, etc. (any 2XX response)
				throw new Exception("received " + http.getResponseCode()	// we will throw this exception
						+ " code for server, when connecting to "			// on to the error() method...		
						+ getURL().toString());
			// After the clear, size is back to 0, so the check below takes the full length from
			// this response.
			if(http.getResponseCode() == 200 && getDownloaded() > 0)	// If the server responded with 200 instead of 206,
				clearDataRelatedToUnsupportedResumeAttempt();			// the specified download chunk is invalid and must be cleared.
			util.writeToFile("info.log", "server response: " + http.getResponseCode(), true);
			if(getSize() < 1) { // this is our 1st connection, store size of file for later
				int size_from_server = http.getContentLength();
				if(size_from_server < 1) {
					throw new Exception("content length " + size_from_server + " is not allowed");
				} else {
					setSize(http.getContentLength());
					stateChanged();
				}
			}
			String md5_from_server = http.getHeaderField("Content-MD5");
			if(md5_from_server != null && !md5_from_server.isEmpty()) {
				setChecksum(md5_from_server);
				stateChanged();
			}
			file   = new RandomAccessFile(getDownloadTempFolder() + File.separator + getFilename(), "rw");
			// Writing starts where the previous worker stopped, or at 0 for a fresh or cleared
			// download.
			file.seek(getDownloaded());
			stream = http.getInputStream();
			byte buffer[];
			// Pause or cancel changes the status and ends the loop, leaving the partial temp file
			// for a later Range resume. A newer worker ends it too.
			while(getStatus() == app.constants.STATUS_DOWNLOADING && worker == Thread.currentThread()) {
				// With 5000 bytes left a 1024-byte buffer is used; with 300 left, 300. At 0 left
				// the buffer is empty, read returns 0 and the loop breaks.
				if(getSize() - getDownloaded() > MAX_BUFFER_SIZE) {
					buffer = new byte[MAX_BUFFER_SIZE];
				} else {
					buffer = new byte[getSize() - getDownloaded()];
				}
				int read = stream.read(buffer);
				if(read > 0) {
					file.write(buffer, 0, read);
					setDownloaded(getDownloaded() + read);
					stateChanged();
				} else {
					break;
				}
			}
			// Verification only runs when the loop ended with the status still downloading, not
			// after pause or cancel, and only in the current worker.
			if(getStatus() == app.constants.STATUS_DOWNLOADING && worker == Thread.currentThread()) {
				
				// Closed here so the MD5 and the move see the complete file; the finally block
				// closes them again and ignores any error.
				file.close();
				stream.close();
				
				boolean verified = true;
				verifying();
				String actual_checksum = util.convertToMD5(getDownloadTempFolder() + File.separator + getFilename());
				// The expected value is the Content-MD5 header exactly as received, compared as a
				// string with the result of convertToMD5.
				verified = getChecksum().equals(actual_checksum);
				if(verified) {
					util.writeToFile("info.log", "Checksum verified for " + getFilename() + ": " + getChecksum() + " = " + actual_checksum, true);
					moving();
					if(util.move(getFilename(), getDownloadTempFolder(), getDownloadFolder())) {
						util.writeToFile("info.log", "Completed " + getFilename(), true);
						completed();
						// Reached only after the move has succeeded; a failure inside is logged
						// there and does not undo COMPLETED.
						clearFromServer();
					} else {
						throw new Exception("Unable to move file: " + getDownloadTempFolder() + File.separator + getFilename() + " => " + getDownloadFolder());
					}
				} else {
					throw new Exception("Checksum failed for " + getDownloadTempFolder() + File.separator + getFilename() + "(expected: " + getChecksum() + "; actual:" + actual_checksum + ")");
				}
			}
		} catch(Exception e) {
			// Pause and cancel do not reach here; only exceptions do, including the response,
			// checksum and move errors thrown above.
			error("Error in Download.run(): " + e.getLocalizedMessage());
		} finally {
			if(file != null) {
				try { file.close(); } catch(Exception e) { }
			}
			if(stream != null) {
				try { stream.close(); } catch(Exception e) { }
			}
		}
	}
	
	public void stateChanged() {
		// Observable.notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers();
	}
}
