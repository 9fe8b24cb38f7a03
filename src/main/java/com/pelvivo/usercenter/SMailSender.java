/*
 * Builds one SMTP mail with JavaMail and sends it when run() is called, so an instance can be
 * handed to a Thread. The setters only store values, but setAuthor must come first because it also
 * picks the SMTP host from the sender address. executeMailandSend sets properties, gets a session,
 * and builds a MimeMessage with recipients, subject, an HTML body and attachments through the
 * private helpers. It then connects and sends, stepping mState through the constants that
 * getMailState reports. Any exception is logged and ends the send, leaving mState at the last step
 * reached.
 */
package com.pelvivo.usercenter;

import android.util.Log;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMailSender implements Runnable {
	public SMailSender(){}
	private MimeMessage mMimeMsg;
	private Session mSession;
	private final String Tag = "SMailSender";
	private String mSubject;
	/**
	 * Non-null by default, so the From header carries a display name unless setShowName is given
	 * null.
	 */
	private String mShow_name="Acme";
	private String mContent;
	private String mFrom_userName;
	private String mFrom_passWord;
	private String mSmtp_host;
	/**
	 * The recipient fields take ";"-separated address lists; null means none.
	 */
	private String mToId = null;
	private String mCcId = null;// 抄送地址
	private String mBccId = null;// 密送地址
	/**
	 * Takes ";"-separated file paths, one attachment per path.
	 */
	private String mFilePath = null;// 附件路径

	/**
	 * Progress of a run, one of the constants below: NONE, CONNECTING, CONNECTED, SENDING, then
	 * SENDED (4) once sendMessage returns.
	 */
	private int mState;
	private final int NONE = 0;
	private final int CONNECTING = 1;
	private final int CONNECTED = 2;
	private final int SENDING = 3;
	private final int SENDED = 4;
	/**
	 * Body and attachment parts collect in this one multipart for the lifetime of the instance.
	 */
	private Multipart mp= new MimeMultipart();

	public SMailSender(String user) {}

	public enum MailType{
		TYPE_GMAIL, TYPE_126, TYPE_163, TYPE_QQ
	}
	/**
	 * Set by setHost; only TYPE_GMAIL changes the properties used when sending.
	 */
	private MailType mailType;

	/**
	 * Returns false, leaving the host unset, when the address domain is not one of the supported
	 * providers and no mail.smtp.host system property is set. Sending would then use a null host.
	 */
	public boolean setAuthor(String userName, String userPassWord) {
		mFrom_userName = userName;
		mFrom_passWord = userPassWord;
		return setHost(mFrom_userName);
	}

	/**
	 * A null subject keeps the previous value; setContent does the same.
	 */
	public void setSubject(String subject) {
		if (subject != null)
			mSubject = subject;
	}

	public void setContent(String content) {
		if (content != null)
			mContent = content;
	}

	public void setTo(String receiveId) {
		mToId = receiveId;
	}

	public void setCc(String cc) {
		mCcId = cc;
	}

	public void setBcc(String bcc) {
		mBccId = bcc;
	}

	public void setShowName(String showname) {
		mShow_name = showname;
	}

	public void addFileAffix(String filePath) {
		mFilePath = filePath;
	}

	public int getMailState() {
		return mState;
	}

	@Override
	public void run() {
		executeMailandSend();
	}

	/**
	 * Splits on ";" and adds each part as TO recipients. A parse failure stops the loop but keeps
	 * the recipients already added; the caller ignores the result.
	 */
	private boolean setSendToMsg(String sendTo) {
		if (sendTo.equals("") || sendTo == null)
			return false;
		try {
			String[] sto = sendTo.split(";");
			for (int i = 0; i < sto.length; ++i) {
				mMimeMsg.addRecipients(Message.RecipientType.TO,InternetAddress.parse(sto[i]));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same as setSendToMsg, but for CC recipients.
	 */
	private boolean setCopyToMsg(String copyTo) {
		if (copyTo.equals("") || copyTo == null)
			return false;
		try {
			String[] sto = copyTo.split(";");
			for (int i = 0; i < sto.length; ++i) {
				mMimeMsg.addRecipients(Message.RecipientType.CC,InternetAddress.parse(sto[i]));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean setBCopyToMsg(String bcopyTo) {
		if (bcopyTo.equals("") || bcopyTo == null)
			return false;
		try {
			String[] sto = bcopyTo.split(";");
			for (int i = 0; i < sto.length; ++i) {
				mMimeMsg.addRecipients(Message.RecipientType.BCC,InternetAddress.parse(sto[i]));
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Wraps the content as one text/html part in GB2312, prefixed by a meta tag, and appends it to
	 * mp.
	 */
	private boolean setContentMp(String content) {
		try {
			BodyPart bp = new MimeBodyPart();
			bp.setContent("<meta http-equiv=Context-Type context=text/html;charset=gb2312>" + content, "text/html;charset=GB2312");
			mp.addBodyPart(bp);
			return true;
		} catch (Exception e) {
			System.out.println("Set context Faild! " + e);
			return false;
		}
	}

	/**
	 * Each ";"-separated path becomes one attachment part, named with the last element of the
	 * path.
	 */
	private boolean addFile(String affixfile) {
		if (affixfile.equals("") || affixfile == null)
			return false;
		String[] afile = affixfile.split(";");
		try {
			for (int i = 0; i < afile.length; ++i) {
				BodyPart bp = new MimeBodyPart();
				FileDataSource datasourse = new FileDataSource(afile[i]);
				bp.setDataHandler(new DataHandler(datasourse));
				bp.setFileName(datasourse.getName());
				mp.addBodyPart(bp);
			}
			return true;
		} catch (Exception e) {
			Log.d(Tag, "add affix: " + affixfile + "--faild!" + e);
			System.err.println("add affix: " + affixfile + "--faild!" + e);
			return false;
		}
	}

	/**
	 * Picks the host by substring of the address. The first matching branch wins, and both 163
	 * branches set the same host.
	 */
	private boolean setHost(String userName) {
		if (userName.contains("@gmail.")) {
			mSmtp_host = "smtp.gmail.com";
			mailType=MailType.TYPE_GMAIL;
			return true;
		} else if (userName.contains("@126.")) {
			mSmtp_host = "smtp.126.com";
			mailType=MailType.TYPE_126;
			return true;
		} else if(userName.contains("@vendor.example")) {
			mSmtp_host = "smtp.ym.163.com";
			mailType=MailType.TYPE_163;
			return true;
		} else if(userName.contains("@163.")) {
			mSmtp_host = "smtp.ym.163.com";
			mailType=MailType.TYPE_163;
			return true;
		}else{
			// Any other domain: the SMTP server that the system properties mail.smtp.host (and
			// mail.smtp.port) name, e.g. one on this machine; without them there is no host.
			mSmtp_host = System.getProperty("mail.smtp.host");
			return mSmtp_host != null;
		}
	}

	private void executeMailandSend() {
		try {
			mState = NONE;
//			执行属性
			Properties properties = System.getProperties();
			if(mailType==MailType.TYPE_GMAIL){
				properties.put("mail.smtp.starttls.enable", "true");
				properties.put("mail.smtp.port", "465");
			}
			
			//指定邮件发送服务器
			properties.put("mail.smtp.host", mSmtp_host);
			//指定邮件发件人
			properties.put("mail.smtp.user", mFrom_userName);
			properties.put("mail.smtp.password", mFrom_passWord);
			//针对服务器需要身份认证的问题
			properties.put("mail.smtp.auth", "true");
			// getDefaultInstance returns the process-wide default Session, which is created on its
			// first call.
			mSession = Session.getDefaultInstance(properties, null);
			mSession.setDebug(false);
			
			// 获取邮件对象
			mMimeMsg = new MimeMessage(mSession);
			
			// 设置发件人邮箱地址
			mMimeMsg.setFrom(new InternetAddress(mFrom_userName));
			
//			设置收件人
			if (mToId != null)
				setSendToMsg(mToId);
			// The recipient helpers run only for non-null fields; their results are not checked.
			if (mCcId != null)
				setCopyToMsg(mCcId);
			if (mBccId != null)
				setBCopyToMsg(mBccId);
			//设置主题
			if (mSubject != null)
				mMimeMsg.setSubject(mSubject);
			
//			设置显示名称
			if (mShow_name != null)
				mMimeMsg.setFrom(new InternetAddress(mShow_name + "<" + mFrom_userName + ">"));
			if (mContent != null) {
				
				setContentMp(mContent);
				// When there is content, mp becomes the message body here. addFile below appends
				// to that same multipart object.
				mMimeMsg.setContent(mp);
			}
			if (mFilePath != null)
				addFile(mFilePath);
			System.out.println(mMimeMsg.getAllRecipients().toString());
			
//			获取连接传输控制器
			Transport transport = mSession.getTransport("smtp");
			System.out.println("connecting...");
			mState = CONNECTING;
			
//			建立连接
			transport.connect(mSmtp_host, mFrom_userName, mFrom_passWord);
			mState = CONNECTED;
			Log.i(Tag, "Connected to " + mFrom_userName + " succuss");
//			发送数据
			System.out.println("sending...");
			mState = SENDING;
			
//			把邮件发送到所有的收件人
			transport.sendMessage(mMimeMsg, mMimeMsg.getAllRecipients());
			// Reached only after sendMessage returns for every TO, CC and BCC recipient.
			mState = SENDED;
			
//			关闭连接
			transport.close();
			Log.i(Tag, "Send a mail to " +mToId);
			System.out.println("send an email to " + mToId + " success");
		} catch (Exception e) {
			// Any exception ends the attempt here, and mState keeps the last step reached, e.g.
			// CONNECTING (1) when login fails.
			System.out.println("failure! ");
			Log.d(Tag, " failure! ", e);
			e.printStackTrace();
		}
	}
}
