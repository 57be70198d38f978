/*
 * Supplies a fixed username and password to JavaMail when an SMTP server asks for authentication.
 */
package com.elnerel.blogapp.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SmtpAuthenticator extends Authenticator{

    String username = null;
    String password = null;

    /**
     * With this constructor both credentials stay null.
     */
    public SmtpAuthenticator() {
        super();
    }

    public SmtpAuthenticator( String username, String password ) {
        super();
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication(){
        return new PasswordAuthentication(username, password);
    }
}
