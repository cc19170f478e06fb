package com.mideria.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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

	private HttpServer server;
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
		assertTrue(screen.isFinishing());
		assertEquals(7, shadowOf(screen).getResultCode());
	}

	@Test
	public void theServersProvisioningUrlStartsTheWorkflowAndItsResultIsReturned() throws Exception {
		ExternalActionActivity screen = start(serve("{\"provUrl\":\"myidmcm://provisiondevice/12/guid1/otp=345/https://server.example\",\"carrierId\":\"carrier7\"}"));

		ShadowActivity.IntentForResult workflow = awaitWorkflow(screen);
		assertEquals("{\"jwt\":\"the.jwt\"}", requests.get(0));
		assertEquals(100, workflow.requestCode);
		assertEquals(WorkflowControlActivity.class.getName(), workflow.intent.getComponent().getClassName());
		assertEquals(6, workflow.intent.getIntExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", -1));
		assertEquals("carrier7", workflow.intent.getStringExtra("com.mideria.mcm.EXTRA_CARRIER_ID"));
		assertEquals("345", workflow.intent.getStringExtra("otp"));
		assertEquals("https://server.example", workflow.intent.getStringExtra("url"));

		shadowOf(screen).receiveResult(workflow.intent, Activity.RESULT_OK, new Intent());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void anErrorCodeFromTheServerIsReturned() throws Exception {
		ExternalActionActivity screen = start(serve("{\"errorCode\":\"18\"}"));
		long deadline = System.currentTimeMillis() + 10000;
		while (!screen.isFinishing()) {
			assertTrue("no result", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(18, shadowOf(screen).getResultCode());
	}

	private static ExternalActionActivity start(String url) {
		Intent intent = new Intent().putExtra("com.mideria.mcm.EXTRA_MYID_URL", url).putExtra("com.mideria.mcm.EXTRA_REQUEST", "the.jwt");
		return Robolectric.buildActivity(ExternalActionActivity.class, intent).setup().get();
	}

	/** A local enrolment server that answers with the given reply; returns its URL. */
	private String serve(String reply) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
		while ((started = shadowOf(screen).getNextStartedActivityForResult()) == null) {
			assertTrue("the workflow did not start", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return started;
	}
}
