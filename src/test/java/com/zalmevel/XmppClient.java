/*
 * Talks XMPP over a plain TCP socket to the local server. login performs SASL PLAIN, resource
 * binding and session set-up on the caller's thread, and component performs the component
 * handshake. Both then start a daemon thread that parses every later stanza into a shared inbox.
 * iq, iqWith, await and awaitMessage take matching stanzas out of that inbox under its lock, so
 * replies and pushes may arrive in any order. send is synchronized so that writes from several
 * threads never interleave.
 */
package com.zalmevel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Element;
import org.dom4j.io.XMPPPacketReader;
import org.jivesoftware.openfire.net.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A small XMPP client over a plain socket that keeps whole stanzas: the plugin's replies put several
 * elements directly under the iq.
 */
public class XmppClient implements Closeable {

	/**
	 * Shared by all clients, so request ids q1, q2 and so on never repeat within the JVM.
	 */
	private static final AtomicInteger IDS = new AtomicInteger();

	private final Socket socket;
	private final Writer writer;
	private final Reader input;
	private final XMPPPacketReader reader = new XMPPPacketReader();
	/**
	 * Holds stanzas not yet taken by await and is guarded by its own monitor. Unmatched stanzas
	 * stay here until the client closes.
	 */
	private final LinkedList<Element> inbox = new LinkedList<Element>();
	private String jid;
	private Thread readerThread;

	private XmppClient(int port) throws Exception {
		socket = new Socket("127.0.0.1", port);
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		input = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		// Namespace awareness is needed for the getNamespaceURI checks that tests make on query
		// elements.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(MXParser.class.getName(), null);
		factory.setNamespaceAware(true);
		reader.setXPPFactory(factory);
	}

	public static XmppClient login(String username, String password, String resource) throws Exception {
		XmppClient client = new XmppClient(5222);
		try {
			client.openStream();
			// The PLAIN payload is an empty authorization id, NUL, the user name, NUL and the
			// password, then encoded in Base64.
			String plain = "\0" + username + "\0" + password;
			client.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
					+ Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
			Element answer = client.read();
			if (!"success".equals(answer.getName())) {
				throw new IOException("authentication failed: " + answer.asXML());
			}
			// After SASL success the stream restarts, so a new header and features are exchanged
			// before binding.
			client.openStream();
			client.send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
					+ resource + "</resource></bind></iq>");
			// The bind reply carries the full jid, user@domain/resource.
			client.jid = client.read().element("bind").elementText("jid");
			client.send("<iq type='set' id='session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
			client.read();
			// Until this point read() runs on the caller's thread. The reader must start before
			// presence goes out, so that stanzas the server sends after it, such as stored
			// messages, land in the inbox.
			client.startReading();
			client.send("<presence/>");
		} catch (Exception e) {
			client.close();
			throw e;
		}
		return client;
	}

	/**
	 * Connects an external component (such as the web clients' gateway) as subdomain of the domain.
	 */
	public static XmppClient component(String subdomain, String secret) throws Exception {
		XmppClient client = new XmppClient(5275);
		client.jid = subdomain + "." + OpenfireTestServer.DOMAIN;
		client.send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
				+ client.jid + "'>");
		MXParser parser = client.reader.getXPPParser();
		parser.setInput(client.input);
		// Skips ahead to the server's stream start tag to get its id, which the handshake hashes
		// together with the secret.
		for (int event = parser.getEventType(); event != XmlPullParser.START_TAG; ) {
			event = parser.next();
		}
		client.send("<handshake>" + DigestUtils.sha1Hex(parser.getAttributeValue("", "id") + secret) + "</handshake>");
		if (!"handshake".equals(client.read().getName())) {
			client.close();
			throw new IOException("component refused");
		}
		client.startReading();
		return client;
	}

	public String getJid() {
		return jid;
	}

	private void openStream() throws Exception {
		send("<?xml version='1.0'?><stream:stream to='" + OpenfireTestServer.DOMAIN
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		MXParser parser = reader.getXPPParser();
		// Setting the input again makes the parser start a fresh stream document on the same
		// socket.
		parser.setInput(input);
		for (int event = parser.getEventType(); event != XmlPullParser.START_TAG; ) {
			event = parser.next();
		}
		read(); // stream features
	}

	private Element read() throws Exception {
		// Blocks until one complete stanza under the stream element is parsed.
		return reader.parseDocument().getRootElement();
	}

	private void startReading() {
		readerThread = new Thread(() -> {
			try {
				// Loops until read throws, which happens once the stream or socket is closed.
				while (true) {
					Element stanza = read();
					synchronized (inbox) {
						inbox.add(stanza);
						inbox.notifyAll();
					}
				}
			} catch (Exception e) {
				// the stream ended
			}
		}, "XmppClient-" + jid);
		readerThread.setDaemon(true);
		readerThread.start();
	}

	public synchronized void send(String xml) throws IOException {
		writer.write(xml);
		writer.flush();
	}

	/**
	 * Sends an iq with one query child in the namespace and returns the answer with its id.
	 */
	public Element iq(String type, String namespace, String queryContent) throws Exception {
		return iqWith(type, "<query xmlns='" + namespace + "'>" + queryContent + "</query>");
	}

	/**
	 * Sends an iq with the given child and returns the answer with its id.
	 */
	public Element iqWith(String type, String child) throws Exception {
		String id = "q" + IDS.incrementAndGet();
		send("<iq type='" + type + "' id='" + id + "'>" + child + "</iq>");
		Element reply = await(e -> "iq".equals(e.getName()) && id.equals(e.attributeValue("id")), 10000);
		if (reply == null) {
			throw new AssertionError("no answer to " + child);
		}
		return reply;
	}

	/**
	 * Takes the first received stanza that matches, waiting up to the given time; null when none came.
	 */
	public Element await(Predicate<Element> match, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		synchronized (inbox) {
			while (true) {
				// Scans the inbox in arrival order and removes only the first match. Other stanzas
				// stay for later calls.
				for (Iterator<Element> it = inbox.iterator(); it.hasNext(); ) {
					Element stanza = it.next();
					if (match.test(stanza)) {
						it.remove();
						return stanza;
					}
				}
				long left = deadline - System.currentTimeMillis();
				// This check comes before wait because wait(0) would block forever. With millis 0,
				// the inbox is scanned once and null is returned.
				if (left <= 0) {
					return null;
				}
				inbox.wait(left);
			}
		}
	}

	/**
	 * The next chat message body that starts with the prefix.
	 */
	public String awaitMessage(String prefix, long millis) throws InterruptedException {
		Element message = await(e -> "message".equals(e.getName()) && e.elementText("body") != null
				&& e.elementText("body").startsWith(prefix), millis);
		return message == null ? null : message.elementText("body");
	}

	/**
	 * Ends the stream and waits until the server closed it, so the session is gone before the next log-in.
	 */
	@Override
	public void close() {
		try {
			// Failures are ignored so that close never throws and the socket below is always
			// closed. The reader thread ends once parsing fails on the closed stream.
			send("</stream:stream>");
			if (readerThread != null) {
				readerThread.join(3000);
			}
		} catch (IOException | InterruptedException ignored) {
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
