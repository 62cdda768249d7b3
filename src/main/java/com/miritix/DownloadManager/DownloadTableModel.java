package com.miritix.DownloadManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

/**
 * This class handles the Swing JTable model that holds the download rows.
 * 
 */
class DownloadTableModel extends AbstractTableModel implements Observer{

    public Constants constants;
    public Util util;
    public DownloadManager app;

    public DownloadTableModel(DownloadManager app){
        this.app = app;
        this.constants = new Constants();
        this.util = new Util();
    }

    // Pause status for all download rows in the table.
    private boolean paused = true;

    // Set once downloading has been started.
    public boolean downloading_has_commenced = false;

    /**
    * This is called to notify the TableModel that a Download has changed.
    *
    * @param o The Download instance that changed.
    * @param download_notification Unused.
    */
    public void update(Observable o , Object download_notification){
		int row_index = downloadArrayList.indexOf(o);
		fireTableRowsUpdated(row_index, row_index);
        this.app.scrollToDownloadTableRow(row_index);

        // All downloads have finished.
        if(this.getUnfinishedDownloadCount() == 0){
            this.app.downloadsCompleted();
        }else{
        
            // Start another active download if paused is set to false.
            this.resumeAllDownloads();
        }
    }

    // Backend ArrayList for holding the Download items that models the rows of the JTable.
    private ArrayList downloadArrayList = new ArrayList();

    /**
    * Adds a Download instance to the ArrayList that provides the individual download rows and sets its Observer to this TableModel.
    *
    * @param download A reference to the Download instance of a particular row.
    *
    */
    public void addDownload(Download download){
        try{
            download.addObserver(this);
            downloadArrayList.add(download);
            this.fireTableRowsInserted(this.getRowCount() - 1, this.getRowCount() - 1);
        }catch(Exception e){
            this.util.writeToFile("info.log",
                "Error in DownloadTableModel.addDownload(): " + e.getMessage(), true);
        }
    }

    /**
    * Replaces a portion of a Download item with fresh Data (e.g. track URL and downloading status).
    *
    * This is useful for a page refresh in which data on certain unfinished download rows will become stale.
    *
    * @param existing_download A reference to the existing Download instance of a particular row.
    * @param element The XML element holding the download's data.
    *
    */
    public void replaceDownload(Download existing_download, Element element){
        try{
            for(int n = 0; n < this.downloadArrayList.size(); n++){
                Download dl = (Download)downloadArrayList.get(n);
                if(dl == existing_download){
                    existing_download.init(element);
                    break;
                }
            }
        }catch(Exception e){
            this.util.writeToFile("info.log",
                "Error in DownloadTableModel.replaceDownload(): " + e.getMessage(), true);
        }
    }

    /**
    * Pauses All downloads that are currently active.
    *
    *
    */
    public void pauseAllDownloads(){
        if (this.getUnfinishedDownloadCount() == 0){
            return;
        }
        this.paused = true;
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            ((Download)this.downloadArrayList.get(n)).pause();
        }
        
