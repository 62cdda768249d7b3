package com.miritix.DownloadManager;

/**
 * Class to manage member info.
 *
 */
public class Member {

    private DownloadManager app;

    /**
     * Stores login + other preferences.
     */
    private Preferences prefs;

    /**
     *  Constructor
     * @param app
     */
    public Member(DownloadManager app){
        this.app = app;
        this.prefs = new Preferences();

        // Initialize the member object.
        this.m_email = this.prefs.get("email", null);
        this.m_password = this.prefs.get("password", null);
        this.m_remember_me = Boolean.parseBoolean(this.prefs.get("remember_me", null));
    }

    // Login info.
    private boolean m_logged_in = false;
    private String  m_email = null;
    private String  m_password = null;
    private boolean m_remember_me = false;

    public boolean login(String email, char[] password, boolean remember){
        String password_str = "";
        for(int n = 0; n < password.length; n++){
            password_str += password[n];
        }
        if (remember){ // Remember the login on the system.
            this.prefs.put("email", email);
            this.prefs.put("password", password_str);
            this.prefs.put("remember_me", Boolean.toString(remember));
        }else{ // Remove the login from the system.
            this.prefs.remove("email");
            this.prefs.remove("password");
            this.prefs.remove("remember_me");
        }
        this.setEmail(email);
        this.setPassword(password_str);
        this.setRememberMe(remember);
        this.setLoggedIn(true);
        return this.isLoggedIn();
    }

    public boolean isValidInput(String email, char[] password){
        return (email != null && email.indexOf("@") > 0 && email.trim().length() > 4 &&
                password != null && password.length > 0);
    }

    /**
     * @return the m_email
     */
    public String getEmail() {
        return m_email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.m_email = email;
    }

    /**
     * @return the m_password
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.m_password = password;
    }

    /**
     * @return the m_remember_me
     */
    public boolean isRememberMe() {
        return m_remember_me;
    }

    /**
     * @param remember_me the remember_me to set
     */
    public void setRememberMe(boolean remember_me) {
        this.m_remember_me = remember_me;
    }

    /**
     * @return the m_logged_in
     */
    public boolean isLoggedIn() {
        return m_logged_in;
    }

    /**
     * @param logged_in the logged_in to set
     */
    public void setLoggedIn(boolean logged_in) {
        this.m_logged_in = logged_in;
    }

    /**
     * Remove the login.
     */
    public void removeLogin(){
        try{
            this.prefs.remove("email");
            this.prefs.remove("password");
        }catch(Exception e){
        }
    }

}
