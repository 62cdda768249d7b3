/*
 * Runs the main window of a download client. main sets the system look and feel and progress-bar
 * colours, then builds the frame on the event thread. The constructor creates the shared helpers,
 * builds the table and menus through initComponents, shows the login view, and then starts a
 * DownloadRetriever on its own thread. XML elements describing downloads enter through
 * addDownload, which updates a matching row or appends a new one in the DownloadTableModel. The
 * window's close button, the Exit item and a key pressed on that item all go through
 * cleanUpAndExit, which asks before quitting with unfinished downloads and deletes the temp
 * folder.
 */
package com.miritix.DownloadManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;

/**
 * Main frame; its public fields are the shared state that helper objects reach through the frame,
 * since several of them are built with this frame as an argument.
 */
public class DownloadManager extends javax.swing.JFrame {
    
    // Declare class-level objects
    public Member member;
    public Constants constants;
    public Util util;
    public Preferences prefs;
    /**
     * Stays null until a player button is used; addCompletedDownloadsToPlayer then creates a fresh
     * instance on each accepted run.
     */
    public NativePlayer native_player;
    public MessageBox message;

    /**
     * Created inside initComponents, so any code that runs before that call cannot use it.
     */
    public DownloadTableModel downloadTableModel;
    /**
     * Holds the most recently started retriever thread; refreshAllDownloads replaces it with a new
     * one.
     */
    public Thread downloadRetrieverThread = null;
    public Thread downloadFolderThread = null;
    /**
     * Set only by the constructor, so it keeps pointing at the first retriever even after
     * refreshAllDownloads starts another.
     */
    DownloadRetriever downloadRetriever = null;
    /**
     * Set on mouse release in the table to the download in the row that was selected at that
     * moment.
     */
    public Download userHighlightedDownload;

    /**
     * Stays null when the platform has no Desktop support; the constructor then disables the
     * online help item.
     */
    public Desktop desktop = null;  // used to handle opening folders and webpages in desktop environments
    
//----------------------------------------------------------------------------------------------------------------------------------

    public static void main(String args[]) {
        // The look and feel and UIManager keys must be set before any Swing component exists,
        // which is why this runs before the frame is queued.
        try {
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // UIManager defaults only affect progress bars created afterwards, including the
            // table's progress renderer.
            UIManager.put("ProgressBar.foreground", new Color(0, 160, 0));
        	UIManager.put("ProgressBar.selectionBackground", Color.BLACK);		    
            UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        }  catch (Exception e) {
            // On failure the error is logged and the app still starts with the default look.
            new Util().writeToFile("info.log", "Error in DownloadManager.main(): " + e.getMessage(), true);
        } 
		// The frame is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new DownloadManager();
			}
		});
	}
    
//----------------------------------------------------------------------------------------------------------------------------------

    public DownloadManager() {
        // constants comes first because initComponents and the calls below read labels, sizes and
        // colours from it.
        constants = new Constants();
        member = new Member(this);
        util = new Util();
        prefs = new Preferences();
        message = new MessageBox();
        
        // Drops any stored value under "overwrite" on each launch, so a choice saved in an earlier
        // session does not carry into this one.
        prefs.remove("overwrite");
        
        util.writeToFile("info.log", "DownloadManager.DownloadManager(): Starting application" 
                       + " (version: " + constants.APP_VERSION + ")...", true);
        if (Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();
        }
        // initComponents creates the table model and every widget, so the column loop and the
        // button calls below depend on it running first.
        initComponents();
        // the help item needs a desktop to open the page
        if (desktop == null) {
            contactItem.setEnabled(false);
        }
        // Columns are visited in model order, and each gets the width at the matching index of
        // column_widths, so that array needs at least one entry per column.
        Enumeration en = downloadTable.getColumnModel().getColumns();
        int col_int = -1;
        while (en.hasMoreElements()) {
            col_int++;
            TableColumn col= (TableColumn) en.nextElement();
            col.setPreferredWidth(downloadTableModel.column_widths[col_int]);
        }
        // This replaces the EXIT_ON_CLOSE set inside initComponents. The close button therefore no
        // longer quits by itself, and the windowClosing listener's call to cleanUpAndExit decides
        // whether to exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(constants.APP_TITLE);
        try {
            Image app_icon = Toolkit.getDefaultToolkit().getImage(constants.APP_TITLE_ICON);
            setIconImage(app_icon);
        } catch (Exception e) {
        	// If loading the icon throws, the error text replaces the title set just above.
        	setTitle(e.getLocalizedMessage());
        }
        this.getContentPane().setBackground(constants.APP_BACKGROUND);
        // The size is set before center() because center reads the component's current width and
        // height.
        setBounds(constants.APP_X, constants.APP_Y, constants.APP_WIDTH, constants.APP_HEIGHT);
        setMinimumSize(new Dimension(constants.APP_WIDTH, constants.APP_HEIGHT));
        center();
        // The button starts disabled, and its click handler ignores clicks while it is disabled;
        // getStartPauseDownloadButton exposes it to other classes.
        startPauseDownloadButton.setEnabled(false);
        // The player buttons stay hidden until downloadsCompleted reveals them, and it does so
        // only on Windows.
        iTunesAddButton.setVisible(false);
        WMPAddButton.setVisible(false);
        // The frame is shown before logIn, so the login view opens over a visible window.
        setVisible(true);
        logIn();
        // The retriever starts only after logIn returns, and the assignment also keeps the
        // retriever in downloadRetriever.
        downloadRetrieverThread = new Thread(downloadRetriever = new DownloadRetriever(this));
        downloadRetrieverThread.start();
    }
    
