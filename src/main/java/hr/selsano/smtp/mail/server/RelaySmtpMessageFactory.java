/*
 * Accepts relayed SMTP sessions for the SubEthaSMTP server. create logs the time and client host
 * to the mail trace and returns a new Handler per session, which keeps that session's sender,
 * recipients and start time. The Handler collects the envelope from MAIL FROM and RCPT TO, then in
 * data picks a MailDomain by the sender's domain (or the "default" entry), chooses credentials and
 * streams the message through RelayClient. Failures are logged and rethrown as SMTP rejections or
 * dropped connections, and done logs the elapsed time.
 */
package hr.selsano.smtp.mail.server;

import hr.selsano.smtp.config.AppConfig;
import hr.selsano.smtp.config.MailDomain;
import hr.selsano.smtp.mail.client.RelayClient;
import hr.selsano.smtp.mail.trace.MailTrace;
import hr.selsano.smtp.utils.Elapsed;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.DropConnectionException;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;

public class RelaySmtpMessageFactory implements MessageHandlerFactory {

	private static final Logger log = LoggerFactory.getLogger(RelaySmtpMessageFactory.class);
	private static final MailTrace mailLogger = MailTrace.getMailTrace();
	
    public MessageHandler create(MessageContext ctx) {
   		// SimpleDateFormat is not thread-safe, so a local instance is built on each call instead
   		// of sharing one.
   		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
   		mailLogger.trace(df.format(new Date()));
   		// The cast expects an InetSocketAddress; getHostString gives the known host name or the
   		// literal address without a reverse lookup.
   		mailLogger.trace("Relay from client: " + ((InetSocketAddress)ctx.getRemoteAddress()).getHostString());
 		return new Handler(ctx);
	}
	


	class Handler implements MessageHandler {

		MessageContext ctx;

		// Envelope and start time belong to this session alone.
		private Long start;
		/**
		 * Fallback sender, used in data when from was never called for this session.
		 */
		private String sender = "smtp-replay@relay.example";
		private List<String> recipients = new ArrayList<String>();

		public Handler(MessageContext ctx) {
		      this.ctx = ctx;
			start = System.currentTimeMillis();
		}
		
		// sender
        public void from(String from) throws RejectException {
        	sender = from;
        	mailLogger.trace("MAIL FROM: " + from);
        }

        // recipients
        public void recipient(String recipient) throws RejectException {
        	String[] rcps = recipient.split(",|;");
        	for(String r : rcps) {
        		recipients.add(r);
            	mailLogger.trace("RCPT TO: " + r);
        	}
        }

        // sending
        public void data(InputStream data) throws DropConnectionException {
        	AuthUser authUser = null;
    		
        	AppConfig appConfig = AppConfig.getConfiguration();
        	String emailDomain = sender.substring(sender.indexOf("@")+ 1);
        	MailDomain mailDomain = null;
    		if (appConfig.getMailDomains().containsKey(emailDomain)) {
    			mailDomain = appConfig.getMailDomains().get(emailDomain);
    		} else {
    			mailDomain = appConfig.getMailDomains().get("default");
    		}
    		
    		// Reached when the domain has no entry and there is no "default" entry either.
    		if (mailDomain == null) {
            	log.error("Target SMTP server not defined");
    			mailLogger.trace("Target SMTP server not defined");
            	throw new DropConnectionException("4.3.5 I3-smtp-relay: System incorrectly configured (Target SMTP server not defined)");
    		}
    		
            // A client that authenticated relays with its own identity; when it did not (null
            // identity), the domain's configured login is used if one exists. With no domain
            // username, authUser stays null and the relay is sent without credentials.
            if (ctx.getAuthenticationHandler() != null) {
            	authUser = (AuthUser)ctx.getAuthenticationHandler().getIdentity();
            	if (authUser == null && mailDomain.getUsername() != null) {
            		authUser = new AuthUser();
            		authUser.setUsername(mailDomain.getUsername());
            		authUser.setPassword(mailDomain.getPassword());
            	}
           	}
            else if (mailDomain.getUsername() != null) {
        		authUser = new AuthUser();
        		authUser.setUsername(mailDomain.getUsername());
        		authUser.setPassword(mailDomain.getPassword());
        	}

            try {
            	RelayClient client = new RelayClient(mailDomain, authUser);
                client.sendMail(sender, recipients.toArray(new String[0]), data);
            } catch (DropConnectionException e) {
            	log.error("Smtp relay error: ", e);
    			mailLogger.trace("Smtp relay error: " + e.getMessage());
            	throw e;
            } catch (RejectException e) {
            	log.error("Smtp relay error: ", e);	
    			mailLogger.trace("Smtp relay error: " + e.getMessage());
            	throw e;
            } catch (Exception e) {
            	log.error("Smtp relay error: ", e);	
            	mailLogger.trace("Smtp relay error: " + e.getClass().getName() + " " + e.getMessage());
            	throw new DropConnectionException("4.6.1 I3-smtp-relay: " + e.getClass().getName() + " " + e.getMessage());
            }
        }

        public void done() {
    		// start was set in the constructor, so this measures the whole session, not just data.
    		String elapsed = Elapsed.getString(start);
    		
    		mailLogger.trace("Elapsed: " + elapsed);
            // Blank lines separate one session's entries from the next in the trace.
            mailLogger.trace("");
            mailLogger.trace("");
            mailLogger.trace("");
            mailLogger.trace("");
            mailLogger.trace("");
    		
        	log.debug("Received (" + elapsed + ")");		
	    }
	}
}
