package com.mideria.mcm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Tests begin behind the licence check: start() is refused, as it always is, and this then
 * creates by reflection what HostThreadWrapper.initActivity creates after the check (workflow
 * properties, secure element, host thread). Test code only.
 */
public final class BehindLicenceCheck {

	private BehindLicenceCheck() {
	}

	public static HostThread start(Context activity) throws Exception {
		return start(activity, false, null);
	}

	public static HostThread start(Context activity, boolean headless, HostCallback hostCallback) throws Exception {
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		try {
			wrapper.start(activity, headless, hostCallback);
			fail("the licence check let the start through");
		} catch (UnlicencedException refused) {
			// expected: the environment is set up, nothing after the check ran
		}
		stop();
		set(wrapper, "workflowProperties", new WorkflowProperties());
		Context applicationContext = activity.getApplicationContext();
		call(wrapper, "configureWorkflowProperties", new Class<?>[] {Context.class}, applicationContext);
		call(wrapper, "createSecureElement", new Class<?>[] {Context.class}, applicationContext);
		call(wrapper, "startHostThread", new Class<?>[] {Context.class, Boolean.class, HostCallback.class},
				activity, headless, hostCallback);
		HostThread hostThread = wrapper.getHostThread();
		awaitIdle(hostThread);
		return hostThread;
	}

	/** Ends the host thread of an earlier test, so each test gets its own. */
	public static void stop() throws Exception {
		HostThread hostThread = HostThreadWrapper.getInstance().getHostThread();
		if (hostThread != null) {
			hostThread.requestStop();
			hostThread.interrupt();
			hostThread.join(5000);
			set(HostThreadWrapper.getInstance(), "hostThread", null);
		}
	}

	/** Waits until the host thread waits for its next message, then runs the main looper's broadcasts. */
	public static void awaitIdle(HostThread hostThread) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (hostThread.getState() != Thread.State.WAITING || !queueEmpty(hostThread)) {
			if (System.currentTimeMillis() > deadline) {
				fail("host thread did not settle: " + hostThread.getState());
			}
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean queueEmpty(HostThread hostThread) throws Exception {
		synchronized (hostThread) {
			return ((java.util.List<?>) get(hostThread, "messageQueue")).isEmpty();
		}
	}

	public static Object get(Object target, String field) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	public static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Runs the main looper until the condition holds (non-null, or true). */
	public static <T> T await(Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		T value;
		while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return value;
	}

	public static void call(Object target, String method, Class<?>[] types, Object... args) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(target, args);
	}
}
