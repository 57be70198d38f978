/*
 * Sends one HTML email built from a MailConfig and reports success as a boolean instead of
 * throwing.
 */
package com.elnerel.blogapp.util;

import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.elnerel.blogapp.model.MailConfig;

public class MailSender {

    /**
     * 以HTML格式发送邮件
     *
     * @param mailConfig 待发送的邮件信息
     */
    public boolean send(MailConfig mailConfig) {
        boolean success;

        // Stays null when no authentication is required, so the session is built without
        // credentials.
        SmtpAuthenticator authenticator = null;
        if (mailConfig.isAuthRequired()) {//如果需要身份认证，则创建一个密码验证器
            authenticator = new SmtpAuthenticator(mailConfig.getUsername(), mailConfig.getPassword());
        }
        // 根据邮件会话属性和密码验证器构造一个发送邮件的session
        Session sendMailSession = Session.getInstance(mailConfig.getProperties(), authenticator);
        try {
            // 根据session创建一个邮件消息
            Message mailMessage = new MimeMessage(sendMailSession);
            // 创建邮件发送者地址
            Address from = new InternetAddress(mailConfig.getFrom());
            // 设置邮件消息的发送者
            mailMessage.setFrom(from);
            // 创建邮件的接收者地址，并设置到邮件消息中
            Address to = new InternetAddress(mailConfig.getTo());
            mailMessage.setRecipient(Message.RecipientType.TO, to);
            // 设置邮件消息的主题
            mailMessage.setSubject(mailConfig.getSubject());
            mailMessage.setSentDate(new Date());
            // 设置邮件消息的内容
            mailMessage.setContent(mailConfig.getContent(),"text/html;charset=UTF-8");
            // 发送邮件
            Transport.send(mailMessage);
            success = true;
        } catch (MessagingException ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

}
