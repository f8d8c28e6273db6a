/*
 * Checks BlockerActivityUtil's blocking hand-off. A worker thread calls startBlockerActivity and
 * stays blocked until the started activity sets its result and calls finishBlockerActivity; the
 * result code and extras then reach the worker. A second test checks that XCoreWrapperAsyncCaller
 * invokes a private method reflectively on a thread other than the main looper's thread. The ran
 * latch and the ranOn field are shared only between work() and that test.
 */
package com.nortevia.xecure.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlockerActivityUtilTest {
	/**
	 * work() counts this down once, so the test waits for the call for up to five seconds instead
	 * of racing it.
	 */
	private final CountDownLatch ran = new CountDownLatch(1);
	/**
	 * Volatile because work() writes it on another thread and the test thread reads it.
	 */
	private volatile Thread ranOn;

	/** Plays a password window: result with a password that it wipes right after, as the SDK's windows do. */
	public static class PasswordWindow extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getParam returns the BlockerActivityResult tied to this intent, and the result must
			// be set on it before finishBlockerActivity releases the caller.
			BlockerActivityResult param = BlockerActivityUtil.getParam(this, getIntent());
			byte[] password = "secret12!".getBytes();
			param.setBlockerResult(RESULT_OK, new Intent().putExtra("password_key", password).putExtra("media_id_key", 1401));
			Arrays.fill(password, (byte) 0);
			finish();
			BlockerActivityUtil.finishBlockerActivity(param);
		}
	}

	@Test
	public void startedFromWorkerReturnsTheActivityResultAndData() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous Runnable pass its result back to the test thread.
		final BlockerActivityResult[] result = new BlockerActivityResult[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				result[0] = BlockerActivityUtil.startBlockerActivity(app, new Intent(app, PasswordWindow.class));
			}
		});
		worker.start();
		Intent started = null;
		// Polls up to 500 times, idling the main looper and sleeping 10 ms between tries (about
		// five seconds at most), until the worker's start request reaches the application.
		for (int i = 0; i < 500 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedActivity();
			if (started == null) Thread.sleep(10);
		}
		assertNotNull(started);
		// The start comes from an application context, not an activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The worker is still alive here, which shows that startBlockerActivity blocks until the
		// window answers.
		assertTrue(worker.isAlive());
		// create() alone runs onCreate, which sets the result and releases the worker.
		Robolectric.buildActivity(PasswordWindow.class, started).create();
		worker.join(5000);
		assertEquals(Activity.RESULT_OK, result[0].getResultCode());
		assertArrayEquals("secret12!".getBytes(), result[0].getResultData().getByteArrayExtra("password_key"));
		assertEquals(1401, result[0].getResultData().getIntExtra("media_id_key", 0));
		// After the hand-off, getParam yields null for the same intent, even with a null context.
		assertNull(BlockerActivityUtil.getParam(null, started));
	}

	/**
	 * Reached only reflectively through getDeclaredMethod("work"), hence the unused warning.
	 */
	@SuppressWarnings("unused")
	private void work() {
		ranOn = Thread.currentThread();
		ran.countDown();
	}

	@Test
	public void asyncCallerRunsThePrivateMethodOffTheMainThread() throws Exception {
		new XCoreWrapperAsyncCaller().execute(new XCoreWrapperAsyncParam(getClass().getDeclaredMethod("work"), this));
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), ranOn);
	}
}
