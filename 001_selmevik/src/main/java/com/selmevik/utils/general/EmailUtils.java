/*
 * Builds and sends one SMTP email through JavaMail, and separately collects the domains of a list
 * of addresses. sendEmail configures a session from the given server, port, TLS flag and optional
 * credentials, then adds the semicolon-separated recipients and the subject. The body is either
 * plain text or an HTML multipart/related part in which known icon URLs become inline cid images.
 * The body goes first in a mixed multipart, followed by an optional workflow log and an optional
 * report file as attachments. Transport.send then delivers the message; a failed attachment is
 * logged and skipped, while address or send errors are thrown.
 */
package com.selmevik.utils.general;

import com.selmevik.utils.ui.SvgIcon;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.ui.general.Icons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.Icon;

import nuix.Address;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EmailUtils {
	
	private static final Logger LOGGER = LogManager.getLogger(EmailUtils.class);
	
	private static final transient Pattern domainPattern = Pattern.compile("^[^@]+@(.*)$");
	
	/**
	 * Same as the full overload with no CC recipients.
	 */
	public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom, String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml, String workflowLog, String reportFilePath, String smtpUsername, String smtpPassword) throws MessagingException {
		sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom, emailTo, emailSubject, emailMessage, emailMessageIsHtml, workflowLog, reportFilePath, smtpUsername, smtpPassword, null);
	}
	
	/**
	 * emailTo must not be null because it is split directly. Authentication is enabled only when
	 * both smtpUsername and smtpPassword are non-null; an empty string still counts as given.
	 */
	public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom, String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml, String workflowLog, String reportFilePath, String smtpUsername, String smtpPassword, String emailCc) throws MessagingException {
		LOGGER.info("Preparing email");
		// This is the JVM's own system properties object, so the SMTP settings written below stay
		// set after the call and are seen by any other code that reads them.
		Properties properties = System.getProperties();
		properties.setProperty("mail.smtp.host", emailSmtpServer);
		if (emailTLS) {
			properties.put("mail.smtp.starttls.enable", "true");
		} else {
			properties.put("mail.smtp.starttls.enable", "false");
		}
		// Connect and read timeouts are 30000 ms, set for both the smtp and smtps protocol keys.
		properties.put("mail.smtp.connectiontimeout", "30000");
		properties.put("mail.smtp.timeout", "30000");
		properties.put("mail.smtps.timeout", "30000");
		properties.put("mail.smtps.connectiontimeout", "30000");
		
		boolean authentication = smtpUsername != null && smtpPassword != null;
		if (authentication) {
			properties.put("mail.smtp.auth", "true");
		} else {
			properties.put("mail.smtp.auth", "false");
		}
		properties.put("mail.smtp.port", "" + emailSmtpPort);
		
		// The authenticator is always built but only handed to the session when credentials were
		// supplied.
		Authenticator authenticator = new Authenticator() {
			
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(smtpUsername, smtpPassword);
			}
			
		};
		Session session;
		if (authentication) {
			session = Session.getInstance(properties, authenticator);
		} else {
			session = Session.getInstance(properties);
		}
		
		MimeMessage message = new MimeMessage(session);
		Multipart messageMultiPart = new MimeMultipart();
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		
		message.setFrom(new InternetAddress(emailFrom));
		String[] emailToAddresses = emailTo.split(";");
		for (String emailToAddress : emailToAddresses) {
			if (emailToAddress.trim().length() > 0) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailToAddress.trim()));
			}
		}
		if (emailCc != null) {
			String[] emailCcAddresses = emailCc.split(";");
			for (String emailCcAddress : emailCcAddresses) {
				if (emailCcAddress.trim().length() > 0) {
					message.addRecipient(Message.RecipientType.CC, new InternetAddress(emailCcAddress.trim()));
				}
			}
		}
		message.setSubject(emailSubject);
		
		if (emailMessageIsHtml) {
			MimeMultipart htmlMultipart = new MimeMultipart("related");
			BodyPart htmlBodyPart = new MimeBodyPart();
			// temp keeps the unrewritten HTML so the second loop can still find which icon URLs
			// were referenced after emailMessage has been changed.
			String temp = emailMessage;
			for (IconType iconType : IconType.values()) {
				// Only an exact double-quoted src="<icon url>" is matched; other ways of writing
				// the reference are left as they are.
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				if (emailMessage.contains(iconSrc)) {
					// The cid name "selmevik-" plus the enum name must match the Content-ID set on
					// the icon part below.
					emailMessage = emailMessage.replace(iconSrc, "src=\"cid:selmevik-" + iconType.name() + "\"");
				}
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Message body:\n-------\n" + emailMessage + "\n-------");
			}
			htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
			htmlMultipart.addBodyPart(htmlBodyPart);
			// Each referenced icon becomes one inline part of the related multipart, placed after
			// the HTML part.
			for (IconType iconType : IconType.values()) {
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				if (temp.contains(iconSrc)) {
					temp = temp.replace(iconSrc, "src=\"cid:selmevik-" + iconType.name() + "\"");
					MimeBodyPart iconBodyPart = new MimeBodyPart();
					iconBodyPart.setDisposition("inline");
					// Icons are requested at size 80, except LOGO, which is requested with size 0.
					int size = 80;
					if (iconType == IconType.LOGO) {
						size = 0;
					}
					Icon icon = Icons.getInstance().getIcon(iconType, size);
					// SVG icons are rasterised to PNG in memory. If that fails, the error is
					// logged and the part is still added with no data handler set.
					if (icon instanceof SvgIcon) {
						SvgIcon svgIcon = (SvgIcon) icon;
						ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
						try {
							svgIcon.getPngStream(pngOutputStream);
							ByteArrayInputStream pngInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
							iconBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(pngInputStream, "image/png")));
						} catch (IOException e) {
							LOGGER.error("Cannot get PNG stream", e);
							e.printStackTrace();
						}						
					} else {
						// Other icons are loaded as a class resource, using the same URL string
						// that was matched in the HTML.
						DataSource dataSource = new URLDataSource(EmailUtils.class.getResource(Icons.getInstance().getIconUrl(iconType)));
						iconBodyPart.setDataHandler(new DataHandler(dataSource));
					}
					// The Content-ID header carries angle brackets, while the cid: reference in
					// the HTML omits them.
					iconBodyPart.setContentID("<selmevik-" + iconType.name() + ">");
					// The file name is the lowercased enum toString with a .png suffix.
					iconBodyPart.setFileName("selmevik-" + iconType.toString().toLowerCase() + ".png");
					htmlMultipart.addBodyPart(iconBodyPart);
				}
			}
			// Wrapping the related multipart in a body part makes it the first part of the outer
			// multipart, ahead of any attachments.
			messageBodyPart.setContent(htmlMultipart);
			messageMultiPart.addBodyPart(messageBodyPart);
		} else {
			messageBodyPart.setText(emailMessage);
			messageMultiPart.addBodyPart(messageBodyPart);
		}
		
		// The log text is encoded with the platform default charset and written to a temp file.
		// The file is read back into memory and deleted, so the content type is whatever
		// FileDataSource guesses for a .txt name. Any failure only logs, and the email goes out
		// without the log.
		if (workflowLog != null) {
			try {
				LOGGER.info("Attaching workflow log");
				File workflowLogFile = File.createTempFile("WorkflowLog", ".txt");
				Files.write(Paths.get(workflowLogFile.getAbsolutePath()), workflowLog.getBytes());
				messageBodyPart = new MimeBodyPart();
				DataSource source = new ByteArrayDataSource(Files.readAllBytes(workflowLogFile.toPath()), new FileDataSource(workflowLogFile).getContentType());
				workflowLogFile.delete();
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName("WorkflowLog.txt");
				messageBodyPart.setDisposition("attachment");
				messageMultiPart.addBodyPart(messageBodyPart);
			} catch (Exception ex) {
				LOGGER.error("Cannot attach workflow log file", ex);
			}
		}
		if (reportFilePath != null) {
			try {
				LOGGER.info("Attaching report");
				File workflowReportFile = new File(reportFilePath);
				messageBodyPart = new MimeBodyPart();
				// The report is read fully into memory and its content type is guessed from the
				// file name. A missing or unreadable file only logs, and the email is sent without
				// it.
				DataSource source = new ByteArrayDataSource(Files.readAllBytes(workflowReportFile.toPath()), new FileDataSource(workflowReportFile).getContentType());
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(workflowReportFile.getName());
				messageBodyPart.setDisposition("attachment");
				messageMultiPart.addBodyPart(messageBodyPart);
			} catch (Exception ex) {
				LOGGER.error("Cannot attach report file", ex);
			}
		}
		
		message.setContent(messageMultiPart);
		// Connects with the session properties (and authenticator if set) and sends to all TO and
		// CC recipients; failures propagate as MessagingException.
		Transport.send(message);
		LOGGER.info("Email sent successfully");
	}
	
	/**
	 * Domains are compared as exact strings, so "Example.com" and "example.com" are both kept.
	 * Addresses without a usable @ are skipped.
	 */
	public static Set<String> getDomains(List<Address> addresses) {
		Set<String> domains = new HashSet<String>();
		for (Address address : addresses) {
			String addressString = address.getAddress();
			Matcher matcher = domainPattern.matcher(addressString);
			if (matcher.matches()) {
				domains.add(matcher.group(1));
			}
		}
		return domains;
	}
	
}