//----------------------------------------------------------------------------------------------------------------------------------
    
    public void logIn() {
        // No reference to the login view is kept; it is built with this frame as its argument.
        new LoginView(this);
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void chooseDownloadDirectory() {
        // Once downloading_has_commenced is set, the folder is locked for the rest of the session.
        if (downloadTableModel.downloading_has_commenced) {
            message.alert(this, "Unable to change the download folder after downloading has begun." + "\n\n"
                                      + "You may change it next time.", 
                                         "Unable to change the download folder.");
        } else {
            // The chooser runs on its own thread, and downloadFolderThread keeps a reference to
            // it.
            downloadFolderThread = new Thread(new DownloadFolderChooser(this));
            downloadFolderThread.start();
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------------------
    
    public void addDownload(Element element) {
        try {
            // Rows are matched by the element's dl_id text. If the same dl_id arrives twice, the
            // second element replaces the first row's data instead of adding a duplicate row.
            Download dl = downloadTableModel.getDownloadByID( util.getElementValue(element, "dl_id") );
            if (dl != null) {
                downloadTableModel.replaceDownload(dl, element);
            } else {
                downloadTableModel.addDownload(new Download(this, element));
            }
        } catch (Exception e) {
            // Any failure in lookup or construction is only logged, and that element is dropped.
            util.writeToFile("info.log", "Error in DownloadManager.addDownload(): " + e.getMessage(), true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void pauseAllDownloads() {
        try {
            // Errors are logged, not rethrown, so the click handler still changes the button label
            // even if pausing fails.
            downloadTableModel.pauseAllDownloads();
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.pauseAllDownloads(): " + e.getMessage(), true);
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void resumeAllDownloads() {
        try {
            downloadTableModel.resumeAllDownloads(false);
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.resumeAllDownloads(): " + e.getMessage(), true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void refreshAllDownloads() {
        // Downloads are paused before the new retriever starts; the true flag goes to
        // DownloadRetriever and is not read in this class.
        pauseAllDownloads();
        downloadRetrieverThread = new Thread(new DownloadRetriever(this, true));
        downloadRetrieverThread.start();
    }

//----------------------------------------------------------------------------------------------------------------------------------
    
    private void addCompletedDownloadsToPlayer(String player) {
        try {
            // There are three outcomes: refuse while any download is unfinished, refuse if this
            // player was already filled this session, otherwise add the completed files.
            if (downloadTableModel.getUnfinishedDownloadCount() > 0) {
                message.alert(this, constants.ERROR_DOWNLOADING_NOT_FINISHED, "Oops");
            } else if (isAddedToPlayerLibrary(player)) {
                message.alert(this, constants.ERROR_ALREADY_ADDED_TO_LIBRARY, "Oops");
            } else {
                ArrayList completed_downloads = downloadTableModel.getCompletedDownloads();
                // grab current date for nicer display in player 
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1. March is stored as 2 and shows as 3,
                // and with no zero padding the fifth of March gives "-3-5".
                String playlist_name = constants.PLAYLIST_NAME 
                                          + " (" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + ")";
                native_player = new NativePlayer(player);
                native_player.addFiles(playlist_name, completed_downloads);
                // The player is marked as done before the counts are checked, so even a run where
                // every file was skipped cannot be repeated for the same player.
                setAddedToPlayerLibrary(player);
                // Messages are chosen from the counts. For example, with 10 completed files, 0
                // ignored gives "Added …", 10 ignored gives the incompatible message, and 3
                // ignored reports added_files and 3 skipped. An empty completed list with 0
                // ignored takes the first branch.
                if (native_player.ignored_files == 0) {
                    message.alert(this, "Added " + native_player.added_files + " files to the player.", "Completed");
                } else if (native_player.ignored_files == completed_downloads.size()) {
                    message.alert(this, "Sorry. These files are incompatible with this player.", "Sorry");
                } else if (native_player.ignored_files > 0) {
                    message.alert(this, "Added " + native_player.added_files + " compatible files to the player.\nSkipped "
                                           + native_player.ignored_files + " incompatible files.", "Completed");
                }
            }
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.addCompletedDownloadsToPlayer(): " + e.getMessage(), true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void openFolder(File path) {
        // Delegates to the String overload with the file's path.
        openFolder(path.getPath());
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void openFolder(String path) {
        try {
            File folder = new File(path);
            // mkdirs creates the folder if it is missing, so there is always something for the
            // opener to show.
            folder.mkdirs();
            // Windows is detected by the os.name substring, and Explorer is launched with the path
            // as a separate argument. On other systems without Desktop support nothing opens and
            // nothing is logged.
            if (System.getProperty("os.name").indexOf("Windows") != -1) {
                // runtime exec method for Windows
                Runtime.getRuntime().exec(new String[] { "explorer.exe", path });                        
            } else if (Desktop.isDesktopSupported()) {
                // desktop solution for other operating systems
                desktop.open(folder);
            }
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.openFolder(): " + e.getMessage(), true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------
    
    public void openPage(URL page) {
        // Delegates to the String overload through the URL's text.
        openPage(page.toString());
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void openPage(String page) {
        try {
            // A string that is not a valid URI throws URISyntaxException, which is caught and
            // logged below.
            if (Desktop.isDesktopSupported()) {
                desktop.browse(new URI(page));
            } else {
                util.writeToFile("info.log", "DownloadManager.openPage(): Desktop is not supported.", true);
            }
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.openPage(): " + e.getMessage(), true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void center() {
        // Centers the main frame using its current size.
        center(this);
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void center(Component component) {
        // Centers on the graphics environment's center point. For example, with center (960,540)
        // and an 800x600 component, the origin becomes (560,240).
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int w = component.getWidth();
        int h = component.getHeight();
        int x = center.x - w / 2;    
        int y = center.y - h / 2;
        component.setBounds(x, y, w, h);
        component.validate();
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void setInfoLabel(String val) {
        infoLabel.setText(val);
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public String getInfoLabel() {
            return infoLabel.getText();
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void clearInfoLabel() {
        // A single space is used rather than empty text so the label keeps its line height in the
        // layout.
        infoLabel.setText(" ");
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public boolean isAddedToPlayerLibrary(String player) {
        // Only the presence of a key matters; the stored value is never read.
        return (added_to_player_library.get(player) != null);
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void setAddedToPlayerLibrary(String player) {
        // The empty string is just a marker value, since Hashtable rejects null values.
        added_to_player_library.put(player, "");
    }

//----------------------------------------------------------------------------------------------------------------------------------

    private Hashtable added_to_player_library = new Hashtable();
    private JButton WMPAddButton;
    private JMenuItem aboutItem;
    private JMenuItem changeDownloadFolderItem;
    private JMenuItem clearSettingsItem;
    private JMenuItem closeItem;
    private JMenuItem contactItem;
    private JButton downloadFolderButton;
    private JTable downloadTable;
    private JPanel downloadsPanel;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JButton iTunesAddButton;
    private JLabel infoLabel;
    private JMenuBar menuBar;
    private JScrollPane scrollPanel;
    private JButton startPauseDownloadButton;

//----------------------------------------------------------------------------------------------------------------------------------

    public void downloadsCompleted() {
        // The label is set before the button is hidden, so the completed text is in place if other
        // code shows the button again.
        startPauseDownloadButton.setText(constants.BUTTON_DOWNLOAD_COMPLETE);
        startPauseDownloadButton.setVisible(false);
        // Only on Windows does this show the longer guidance and reveal the two player buttons;
        // elsewhere just the completion message appears.
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            // HTML lets the JLabel render line breaks between the messages.
            setInfoLabel("<html>" 
                    + constants.MSG_DOWNLOADING_COMPLETE
                    + "<br><br>" + constants.MSG_ADD_TO_YOUR_PLAYER_AFTER_DOWNLOADING_HAS_FINISHED
                    + "<br><br>" + constants.MSG_ABOUT_DOWNLOADS_ON_YOUR_COMPUTER
                    + "<br><br>"
                    + "</html>");
            iTunesAddButton.setVisible(true);
            WMPAddButton.setVisible(true);
        } else {
            setInfoLabel("<html>" + constants.MSG_DOWNLOADING_COMPLETE + "</html>");
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public JButton getStartPauseDownloadButton() {
        return startPauseDownloadButton;
    }
    
//----------------------------------------------------------------------------------------------------------------------------------

    public void deleteFolder(File folder) {
        // Deletes depth-first: each child, and each child's own children, is removed before its
        // parent, because File.delete fails on a directory that is not empty.
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for (int f = 0; f < children.length; f++) {
                deleteFolder(new File(folder, children[f]));
            }
        }
        // the folder is empty now (or is a plain file), so delete it
        folder.delete();
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public JTable getDownloadTable() {
        return downloadTable;
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void scrollToDownloadTableRow(int row_index) {
        // Enables cell selection, then calls changeSelection with toggle and extend false, which
        // selects only the cell in column 0; with JTable's default autoscrolls on, this also
        // scrolls that row into view.
        getDownloadTable().setCellSelectionEnabled(true);
        getDownloadTable().changeSelection(row_index, 0, false, false);
        getDownloadTable().requestFocus();
    }

//----------------------------------------------------------------------------------------------------------------------------------

    public void cleanUpAndExit() {
        // Declared outside the try so the finally block can see it. If deleting throws after
        // consent, the catch logs the error and the finally still exits.
        boolean ok_to_close = false;
        try {
            int user_response;
            // With no unfinished downloads the app closes without asking; otherwise it closes only
            // if the user answers yes.
            if (downloadTableModel.getUnfinishedDownloadCount() == 0) {
                ok_to_close = true;
            } else {
                user_response = message.confirm(this, constants.PROMPT_EXIT_BODY, constants.PROMPT_EXIT_TITLE);
                if (user_response == message.OPTION_YES) {
                    ok_to_close = true;
                }
            }
            if (ok_to_close) {
                util.writeToFile("info.log", "Deleting temp folder: " + constants.DOWNLOADS_TEMP_FOLDER, true);
                deleteFolder(new File(constants.DOWNLOADS_TEMP_FOLDER));
            }
        } catch (Exception e) {
            util.writeToFile("info.log", "Error in DownloadManager.cleanUpAndExit(): " + e.getMessage(), true);
        } finally {
            if (ok_to_close) {
                try {
                    util.writeToFile("info.log", "Exiting application...", true);
                } catch (Exception e) {}
                System.exit(0);
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        downloadsPanel = new JPanel();
        scrollPanel = new JScrollPane();
        // The model is built before the table and is given this frame, whose constants field is
        // already set by then.
        downloadTableModel = new DownloadTableModel(this);
        downloadTable = new JTable();
        iTunesAddButton = new JButton();
        WMPAddButton = new JButton();
        infoLabel = new JLabel();
        startPauseDownloadButton = new JButton();
        downloadFolderButton = new JButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        changeDownloadFolderItem = new JMenuItem();
        clearSettingsItem = new JMenuItem();
        closeItem = new JMenuItem();
        helpMenu = new JMenu();
        contactItem = new JMenuItem();
        aboutItem = new JMenuItem();

        // This setting is overridden later in the constructor; closing is handled by the window
        // listener below.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        downloadsPanel.setBorder(BorderFactory.createTitledBorder(constants.APP_DOWNLOADS_LABEL));
        downloadsPanel.setBackground(constants.APP_BACKGROUND);

        // Single selection means getSelectedRow in the mouse handler refers to one row.
        downloadTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        downloadTable.setBackground(new Color(255, 255, 255));
        downloadTable.setModel(downloadTableModel);
        // register renderers for label and progress cells
        CellRendererLabel stringCellRenderer = new CellRendererLabel();
        downloadTable.setDefaultRenderer(JLabel.class, stringCellRenderer);
        // The progress renderer's range is 0 to 100, so the model's progress cells are read on
        // that scale.
        CellRendererProgress progressRenderer = new CellRendererProgress(0, 100);
        progressRenderer.setStringPainted(true);
        downloadTable.setDefaultRenderer(JProgressBar.class, progressRenderer);
        // Rows are 45 pixels tall to fit the label and progress renderers.
        downloadTable.setRowHeight(45);
        downloadTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                downloadTableMouseReleased(evt);
            }
        });
        // The mouse-moved handler this registers has an empty body.
        downloadTable.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent evt) {
                downloadTableMouseMoved(evt);
            }
        });
        scrollPanel.setViewportView(downloadTable);

        GroupLayout downloadsPanelLayout = new GroupLayout(downloadsPanel);
        downloadsPanel.setLayout(downloadsPanelLayout);
        // Lets the scroll pane stretch to fill the panel, starting from 645 by 503 pixels.
        downloadsPanelLayout.setHorizontalGroup(
            downloadsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(downloadsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPanel, GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE)
                .addContainerGap())
        );
        downloadsPanelLayout.setVerticalGroup(
            downloadsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, downloadsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPanel, GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE)
                .addContainerGap())
        );

        iTunesAddButton.setText("Add to iTunes");
        iTunesAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                iTunesAddButtonActionPerformed(evt);
            }
        });

        WMPAddButton.setText("Add to WMP");
        WMPAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                WMPAddButtonActionPerformed(evt);
            }
        });

        infoLabel.setBackground(constants.APP_BACKGROUND);
        infoLabel.setText(" ");
        infoLabel.setForeground(new Color(0, 60, 0));

        // The button starts with the start label; the click handler later switches it between the
        // pause and resume labels.
        startPauseDownloadButton.setText(constants.BUTTON_DOWNLOAD_START);
        // This uses a mouse listener rather than an action listener, so the button responds to
        // mouse clicks only. A disabled button still gets them, so they count only while enabled.
        startPauseDownloadButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (startPauseDownloadButton.isEnabled()) startPauseDownloadButtonActionClicked(evt);
            }
        });

        downloadFolderButton.setText("OPEN DESTINATION FOLDER");
        downloadFolderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                downloadFolderButtonActionPerformed(evt);
            }
        });

        menuBar.setBackground(constants.APP_BACKGROUND);
        fileMenu.setBackground(constants.APP_BACKGROUND);

        fileMenu.setText("File");
        changeDownloadFolderItem.setText("Change Download Folder");
        changeDownloadFolderItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeDownloadFolderItemActionPerformed(evt);
            }
        });
        fileMenu.add(changeDownloadFolderItem);

        clearSettingsItem.setText("Clear Personal Settings");
        clearSettingsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearSettingsItemActionPerformed(evt);
            }
        });
        fileMenu.add(clearSettingsItem);

        closeItem.setText("Exit");
        closeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeItemActionPerformed(evt);
            }
        });
        // Any key pressed while the Exit item has focus triggers the exit flow, not only Enter.
        closeItem.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                closeItemKeyPressed(evt);
            }
        });
        fileMenu.add(closeItem);

        menuBar.add(fileMenu);

        helpMenu.setText("Help");
        contactItem.setText("Get Help Online");
        contactItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contactItemActionPerformed(evt);
            }
        });
        helpMenu.add(contactItem);

        aboutItem.setText("About");
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Places the info label above a row of four buttons, with the downloads panel filling the
        // remaining space below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(downloadsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 640, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(startPauseDownloadButton, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(downloadFolderButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(iTunesAddButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(WMPAddButton, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)))
                        .addGap(14, 14, 14)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(startPauseDownloadButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(iTunesAddButton)
                        .addComponent(WMPAddButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addComponent(downloadFolderButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(downloadsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame to its preferred size, but the constructor then sets its bounds
        // from constants.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The menu item shares the same confirm-and-clean exit path as the window's close button.
     */
    private void closeItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeItemActionPerformed
        cleanUpAndExit();
    }//GEN-LAST:event_closeItemActionPerformed

    private void closeItemKeyPressed(KeyEvent evt) {//GEN-FIRST:event_closeItemKeyPressed
        cleanUpAndExit();
    }//GEN-LAST:event_closeItemKeyPressed

    /**
     * Both player buttons call one method and differ only in the player constant they pass.
     */
    private void iTunesAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_iTunesAddButtonActionPerformed
        addCompletedDownloadsToPlayer(constants.PLAYER_ITUNES);
    }//GEN-LAST:event_iTunesAddButtonActionPerformed

    private void WMPAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_WMPAddButtonActionPerformed
        addCompletedDownloadsToPlayer(constants.PLAYER_WMP);
    }//GEN-LAST:event_WMPAddButtonActionPerformed

    private void downloadTableMouseReleased(MouseEvent evt) {//GEN-FIRST:event_downloadTableMouseReleased
        // The selected row is read before clearSelection runs, so the download is captured but the
        // row does not stay highlighted. If no row is selected, getSelectedRow returns -1.
        userHighlightedDownload = downloadTableModel.getDownload(getDownloadTable().getSelectedRow());
        getDownloadTable().clearSelection();
    }//GEN-LAST:event_downloadTableMouseReleased

    private void contactItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_contactItemActionPerformed
        openPage(constants.PAGE_CUSTOMER_SERVICE);
    }//GEN-LAST:event_contactItemActionPerformed

    private void clearSettingsItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearSettingsItemActionPerformed
        // Stored preferences are removed only when the user confirms with yes; any other answer
        // leaves them unchanged.
        int user_response = message.confirm(this, 
                                                 constants.PROMPT_CLEAR_PERSONAL_BODY, 
                                                    constants.PROMPT_CLEAR_PERSONAL_TITLE);
        if (user_response == message.OPTION_YES) {
            prefs.removeAll();
        }
    }//GEN-LAST:event_clearSettingsItemActionPerformed

    /**
     * Runs because the constructor set DO_NOTHING_ON_CLOSE, so closing the window depends entirely
     * on cleanUpAndExit.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        cleanUpAndExit();
    }//GEN-LAST:event_formWindowClosing

    private void downloadTableMouseMoved(MouseEvent evt) {//GEN-FIRST:event_downloadTableMouseMoved
    }//GEN-LAST:event_downloadTableMouseMoved

    private void changeDownloadFolderItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_changeDownloadFolderItemActionPerformed
        // This goes through chooseDownloadDirectory, which refuses once downloading has begun.
        chooseDownloadDirectory();
    }//GEN-LAST:event_changeDownloadFolderItemActionPerformed

    private void downloadFolderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_downloadFolderButtonActionPerformed
        // openFolder creates the folder first if it does not exist yet.
        openFolder(constants.DOWNLOADS_FOLDER);
    }//GEN-LAST:event_downloadFolderButtonActionPerformed

    private void aboutItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutItemActionPerformed
        message.alert(this, constants.APP_TITLE + " " + constants.APP_VERSION + "\n\n" + constants.APP_COPYRIGHT, "About");
    }//GEN-LAST:event_aboutItemActionPerformed

    private void startPauseDownloadButtonActionClicked(MouseEvent evt) {//GEN-FIRST:event_startPauseDownloadButtonActionClicked
        // Any active download makes the click pause everything and show the resume label. With
        // none active, the click resumes and shows the pause label; for example, 2 active means
        // pause.
        if (downloadTableModel.getActiveDownloadCount() != 0) {
            pauseAllDownloads();
            startPauseDownloadButton.setText(constants.BUTTON_DOWNLOAD_RESUME);
        } else {
            resumeAllDownloads();
            startPauseDownloadButton.setText(constants.BUTTON_DOWNLOAD_PAUSE);
        }
    }//GEN-LAST:event_startPauseDownloadButtonActionClicked

    
//----------------------------------------------------------------------------------------------------------------------------------

}
