/*
 * Tests the screen that handles a provisioning request from another app, using the JDK HttpServer
 * bound to a loopback port as the enrolment server. The screen posts the request JWT to that
 * server. It then either returns the server's error code as its result or starts the workflow
 * screen in provisioning mode. The second test follows the request into that workflow, using
 * helpers from WorkflowControlActivityTest, and checks which message reaches the host thread's
 * queue.
 */
package com.mideria.dialog;

import static com.mideria.mcm.WorkflowControlActivityTest.assertMessage;
import static com.mideria.mcm.WorkflowControlActivityTest.nextForResult;
import static com.mideria.mcm.WorkflowControlActivityTest.queuedDuring;
import static com.mideria.mcm.WorkflowControlActivityTest.startWca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostMessageType;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.QueuedMessage;
import com.mideria.mcm.WorkflowControlActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Provisioning started by another app: it sends a JWT and the enrolment server's URL. */
@RunWith(RobolectricTestRunner.class)
public class ExternalActionActivityTest {

	/**
	 * Set by serve and stopped after each test with no delay; it stays null in tests that never
	 * call serve.
	 */
	private HttpServer server;
	/**
	 * Request bodies in arrival order, added from the server's handler.
	 */
	private final List<String> requests = new ArrayList<>();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void anEmptyServerUrlReturnsSeven() {
		ExternalActionActivity screen = start("");
		// With an empty server URL the screen is already finishing when setup returns, and its
		// result code is 7.
		assertTrue(screen.isFinishing());
		assertEquals(7, shadowOf(screen).getResultCode());
	}

	@Test
	public void theServersProvisioningUrlAndCarrierIdAreProvisionedOnceTheClientIsValid() throws Exception {
		// A host thread is started behind the licence check first, so that queuedDuring has a host
		// whose queued messages it can collect.
		HostThread host = BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		// The provUrl link carries job 12, guid guid1, otp 345 and the server URL. These reach the
		// eProvisionDevice message as 345, 12 and guid1, and the URL reaches the workflow
		// properties.
		ExternalActionActivity screen = start(serve("{\"provUrl\":\"myidmcm://provisiondevice/12/guid1/otp=345/https://server.example\",\"carrierId\":\"carrier7\"}"));

		ShadowActivity.IntentForResult workflow = awaitWorkflow(screen);
		// The only request body is the JWT from EXTRA_REQUEST, wrapped in a JSON object under the
		// key jwt.
		assertEquals("{\"jwt\":\"the.jwt\"}", requests.get(0));
		assertEquals(100, workflow.requestCode);
		assertEquals(WorkflowControlActivity.class.getName(), workflow.intent.getComponent().getClassName());
		assertEquals(6, workflow.intent.getIntExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", -1));

		// The engine keeps the carrier id as the device identifier; the workflow then waits for a valid client
		WorkflowControlActivity wca = startWca(workflow.intent);
		assertEquals("carrier7", HostThreadWrapper.getInstance().getWorkflowProperties().getCarrierId());
		ShadowActivity.IntentForResult wait = nextForResult(WaitingForValidClientActivity.class, 6);
		// Exactly one message may be queued while the waiting screen reports success, and it must
		// be the provision request.
		List<QueuedMessage> queued = queuedDuring(host, () -> shadowOf(wca).receiveResult(wait.intent, Activity.RESULT_OK, null));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.eProvisionDevice, "345", "12", "guid1");
		// The part of the link after the otp segment becomes the workflow URL.
		assertEquals("https://server.example", HostThreadWrapper.getInstance().getWorkflowProperties().getUrl());
	}

	@Test
	public void anErrorCodeFromTheServerIsReturned() throws Exception {
		ExternalActionActivity screen = start(serve("{\"errorCode\":\"18\"}"));
		long deadline = System.currentTimeMillis() + 10000;
		// The reply arrives on the server's thread, so the main looper is idled until the screen
		// finishes, failing after ten seconds.
		while (!screen.isFinishing()) {
			assertTrue("no result", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The errorCode string "18" comes back as the integer result code 18.
		assertEquals(18, shadowOf(screen).getResultCode());
	}

	private static ExternalActionActivity start(String url) {
		// The server URL travels as EXTRA_MYID_URL and the JWT as EXTRA_REQUEST.
		Intent intent = new Intent().putExtra("com.mideria.mcm.EXTRA_MYID_URL", url).putExtra("com.mideria.mcm.EXTRA_REQUEST", "the.jwt");
		return Robolectric.buildActivity(ExternalActionActivity.class, intent).setup().get();
	}

	/** A local enrolment server that answers with the given reply; returns its URL. */
	private String serve(String reply) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when
		// building the URL. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, so the screen must post to it under the given base URL. Every
		// request gets status 200, a length equal to the reply's UTF-8 bytes, and the same reply.
		server.createContext("/EnrollIdentityAgent/EnrollIdentityAgent", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static ShadowActivity.IntentForResult awaitWorkflow(ExternalActionActivity screen) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		ShadowActivity.IntentForResult started;
		// Each call takes the next recorded start off the list, so polling stops at the first
		// activity started for a result.
		while ((started = shadowOf(screen).getNextStartedActivityForResult()) == null) {
			assertTrue("the workflow did not start", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return started;
	}
}