        // Show the user it's fine to add completed downloads to the player
        // even though the download process hasn't finished. (Windows only)
        String add_to_iTunes_msg = "<br>" + constants.MSG_ADD_TO_YOUR_PLAYER_BEFORE_DOWNLOADING_HAS_FINISHED;
        this.app.setInfoLabel("<html>Paused..." +
                (System.getProperty("os.name").indexOf("Windows") != -1 ? add_to_iTunes_msg : "") + "</html>");
    }

    /**
    * Resumes all active downloads if necessary to reach or not exceed the max simultaneous downloads count.
    *
    * @param pause A boolean value indicating whether or not Download instances should stay paused.
    *
    */
    public void resumeAllDownloads(boolean pause){
        this.paused = pause;
        this.downloading_has_commenced = true;
        this.resumeAllDownloads();
    }

    public void resumeAllDownloads(){
        if (this.getUnfinishedDownloadCount() == 0){
            return;
        }

        // Start the next download if there's still more open slots for simultaneous downloads.
        if(!this.paused && this.getActiveDownloadCount() < constants.DOWNLOADS_SIMULTANEOUS_MAX){
            int n = 0;
            while (n < this.downloadArrayList.size() && this.getActiveDownloadCount() < constants.DOWNLOADS_SIMULTANEOUS_MAX){
                ((Download)this.downloadArrayList.get(n)).resume();
                n++;
            }
        }
        if (this.getActiveDownloadCount() > 0){
            // Show the user it's fine to add completed downloads to the player
            // even though the download process hasn't finished. (Windows only)
            String add_to_iTunes_msg = "<br>" + constants.MSG_ADD_TO_YOUR_PLAYER_BEFORE_DOWNLOADING_HAS_FINISHED;
            this.app.setInfoLabel("<html>Downloading..." +
                    (System.getProperty("os.name").indexOf("Windows") != -1 ? add_to_iTunes_msg : "") + "</html>");
        }
    }

    /**
    * Returns an ArrayList of completed Download instances.
    *
    */
    public ArrayList getCompletedDownloads(){
        this.pauseAllDownloads();
        ArrayList files = new ArrayList();
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            Download file = (Download)this.downloadArrayList.get(n);
            if (file.getStatus() == constants.STATUS_COMPLETED){
                files.add(file);
            }
        }
        return files;
    }

    /**
    * Sets the folder for each Download to be stored.
    *
    */
    public void updateDownloadsFolder(String downloads_folder){
        this.pauseAllDownloads();
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            ((Download)this.downloadArrayList.get(n)).setDownloadFolder(downloads_folder);
        }
    }

    /**
    * Returns a specific Download instance corresponding to a particular row.
    *
    */
    public Download getDownload(int row){
        return (Download)this.downloadArrayList.get(row);
    }

    /**
    * Returns a specific Download instance corresponding to a particular download ID, or null if there is none.
    *
    */
    public Download getDownloadByID(String download_id){
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            Download dl = (Download)downloadArrayList.get(n);
            if(dl.getID().equals(download_id)){
                return dl;
            }
        }
	return null; 
    }

    /**
    * Removes a download row from the ArrayList and JTable.
    *
    * Use this if you want to get rid of a Download instance, like when it has completed
    * or when it is a duplicate of an existing download.
    *
    */
    public void clearDownload(int row){
        this.downloadArrayList.remove(row);
        this.fireTableRowsDeleted(row, row);
    }

    /**
    * Gets the number of rows in the model.
    *
    * This value is used by the JTable to determine how many rows it should display.  This method should be quick, as it is called frequently during rendering.
    */
    public int getRowCount(){
        return this.downloadArrayList.size();
    }

    /**
    * Gets the number of columns in the model.
    *
    * This value is used by the JTable to determine how many columns it should create and display by default.
    *
    */
    public int getColumnCount(){
        return column_names.length;
    }

    /**
    * Gets the name of the column at columnIndex.
    *
    * This is used to initialize the table's column header name.  Note: this name does not need to be unique; two columns in a table can have the same name.
    *
    */
    public String getColumnName(int col){
        return column_names[col];
    }

    /**
    * Returns the most specific superclass for all the cell values in the column.
    *
    * This is used by the JTable to set up a default renderer and editor for the column.
    *
    */
    public Class getColumnClass(int col){
        return column_classes[col];
    }

    /**
    * Adds up all the Download items that are currently active.
    *
    * @return int
    */
    public int getActiveDownloadCount(){
        int count = 0;
        int status = -1;
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            status = ((Download)downloadArrayList.get(n)).getStatus();
            if(status == constants.STATUS_DOWNLOADING || status == constants.STATUS_VERIFYING || status == constants.STATUS_MOVING){
                count++;
            }
        }
        return count;
    }

    /**
    * Adds up all the Download items with a status of not yet finished or currently ready.
    *
    * @return int
    */
    public int getUnfinishedDownloadCount(){
        int count = 0;
        int status = -1;
        for(int n = 0; n < this.downloadArrayList.size(); n++){
            status = ((Download)downloadArrayList.get(n)).getStatus();
            if(status == constants.STATUS_PAUSED || status == constants.STATUS_DOWNLOADING || status == constants.STATUS_VERIFYING || status == constants.STATUS_MOVING){
                count++;
            }
        }
        return count;
    }

    /**
    * Returns the value for the cell at columnIndex and rowIndex.
    *
    * @param row the row whose value is to be queried
    * @param col the column whose value is to be queried
    *
    */
    public Object getValueAt(int row, int col){
        Download download = ((Download)downloadArrayList.get(row));
        switch(col){
            // Track title with filename on second line.
            case 0:
                return download.getTrackDisplayTitle() + "<br/><b>" + download.getFilename() + "</b>";

            // File size in KB, MB or GB.
            case 1:
                float size = download.getSize();
                String size_str = "";
                size = size / 1024;
                if (size < 1024){
                    size_str = util.roundToDecimalPlaces(size, 0) + " KB";
                }else{
                    size = size / 1024;
                    if(size < 1024){
                        size_str = util.roundToDecimalPlaces(size, 1) + " MB";
                    }else{
                        size_str = util.roundToDecimalPlaces(size / 1024, 1) + " GB";
                    }
				}
                if (size > 0){
                    return size_str;
                }else{
                    return "";
                }

            // JProgressBar percent complete.
            case 2:
                return download.getProgress();

            // Status.
            case 3:
                return Constants.STATUSES[download.getStatus()];
        }
        return "";
    }

    // Download table column headers.
    public final String[] column_names = new String[] { "Title", "Size", "Total", "Status" };

    // Download table column types.
    public final Class[] column_classes = new Class[] { JLabel.class, String.class, JProgressBar.class, String.class };

    // Download table column widths.
    public final int[] column_widths = new int[] { 600, 70, 115, 100 };
}
