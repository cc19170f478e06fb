/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry serves: broadcasts
 * inside this process only. sendBroadcast returns at once; each receiver whose filter matches the
 * intent gets it later on the main looper, if it is still registered then.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		List<IntentFilter> filters = receivers.get(receiver);
		if (filters == null) {
			filters = new ArrayList<>();
			receivers.put(receiver, filters);
		}
		filters.add(filter);
	}

	// Removes every filter the receiver was registered with.
	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.remove(receiver);
	}

	public synchronized boolean sendBroadcast(final Intent intent) {
		boolean matched = false;
		for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
			for (IntentFilter filter : entry.getValue()) {
				if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					final BroadcastReceiver receiver = entry.getKey();
					matched = true;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isRegistered(receiver)) {
								receiver.onReceive(appContext, intent);
							}
						}
					});
					break;
				}
			}
		}
		return matched;
	}

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {
		return receivers.containsKey(receiver);
	}
}
