package com.telvefen.core;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through an SMTP server on port 25.
 */
public class PxMail
{
	private String m_strServer;

	public PxMail(String strServer)
	{
		m_strServer = strServer;
	}

	public void sendPlainTextMessage(String strTo, String strFrom, String strSubject, String strText)
		throws Exception
	{
		Properties cProps = new Properties();
		cProps.put("mail.smtp.host", m_strServer);
		cProps.put("mail.smtp.port", "25");
		MimeMessage cMessage = new MimeMessage(Session.getInstance(cProps));
		cMessage.setFrom(new InternetAddress(strFrom));
		cMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strTo));
		cMessage.setSubject(strSubject);
		cMessage.setText(strText);
		Transport.send(cMessage);
	}
}
