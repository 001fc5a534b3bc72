/*
 * Robolectric tests of the two background services that poll StandIn and post notifications under
 * fixed ids. A boot broadcast starts CheckNewEventService, whose first check shows the last global
 * message, or the signed-in user's last message instead. CheckUpdateService, which starts with the
 * app, notifies only when the last release is newer than the installed version. firstCheck
 * advances the main looper and then waits in real time, because the check ends off the main
 * thread.
 */
package com.dalrivik.aizheked.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalrivik.aizheked.DalrivikD;
import com.dalrivik.aizheked.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private DalrivikD app;
	private NotificationManager notifications;

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		app = (DalrivikD) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs a CheckNewEventService from its start until its first check has notified. */
	private Notification firstCheck() throws InterruptedException {
		Robolectric.buildService(CheckNewEventService.class).create();
		// Two minutes of looper time make the first check due; the loop then waits up to 100 × 50
		// ms = 5 s for a notification, and the result is null if none comes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
			Thread.sleep(50);
		}
		return shadowOf(notifications).getNotification(R.id.app_notification_event);
	}

	@Test
	public void bootStartsTheEventCheckWhichNotifiesGlobalThenUserMessages() throws Exception {
		// App start has already started CheckUpdateService, so the list is cleared to see only
		// what the boot broadcast starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CheckNewEventService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		StandIn.addGlobalMessage("周末全场八折");
		assertEquals("周末全场八折", firstCheck().tickerText.toString());

		notifications.cancelAll();
		StandIn.addUser("li", "pw");
		StandIn.addMessage("li", "你的优惠被采纳了");
		app.setUserCookie("li", "pw");
		// The global message added above is still StandIn's last one, yet with li signed in the
		// check shows li's message.
		assertEquals("你的优惠被采纳了", firstCheck().tickerText.toString());
	}

	@Test
	public void startChecksForUpdatesAndNotifiesOnlyANewerVersion() throws Exception {
		// Started by the app itself, before any test code runs.
		assertEquals(CheckUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		CheckUpdateService service = Robolectric.buildService(CheckUpdateService.class).create().get();

		StandIn.addRelease("1.1", "更快的上传");
		service.onHandleIntent(null);
		Notification notification = shadowOf(notifications).getNotification(R.id.app_notification_update);
		assertEquals("新版本(1.1)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("更快的上传", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		notifications.cancelAll();
		StandIn.addRelease("1.0", "重新发布");
		service.onHandleIntent(null);
		// The last release is now 1.0, which is not newer than the installed version, so nothing
		// is posted.
		assertNull(shadowOf(notifications).getNotification(R.id.app_notification_update));

		// With versionName 1.9, release 1.10 must count as newer, so versions are compared part by
		// part as numbers (10 > 9) and not as text, where "1.10" sorts before "1.9".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		StandIn.addRelease("1.10", "第十版");
		service.onHandleIntent(null);
		assertEquals("第十版", shadowOf(notifications).getNotification(R.id.app_notification_update).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		notifications.cancelAll();
		// With no releases, StandIn answers 404 with an empty object and no notification follows;
		// the list stays empty for any later test in this JVM, since the seed is loaded only once.
		StandIn.releases.clear();
		service.onHandleIntent(null);
		assertNull(shadowOf(notifications).getNotification(R.id.app_notification_update));
	}
}
