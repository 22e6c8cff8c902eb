// Stand-in for the hosted telephony server (tests and local runs): one client connection with a look-ahead buffer.
package standin;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Wraps one accepted socket with a growing byte buffer: fill appends each read, peek shows the
 * buffer as one char per byte, and take removes a prefix, so nextDoc and readUntil can search
 * ahead before consuming. startTls passes the unread bytes on as the first bytes of a server-side
 * TLS socket.
 */
final class Link implements Closeable {

	private static final String DOC_END = "</BroadsoftDocument>";

	final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private byte[] buf = new byte[0];

	Link(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	/** Reads more bytes into the buffer; false at the end of the stream. */
	boolean fill() throws IOException {
		byte[] chunk = new byte[8192];
		int n = in.read(chunk);
		if (n < 0)
			return false;
		int old = buf.length;
		buf = Arrays.copyOf(buf, old + n);
		System.arraycopy(chunk, 0, buf, old, n);
		return true;
	}

	int available() {
		return buf.length;
	}

	/** The buffered bytes as text, one char per byte (nothing is consumed). */
	String peek() {
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	/** Removes and returns the first n buffered bytes. */
	byte[] take(int n) {
		byte[] head = Arrays.copyOf(buf, n);
		buf = Arrays.copyOfRange(buf, n, buf.length);
		return head;
	}

	/** Reads up to and including the next end tag; the document as UTF-8 text, null at the end of the stream. */
	String nextDoc() throws IOException {
		while (true) {
			int i = peek().indexOf(DOC_END);
			if (i >= 0) {
				String doc = new String(take(i + DOC_END.length()), StandardCharsets.UTF_8).trim();
				if (!doc.isEmpty())
					return doc;
			} else if (!fill()) {
				return null;
			}
		}
	}

	/** Reads until the buffer holds the given text; its end offset, or -1 at the end of the stream. */
	int readUntil(String text) throws IOException {
		while (true) {
			int i = peek().indexOf(text);
			if (i >= 0)
				return i + text.length();
			if (!fill())
				return -1;
		}
	}

	/** Continues this connection as the server side of TLS; the bytes read so far are the first TLS bytes. */
	Link startTls(SSLContext ssl) throws IOException {
		SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket, new ByteArrayInputStream(buf), true);
		s.setUseClientMode(false);
		buf = new byte[0];
		return new Link(s);
	}

	synchronized void write(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Writes and ignores a failure: the reader thread notices a dead connection. */
	void send(String text) {
		try {
			write(text);
		} catch (IOException e) {
			close();
		}
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
