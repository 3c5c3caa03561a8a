/*
 * Opens a new socket for each call and writes the request as UTF-8. It then half-closes the output
 * so the server sees the end of the request. It reads until the server closes its side and returns
 * the whole answer as one UTF-8 string; the request and the answer are both logged in full.
 */
package zenbenor.operator.tcp;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends one XML request per connection to the storage system's server and returns its answer.
 */
public class TCPClient {
	private Configuration cfg;
	private Logger log;

	public TCPClient(Configuration cfg, Logger log) {
		this.cfg = cfg;
		this.log = log;
	}

	public String Send(String request) throws UnknownHostException, IOException {
		log.log(new Throwable(), "request: " + request);
		try (Socket socket = new Socket()) {
			// Connecting waits at most 5 s; after that each read waits at most 15 s before an
			// IOException.
			socket.connect(new InetSocketAddress(cfg.ServerHost, cfg.ServerPort), 5000);
			socket.setSoTimeout(15000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// Without this half-close, a server that reads to end of stream would never start
			// answering.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			in.transferTo(answer);
			String text = answer.toString(StandardCharsets.UTF_8);
			log.log(new Throwable(), "answer: " + text);
			return text;
		}
	}
}
