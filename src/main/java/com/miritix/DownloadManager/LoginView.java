/*
 * Shows a modal login dialog whose constructor blocks until the user either logs in or closes the
 * window. Saved credentials from the member object are prefilled. Enter in either field, or the
 * button, calls login(), which checks the input, updates the remembered login through the member
 * object and hides the dialog on success. Closing the window disposes it, and the close handler
 * exits the application unless the member is logged in by then. The forgot-login button opens a
 * page and exits.
 */
package com.miritix.DownloadManager;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Modal dialog that handles login functions.
 */
public class LoginView extends javax.swing.JDialog {

    /**
     * Source of the colours, message texts, icon path and lost-password page used by the form.
     */
    public Constants constants;
    /**
     * Its member object holds the login state that login() and the close handler read.
     */
    public DownloadManager app;

    /** Creates new form LoginView */
    public LoginView(DownloadManager app) {
        // Must come before initComponents, which reads constants for the default message and the
        // checkbox colour.
        constants = new Constants();
        initComponents();
        this.app = app;
        this.getContentPane().setBackground(this.constants.APP_BACKGROUND);
        // Modal, so the setVisible(true) at the end blocks this constructor until the dialog is
        // hidden or disposed.
        this.setModal(true);
        // Cleared first, so closing the window before a successful login makes ExitIfNotLoggedIn
        // exit.
        app.member.setLoggedIn(false);
        // Prefills only when both email and password are stored; the checkbox then shows the saved
        // remember setting.
        if (app.member.getEmail() != null && app.member.getPassword() != null){
            emailField.setText(app.member.getEmail());
            passwordField.setText(app.member.getPassword());
            rememberMeCheckbox.setSelected(app.member.isRememberMe());
        }
        // Status text on the main window while this dialog waits.
        app.setInfoLabel("Logging in...");
        this.app.center(this);
	// Toolkit.getImage loads the title-bar icon from the name in APP_TITLE_ICON.
	Image app_icon = Toolkit.getDefaultToolkit().getImage(this.constants.APP_TITLE_ICON);
	this.setIconImage(app_icon);
        this.setTitle("Please log in to Sample Music Service.");
        // Blocks here until login() hides the dialog or the user closes it.
        this.setVisible(true);
    }

    public void login(){
        if(!app.member.isValidInput(emailField.getText(), passwordField.getPassword())){
            messageLabel.setText(constants.ERROR_INCOMPLETE_LOGIN);
        }else{
            // An unticked Remember Me drops any stored email and password before logging in.
            if (!rememberMeCheckbox.isSelected()){
                app.member.removeLogin();
            }
            // Saves or removes the stored login according to the checkbox and records the
            // credentials on the member.
            app.member.login(emailField.getText(), passwordField.getPassword(), rememberMeCheckbox.isSelected());
            if (app.member.isLoggedIn()){
                app.util.writeToFile("info.log", "LoginView.login(): User login successful.", true);
                // Restores the default prompt in case an earlier attempt left an error showing.
                messageLabel.setText(constants.MSG_LOGIN);
                // Hiding ends the modal wait in the constructor without disposing the window.
                this.setVisible(false);
            }else{
                app.util.writeToFile("info.log", "LoginView.login(): User login failed.", true);
                // The dialog stays open so the user can retry.
                messageLabel.setText(constants.ERROR_INCORRECT_LOGIN);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        passwordLabel = new javax.swing.JLabel();
        emailLabel = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        emailField = new javax.swing.JTextField();
        loginButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();
        rememberMeCheckbox = new javax.swing.JCheckBox();
        forgotPasswordButton = new javax.swing.JButton();

        // Closing disposes the dialog, which fires windowClosed and so runs ExitIfNotLoggedIn.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                ExitIfNotLoggedIn(evt);
            }
        });

        passwordLabel.setText("Password");

        emailLabel.setText("Email");

