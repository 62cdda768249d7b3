/*
 * Fetches the downloads XML from the server on a background thread and turns it into table rows or
 * row updates. A daemon timer warns the user if the server has not answered within the timeout,
 * and exits unless they choose to keep waiting. The document's command elements run first: they
 * can log in and fetch again, show an alert, open a page, exit, or allow the download elements to
 * be processed. In normal mode each download element is added through the app; in refresh mode
 * only paused rows with a matching ID are re-initialised, and downloading then resumes. Any
 * exception shows an error, is logged and exits the program.
 */
package com.miritix.DownloadManager;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads downloads XML, dynamically adding download rows to the JTable model.
 *
 */
public class DownloadRetriever implements Runnable{
    /**
     * Owning application; it supplies the message boxes, utilities, constants and table model used
     * throughout run().
     */
    private DownloadManager app;
    /**
     * Set once downloads have been processed or after an error; while it is false, run() will
     * fetch again and a pending timeout task may still prompt.
     */
    public boolean completed = false;
    /**
     * When true, existing paused rows are refreshed instead of new rows being added.
     */
    public boolean refresh_mode = false;
    /**
     * A daemon timer, so a pending timeout task does not on its own keep the JVM running.
     */
    public Timer timeoutTimer = new Timer(true);
    /**
     * Kept so the timeout can be cancelled once the server answers; each call of run() schedules a
     * new task on the same timer.
     */
    public TimerTask  timeoutTimerTask;

    public DownloadRetriever(DownloadManager app, boolean refresh_mode){
        this.app = app;
        this.refresh_mode = refresh_mode;
    }

    /**
     * Leaves refresh_mode at false, so this is an initial retrieval.
     */
    public DownloadRetriever(DownloadManager app){
        this.app = app;
    }

    public void run() {
        try{
            // Skips all work once an earlier run has finished, so a repeated call does nothing.
            if (!this.completed){

                // Handle server timeouts.
                this.timeoutTimer.schedule((
                this.timeoutTimerTask = new TimerTask() {
                        // Runs on the timer thread after TIMEOUT milliseconds unless it is
                        // cancelled first.
                        public void run() {
                          if (!completed){
                              int user_response = app.message.confirm(app,
                                                                     app.constants.PROMPT_SERVER_UNRESPONSIVE_BODY,
                                                                     app.constants.PROMPT_SERVER_UNRESPONSIVE_TITLE);
                              // Only Yes keeps waiting; No or closing the dialog (-1) exits.
                              if (user_response != app.message.OPTION_YES){
                                  app.cleanUpAndExit();
                              }
                          }
                        }
                }), app.constants.TIMEOUT);

                // Get the XML from the server.
                app.setInfoLabel("Obtaining available downloads...");
                app.util.writeToFile("info.log", "DownloadRetriever.run(): Obtaining available downloads...", true);
                // Blocks until the fetch returns; the timeout task above covers this wait.
                Document doc = app.util.getXMLDocument(app.constants.DOWNLOADS_URL, app);

                // Server responded, cancel timeout warning.
                this.timeoutTimerTask.cancel();

                // Process the XML.
                if (doc == null){
                    throw new Exception("app.util.getXMLDocument(\"" + app.constants.DOWNLOADS_URL + "\", app) " +
                            "was unable to retrieve the XML from the server.");
                }else{
                    boolean ok_to_continue = false;

                    // Process commands in the XML.
                    NodeList command_list = doc.getElementsByTagName("command");
                    for(int n = 0; n < command_list.getLength(); n++){
                        Node node = command_list.item(n);

                        // Execute commands.
                        String command = node.getChildNodes().item(0).getNodeValue();
                        if (command != null){
                            // Commands match by prefix, since indexOf(...) == 0 means the text
                            // starts with the keyword.
                            if (command.indexOf("login") == 0){ // Execute a login command.
                                app.logIn();
                                // Re-entrant fetch after logging in; when it returns, this loop
                                // carries on with the remaining commands of the first document.
                                this.run(); // Retrieve downloads again.
                            }else if (command.indexOf("alert") == 0){ // Display an alert.
                                // For "alert:::Hello", split gives ["alert", "Hello"] and "Hello"
                                // is shown.
                                app.message.alert(app, command.split(":::")[1]);
                            }else if (command.indexOf("page") == 0){
                                app.openPage(command.split(":::")[1]);
                            }else if (command.indexOf("exit") == 0){
                                app.cleanUpAndExit();
                            }else if (command.indexOf("continue") == 0){
                                // Without a continue command the download elements are ignored and
                                // completed stays false.
                                ok_to_continue = true;
                            }
                        }
                    }

                    // Process the download items once a continue command has been received.
                    NodeList download_list = doc.getElementsByTagName("download");
                    if (ok_to_continue){
                        if(download_list == null){
                            throw new Exception("No xml was returned.");
                        }
                        for(int n = 0; n < download_list.getLength(); n++){
                            Node node = download_list.item(n);

                            // Only element nodes are download items.
                            if (node.getNodeType() == Node.ELEMENT_NODE){

                                // In refresh mode, replace the currently unstarted downloads with the latest data (new song link info, etc).
                                if (refresh_mode){
                                    Download dl = app.downloadTableModel.getDownloadByID(
                                                app.util.getElementValue((Element)node, "dl_id"));
                                    // Rows with unknown IDs, or rows that are not paused, are left
                                    // unchanged; refresh never adds rows.
                                    if(dl != null && dl.getStatus() == app.constants.STATUS_PAUSED){
                                        dl.init((Element)node);
                                    }
                                }else{ // Initial retrieval of downloads - some will be started right away.
                                    app.addDownload((Element)node);
                                }
                            }
                        }
                        // An empty list hides the start/pause button and tells the user; completed
                        // is left false in this case.
                        if(download_list.getLength() == 0) { // There are no downloads.
                            app.getStartPauseDownloadButton().setEnabled(false);
                            app.getStartPauseDownloadButton().setVisible(false);
                            app.setInfoLabel("");
                            app.message.alert(app, app.constants.PROMPT_NO_DOWNLOADS_BODY,
                                                   app.constants.PROMPT_NO_DOWNLOADS_TITLE);
                        }else{
                            app.getStartPauseDownloadButton().setEnabled(true);
                            app.getStartPauseDownloadButton().setVisible(true);
                            app.clearInfoLabel();
                            if (refresh_mode){
                                // Restarts downloading with the refreshed data; initial retrieval
                                // does not resume here.
                                app.resumeAllDownloads();
                            }
                            completed = true;
                        }
                    }
                }
            }
        }catch(Exception e){
            // Every failure ends here, including a null document: the user sees the message, it is
            // logged, completed is set so the timeout task will not prompt, and the program exits.
            app.message.alert(this.app, "An unexpected error was encountered:\n" + e.getMessage(), "Error");
            app.util.writeToFile("info.log", "Error in DownloadRetriever.run(): " + e.getMessage(), true);
            completed = true;
            app.cleanUpAndExit();
        }
    }
}
