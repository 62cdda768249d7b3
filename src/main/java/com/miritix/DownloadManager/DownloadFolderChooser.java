/*
 * Lets the user pick a new downloads folder in a Swing directory chooser while all downloads are
 * paused. It records whether any download was active beforehand and resumes everything afterwards
 * only in that case. An approved folder is created, saved in preferences, and pushed to the shared
 * constant and the table model; a cancelled dialog changes nothing.
 */
package com.miritix.DownloadManager;

import java.io.File;

import javax.swing.JFileChooser;

public class DownloadFolderChooser implements Runnable {

	private DownloadManager app				   = null;
	private boolean had_download_in_progress   = false;
	
	public DownloadFolderChooser(DownloadManager app) {
		this.app = app;
	}
	
	public void run() {
		
		try {
			
			// Taken before pausing, since afterwards no download would count as active.
			had_download_in_progress = app.downloadTableModel.getActiveDownloadCount() != 0;
			app.pauseAllDownloads();
			app.setInfoLabel(app.constants.BUTTON_CHOOSE_DOWNLOADS_FOLDER);
        	JFileChooser chooser = new JFileChooser();
        	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        	chooser.setDialogTitle(app.constants.CHOOSE_PROMPT_TITLE);
        	chooser.setApproveButtonToolTipText(app.constants.CHOOSE_PROMPT_BUTTON_TOOLTIP_TEXT);
        	chooser.setApproveButtonText(app.constants.CHOOSE_PROMPT_BUTTON_TEXT);
        	chooser.setSelectedFile(new File(app.constants.DOWNLOADS_FOLDER));
        	int user_response = chooser.showOpenDialog(app);
        	if(user_response == JFileChooser.APPROVE_OPTION) {
        		chooser.getSelectedFile().mkdirs();
        		app.prefs.put("DOWNLOADS_FOLDER", chooser.getSelectedFile().getPath());
		        app.constants.DOWNLOADS_FOLDER = chooser.getSelectedFile().getPath();
		        app.downloadTableModel.updateDownloadsFolder(app.constants.DOWNLOADS_FOLDER);
        	}
        	app.clearInfoLabel();
        	app.setInfoLabel("Ready");
			if(had_download_in_progress) app.resumeAllDownloads();
        	
		} catch(Exception e) {
			// Errors only show in the info label.
			app.setInfoLabel(e.getMessage());
		}
	}
}