        // Selecting all text on focus lets typing replace a prefilled value.
        passwordField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                passwordFieldFocusGained(evt);
            }
        });
        // Enter in the password field submits, just like the login button.
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                passwordFieldKeyReleased(evt);
            }
        });

        emailField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                emailFieldFocusGained(evt);
            }
        });
        // Enter in the email field submits as well.
        emailField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                emailFieldKeyReleased(evt);
            }
        });

        loginButton.setText("LOG IN");
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });

        // Default prompt; login() later swaps in error texts.
        messageLabel.setText(constants.MSG_LOGIN);

        // Matches the content pane background set in the constructor.
        rememberMeCheckbox.setBackground(constants.APP_BACKGROUND);
        rememberMeCheckbox.setText("Remember Me");
        // The handler is empty; the checkbox state is only read when login() runs.
        rememberMeCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rememberMeCheckboxActionPerformed(evt);
            }
        });

        forgotPasswordButton.setText("Forgot My Login");
        forgotPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                forgotPasswordButtonActionPerformed(evt);
            }
        });

        // Horizontal layout: labels right-aligned in one column, fields and buttons in the next,
        // the message label spanning both, with 18-pixel margins on each side, a 428-pixel email
        // field and a 152-pixel login button.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(messageLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(passwordLabel)
                            .addComponent(emailLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(loginButton, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addComponent(rememberMeCheckbox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(forgotPasswordButton))
                            .addComponent(passwordField)
                            .addComponent(emailField, GroupLayout.PREFERRED_SIZE, 428, GroupLayout.PREFERRED_SIZE))))
                .addGap(18, 18, 18))
        );
        // Vertical layout: a 14-pixel message row, then the email, password and button rows
        // aligned on their baselines, ending with a gap of 19 pixels that may stretch.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(emailLabel)
                    .addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(loginButton)
                    .addComponent(rememberMeCheckbox)
                    .addComponent(forgotPasswordButton))
                .addContainerGap(19, Short.MAX_VALUE))
        );

        // Sizes the dialog to its components' preferred sizes before the constructor centres and
        // shows it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void loginButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loginButtonActionPerformed
        this.login();
    }//GEN-LAST:event_loginButtonActionPerformed

    /**
     * Intentionally empty; see login() for where the checkbox is used.
     */
    private void rememberMeCheckboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rememberMeCheckboxActionPerformed
    }//GEN-LAST:event_rememberMeCheckboxActionPerformed

    private void emailFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_emailFieldKeyReleased
        // Only Enter reacts; releasing any other key does nothing.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            this.login();
        }
    }//GEN-LAST:event_emailFieldKeyReleased

    private void emailFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_emailFieldFocusGained
        emailField.selectAll();
    }//GEN-LAST:event_emailFieldFocusGained

    private void passwordFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_passwordFieldFocusGained
        passwordField.selectAll();
    }//GEN-LAST:event_passwordFieldFocusGained

    private void forgotPasswordButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_forgotPasswordButtonActionPerformed
        try{
            // Opens the lost-password page and quits; if either step throws, the dialog stays open
            // and its title asks the user to get in touch.
            this.app.openPage(constants.PAGE_LOST_PASSWORD);
            this.app.cleanUpAndExit();
        }catch(Exception e){
            this.setTitle("Please contact us to retrieve your login info.");
        }
    }//GEN-LAST:event_forgotPasswordButtonActionPerformed

    private void passwordFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_passwordFieldKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            this.login();
        }
    }//GEN-LAST:event_passwordFieldKeyReleased

    /**
     * Exits the application in case the user cancels the login window.
     */
    private void ExitIfNotLoggedIn(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_ExitIfNotLoggedIn
        // After a successful login this check keeps the app running even if the window is closed
        // later.
        if (!app.member.isLoggedIn()){
            this.app.cleanUpAndExit();
        }
    }//GEN-LAST:event_ExitIfNotLoggedIn
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField emailField;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JButton forgotPasswordButton;
    private javax.swing.JButton loginButton;
    /**
     * Shows the default prompt or the error from the last attempt.
     */
    private javax.swing.JLabel messageLabel;
    /**
     * Its contents are read as a char array and handed to the member in that form.
     */
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    /**
     * Only its selected state matters, read in login().
     */
    private javax.swing.JCheckBox rememberMeCheckbox;
    // End of variables declaration//GEN-END:variables

}
