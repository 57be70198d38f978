/*
 * Carries the SMTP settings and one message's addresses and text through setters. getProperties
 * turns the server part into the mail.smtp host, port and auth properties a JavaMail session
 * reads. The account and message fields are read through their getters.
 */
package com.elnerel.blogapp.model;

import java.util.Properties;

/**
 * One mail for MailSender: the SMTP server, the account and the message.
 */
public class MailConfig {
    private String host;
    /**
     * Kept as text because it goes straight into the properties.
     */
    private String port;
    private boolean authRequired;
    private String username;
    private String password;
    private String from;
    private String to;
    private String subject;
    private String content;

    /**
     * The system property blogapp.smtp ("host:port"), when set, takes the place of host and port.
     */
    public Properties getProperties() {
        String smtpHost = host;
        String smtpPort = port;
        String smtp = System.getProperty("blogapp.smtp");
        if (smtp != null) {
            // lastIndexOf splits at the final colon, so "mail.host:2525" gives host "mail.host"
            // and port "2525". The value must contain a colon: without one, colon is -1 and
            // substring throws.
            int colon = smtp.lastIndexOf(':');
            smtpHost = smtp.substring(0, colon);
            smtpPort = smtp.substring(colon + 1);
        }
        Properties properties = new Properties();
        // Properties rejects null values with NullPointerException, so host and port must be set,
        // or the property given, before this call.
        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.port", smtpPort);
        // Stored as the strings "true" or "false", the form JavaMail reads for this key.
        properties.put("mail.smtp.auth", authRequired ? "true" : "false");
        return properties;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
