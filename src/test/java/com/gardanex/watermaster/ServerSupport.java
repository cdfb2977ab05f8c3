package com.gardanex.watermaster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.standin.StandInServer;
import com.gardanex.watermaster.util.CommunicationUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test support: the shared stand-in server, a fresh start of the app's singletons, and waiting
 * for replies that come back on the main looper.
 */
public class ServerSupport {
	private static StandInServer server;
	private static int phone = (int) (System.nanoTime() % 100000000);

	/** The stand-in server, started once per test run on the address AppCommHelper is given. */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(System.getProperty("watermaster.server.ip", "127.0.0.1"));
			server.start();
		}
		return server;
	}

	/** A phone number no other test has used. */
	public static synchronized String newPhone() {
		return String.format("139%08d", ++phone % 100000000);
	}

	/** Forgets what a previous test left in the app's singletons, as a new start of the app does. */
	public static void freshApp() throws Exception {
		for (String name : new String[] {"ResHelper", "AppConnHelper", "SynHelper"}) {
			Class<?> c;
			try {
				c = Class.forName("com.gardanex.watermaster.helper." + name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		CommunicationUtil.setCookie(null);
	}

	/** AppConnHelper as the app gets it, once the silent login it may fire has come back. */
	public static AppConnHelper conn(android.content.Context context) throws Exception {
		AppConnHelper conn = AppConnHelper.getInstance(context);
		Field f = AppConnHelper.class.getDeclaredField("mStartedTag");
		f.setAccessible(true);
		java.util.Set<?> pending = (java.util.Set<?>) f.get(conn);
		await(() -> pending.isEmpty());
		return conn;
	}

	/** The phone reports the app's own task (SysApplication asks for the top activity). */
	public static void topTask(android.content.Context context) {
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new android.content.ComponentName(context, "com.gardanex.watermaster.InitActivity");
		shadowOf((android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
	}

	/** Runs the main looper until the condition holds (replies arrive from background threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one request through AppConnHelper and returns the reply the handler gets. */
	public static String call(Consumer<Handler> request) throws InterruptedException {
		final String[] reply = new String[1];
		final boolean[] got = new boolean[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = (String) msg.obj;
				got[0] = true;
			}
		};
		request.accept(handler);
		await(() -> got[0]);
		return reply[0];
	}
}
