/*
 * Runs an HTTP server on a free loopback port that answers every path with 200 and no body, and
 * queues each request's path and query in arrival order. The constructor publishes the port
 * through a system property and close clears it, so the server belongs in try-with-resources.
 * next() waits for one queued report.
 */
package com.brilavik.beautiecam;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A push server on this machine that records what the app reports; the app is pointed at it with
 * the beautiecam.pushServer setting.
 */
public class ReportServer implements AutoCloseable {
	private final HttpServer server;
	private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();

	public ReportServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.add(exchange.getRequestURI().toString());
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("beautiecam.pushServer", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** The next report, such as "/pns?id=7&type=c", or null when none comes within two seconds. */
	public String next() throws InterruptedException {
		// Returns null after two seconds without a report, which tests use to show that nothing
		// else was sent.
		return reports.poll(2, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		System.clearProperty("beautiecam.pushServer");
		server.stop(0);
	}
}
