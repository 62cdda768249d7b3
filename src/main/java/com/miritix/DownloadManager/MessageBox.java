package com.miritix.DownloadManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Class to manage Message Boxes.
 *
 */
public class MessageBox {

    /**
     * Shows a modal alert box.
     *
     * @param parent The parent Component.
     * @param message The message body text.
     */
    public void alert(Component parent, String message){
        this.alert(parent, message, "", JOptionPane.WARNING_MESSAGE); // WARNING_MESSAGE = 2
    }
    public void alert(Component parent, String message, String title){
        this.alert(parent, message, title, JOptionPane.WARNING_MESSAGE); // WARNING_MESSAGE = 2
    }
    public void alert(Component parent, String message, String title, int message_type){
        this.already_visible = true;
        JOptionPane.showMessageDialog(parent, message, title, message_type);
        this.already_visible = false;
    }

    /**
     * Checks if the message box has already been displayed, so only one may appear at a time.
     */
    public boolean already_visible = false;

    /**
     *  Whether the user checked the remember checkbox in the last confirm dialog.
     */
    public boolean CHECKBOX_IS_CHECKED = false;

    public final int OPTION_YES    = 0;
    public final int OPTION_NO     = 1;
    public final int OPTION_CANCEL = 2;

    /**
     * Shows a modal confirm box where the user may choose Yes or No.  The confirmation menu will
     * appear until the user clicks one of yes/no or closes the dialog window.
     *
     * @param parent The parent Component.
     * @param body The message body text.
     * @return Returns int:
     *              0 if the user clicks the first button.
     *              1 if the user clicks the second button.
     *              -1 otherwise, e.g. if the user closes the confirm dialog box.
     */
    public int confirm(Component parent, String body){
        return this.confirm(parent, body, "", null, null);
    }
    public int confirm(Component parent, String body, String title){
        return this.confirm(parent, body, title, null, null);
    }
    public int confirm(Component parent, String body, String title, String remember_body){
        return this.confirm(parent, body, title, remember_body, null);
    }
    public int confirm(Component parent, String body, String title, String remember_body, String buttons[]){
        this.already_visible = true;

        // Set up a panel to hold components.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Add the main body text box above the ok/cancel buttons.
        panel.add(new JLabel(body), BorderLayout.CENTER);

        // Add a checkbox so the user has the option of not having to see this message again.
        // Note that this feature should be used sparingly, as the user can make mistakes.
        JCheckBox rememberCheckBox = null;
        if(remember_body != null){
            rememberCheckBox = new JCheckBox(remember_body, false);
            panel.add(rememberCheckBox, BorderLayout.SOUTH);
        }

        // Give the dialog box yes and no as the default options if no custom options are given.
        // The user will have until they click one of these or until they close the dialog window.
        if(buttons == null){
            String default_button_text[] = { "Yes", "No" };
            buttons = default_button_text;
        }

        // Display the dialog box.
        int return_value = JOptionPane.showOptionDialog(parent,
                           panel,
                           title,
                           JOptionPane.OK_CANCEL_OPTION, // Controls how many default buttons to appear (unused given custom buttons below).
                           JOptionPane.WARNING_MESSAGE,
                           null, // Instead of a Java icon, you could use an external image file.
                           buttons,
                           buttons[0]);                  // Default option.


        // Store whether the remember checkbox was checked.
        this.CHECKBOX_IS_CHECKED = rememberCheckBox != null ? rememberCheckBox.isSelected() : false;

        this.already_visible = false;

        if (return_value == 0){ // 0 is the return value of the Yes button.
            return OPTION_YES;
        }else if(return_value == 1){ // 1 is the return value of the No button.
            return OPTION_NO;
        }else{ // Any other choice, e.g. closing the dialog.
            return -1;
        }
    }
}
