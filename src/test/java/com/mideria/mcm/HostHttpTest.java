/*
 * Tests how the host thread's HTTP client sends SOAP requests. The first test runs a real
 * HttpServer on loopback and records what arrives, then checks the method, path, content type and
 * UTF-8 body. It also checks the status code, response text and error code of the returned result
 * object, first for a 200 answer and then for a 500 answer. The second test removes every network
 * and targets a port nothing listens on. It expects error code -1009 and a diagnostic log entry.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mideria.logging.ApplicationFile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostHttpTest {

	@Test
	public void soapRequestIsPostedAndTheAnswerAndStatusComeBack() throws Exception {
		HostThread hostThread = BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		// The server handler runs on its own thread and fills these slots before the test reads
		// them. Slot 0 holds the method and URI, slot 1 the Content-Type header and slot 2 the
		// body decoded as UTF-8.
		AtomicReferenceArray<String> seen = new AtomicReferenceArray<>(3);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				seen.set(0, exchange.getRequestMethod() + " " + exchange.getRequestURI());
				seen.set(1, exchange.getRequestHeaders().getFirst("Content-Type"));
				seen.set(2, body.toString(StandardCharsets.UTF_8.name()));
			}
			// Any path ending in "fail" gets status 500 but still a body. The second request uses
			// this to show that a non-200 answer leaves response null even though a body was sent.
			boolean fail = exchange.getRequestURI().getPath().endsWith("fail");
			byte[] answer = "<Envelope>\r\n<ok/></Envelope>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/web/soap";
			Object result = hostThread.getHttp().sendSoapRequest("<Envelope>é</Envelope>", base);

			assertEquals("POST /web/soap", seen.get(0));
			assertEquals("text/xml; charset=utf-8", seen.get(1));
			assertEquals("<Envelope>é</Envelope>", seen.get(2));
			assertEquals(200, BehindLicenceCheck.get(result, "responseStatusCode"));
			assertEquals("<Envelope>\n<ok/></Envelope>\n", BehindLicenceCheck.get(result, "response"));
			assertEquals(0, BehindLicenceCheck.get(result, "responseErrorCode"));

			result = hostThread.getHttp().sendSoapRequest("<Envelope/>", base + "/fail");
			assertEquals(500, BehindLicenceCheck.get(result, "responseStatusCode"));
			assertNull(BehindLicenceCheck.get(result, "response"));
		} finally {
			// Stopping with no delay frees the port even when an assertion above has already
			// failed.
			server.stop(0);
		}
	}

	@Test
	public void failedConnectionIsReportedAndLogged() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HostThread hostThread = BehindLicenceCheck.start(activity);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		int closedPort;
		// Binding a socket and closing it at once gives a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}

		Object result = hostThread.getHttp().sendSoapRequest("<Envelope/>", "http://127.0.0.1:" + closedPort + "/soap");

		assertEquals(0, BehindLicenceCheck.get(result, "responseStatusCode"));
		assertNull(BehindLicenceCheck.get(result, "response"));
		// A failed connection gives status 0, no response and error code -1009, in contrast to the
		// 500 case, which sends a body but has no error code set.
		assertEquals(-1009, BehindLicenceCheck.get(result, "responseErrorCode"));
		String log = new ApplicationFile("DiagnosticLog.txt").readFromFile();
		assertTrue(log, log.contains("Exception caught in networking code: "));
		assertTrue(log, log.contains("No active network connection"));
	}
}
