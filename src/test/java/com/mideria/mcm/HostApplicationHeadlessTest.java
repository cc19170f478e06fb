/*
 * Checks the headless host application by routing every HostCallback call through a dynamic proxy
 * that appends the method name and its arguments to calls, then comparing that record with what
 * each notification or prompt should produce. startHeadless starts the host thread through
 * BehindLicenceCheck with headless set and the proxy as callback, and takes the current
 * application from it. Notifications are checked on the test thread. Prompts run on threads of
 * their own; either answered replies once the prompt thread waits, or answersAtOnce replies from
 * inside the callback, before the prompt begins to wait.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HostApplicationHeadlessTest {

	/**
	 * Synchronized because the proxy adds entries from prompt threads while the test thread reads
	 * the list.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Keyed by callback method name; the proxy runs the entry on the thread that made the call, so
	 * an answer can arrive before the prompt waits.
	 */
	private final Map<String, Runnable> answersAtOnce = new HashMap<>();
	private HostApplicationHeadless app;
	private Activity activity;

	@Test
	public void headlessStartForwardsEachNotificationToTheHostCallback() throws Exception {
		HostThread host = startHeadless();

		app.abort(3, "stopped");
		app.displayErrorDialog("Title", "Message");
		app.localError(7, "bad");
		app.localError(8, "bad", "unit", "0", "detail");
		app.remoteError(1, "Msg", "Detail", "Title", "Sub", "dup");
		Bundle progress = new Bundle();
		progress.putString("caption", "working");
		app.showProgressView(progress);
		app.provisionDeviceDone("0", "", "", "", false);
		// The two-argument localError is recorded as onCodeMessage, and the five-argument form as
		// onErrorDetails with a null fourth value, although "0" was passed; remoteError reports
		// the contact_your_administrator text in place of "Title".
		assertEquals(Arrays.asList("onFailure[3, stopped]", "onMessage[Title, Message]", "onCodeMessage[7, bad]",
				"onErrorDetails[8, bad, unit, null, detail]",
				"onAction[" + activity.getString(R.string.contact_your_administrator) + ", Detail, Sub, dup]",
				"onState[" + progress + "]", "onDone[]"), calls);

		// The job id and the PFX password are answered from the workflow without asking the host
		assertEquals(host.getJobId(), app.getAnswerToQuestion(HostApplication.JOB_ID_TRANSLATION_ID, "", ""));
		// Neither answer goes through the proxy, which the unchanged count of 7 below confirms.
		assertEquals(host.getOtp(), app.getAnswerToQuestion(HostApplication.PFX_PWD_TRANSLATION_ID, "", ""));
		assertEquals(7, calls.size());
	}

	@Test
	public void headlessPromptsWaitForTheHostsAnswer() throws Exception {
		startHeadless();

		// Each case gives the prompt, the single record it must make, and the answer the host then
		// supplies.
		assertEquals("1234", answered(() -> app.promptForUserPin(2, true), "onFlag[2, true]", () -> app.setPin("1234")));
		assertEquals("5678", answered(() -> app.promptForNewUserPinWithConfirmAndPolicy("t", "t2", "p1", "p2", "policy", 1, 8, "font"),
				"onRecord[t, t2, p1, p2, policy, 1, 8, font]", () -> app.setPin("5678")));
		assertEquals("A-1", answered(() -> app.getAnswerToQuestion("891000", "q", "values"),
				"onMessageDetail[" + activity.getString(R.string.app_name) + ", , values]", () -> app.setAnswer("A-1")));
		assertEquals(0, (int) answered(() -> app.promptForPassPhrases("Questions", new String[] {"q1", "q2"}, null),
				"onList[Questions, [q1, q2]]", () -> app.setSecurityQuestions(new String[] {"a1", "a2"})));
		// Option key "890004" turns the title "T" into the cancel_mobile_identity_reason text.
		assertEquals(1, (int) answered(() -> app.promptForSelectOption("T", "890004", "details", new String[] {"b1", "b2"},
				new String[] {"d1", "d2"}, new String[] {"k1", "k2"}),
				"onDetailsArray[" + activity.getString(R.string.cancel_mobile_identity_reason) + ", null, , details, [, ]]",
				() -> app.setSelectedOption(1)));
		assertEquals("9999", answered(() -> app.remotePinUnlock("serial", "msg"), "onWarning[serial, msg]",
				() -> app.setRemoteUnlockPinData("9999", "msg")));
		assertEquals("OTP-2", answered(() -> app.promptForRetryOTP(5), "onCode[5]", () -> app.setOTP("OTP-2")));

		// An aborted workflow asks nothing more
		app.cancel();
		// Runs on the test thread, so this returns null only if no prompt blocks after cancel; a
		// prompt that did block would hang the test.
		assertNull(app.promptForUserPin(2, true));
		// Seven prompts add one record each; cancel and the final prompt add none.
		assertEquals(7, calls.size());
	}

	@Test
	public void answersTheHostGivesBeforeThePromptWaitsAreKept() throws Exception {
		startHeadless();
		// Each entry answers and unlocks while still inside the callback, before the prompt has
		// started to wait.
		answersAtOnce.put("onRecord", () -> { app.setPin("5678"); app.unlock(); });
		answersAtOnce.put("onMessageDetail", () -> { app.setAnswer("A-1"); app.unlock(); });
		answersAtOnce.put("onDetailsArray", () -> { app.setSelectedOption(1); app.unlock(); });
		answersAtOnce.put("onCode", () -> { app.setOTP("OTP-2"); app.unlock(); });

		// All four prompts run one after another on a single thread, in this order.
		FutureTask<List<Object>> engine = new FutureTask<>(() -> Arrays.asList(
				app.promptForNewUserPinWithConfirmAndPolicy("t", "t2", "p1", "p2", "policy", 1, 8, "font"),
				app.getAnswerToQuestion("891000", "q", "values"),
				app.promptForSelectOption("T", "890004", "details", new String[] {"b1", "b2"},
						new String[] {"d1", "d2"}, new String[] {"k1", "k2"}),
				app.promptForRetryOTP(5)));
		new Thread(engine).start();
		// If an early answer were lost, a prompt would wait for ever and get would throw a
		// TimeoutException after 5 seconds.
		assertEquals(Arrays.asList("5678", "A-1", 1, "OTP-2"), engine.get(5, TimeUnit.SECONDS));
	}

	private HostThread startHeadless() throws Exception {
		HostCallback callback = (HostCallback) Proxy.newProxyInstance(HostCallback.class.getClassLoader(),
				new Class<?>[] {HostCallback.class}, (proxy, method, args) -> {
					// Methods with no parameters pass null args, so onDone is recorded as
					// "onDone[]".
					calls.add(method.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
					answersAtOnce.getOrDefault(method.getName(), () -> { }).run();
					return null;
				});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// headless true is the reason getCurrentApplication can be cast to
		// HostApplicationHeadless.
		HostThread host = BehindLicenceCheck.start(activity, true, callback);
		app = (HostApplicationHeadless) host.getCurrentApplication();
		return host;
	}

	/** Runs the prompt as the engine would, on a thread of its own; answers once it waits for the host. */
	private <T> T answered(Callable<T> prompt, String expectedCall, Runnable answer) throws Exception {
		FutureTask<T> engine = new FutureTask<>(prompt);
		Thread engineThread = new Thread(engine);
		// Taken before the prompt thread starts, so calls.get(before) is the first record that
		// this prompt adds.
		int before = calls.size();
		engineThread.start();
		long deadline = System.currentTimeMillis() + 5000;
		// WAITING marks the point where the prompt is blocked waiting for the host; after 5
		// seconds without it, the test fails.
		while (engineThread.getState() != Thread.State.WAITING) {
			if (System.currentTimeMillis() > deadline) {
				fail("the prompt did not wait for the host: " + engineThread.getState());
			}
			Thread.sleep(5);
		}
		assertEquals(expectedCall, calls.get(before));
		answer.run();
		// The answer is set first and unlock follows, so the released prompt reads the new value.
		app.unlock();
		return engine.get(5, TimeUnit.SECONDS);
	}
}
