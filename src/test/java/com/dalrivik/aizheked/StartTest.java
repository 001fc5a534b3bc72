/*
 * Starts the app the way a user would: the boot screen, then Main with its five tabs, then the
 * upload guide and the camera or gallery choice, and finally Main's handling of caller extras.
 * Location is switched off before each test, so the first tab uses its default point.
 */
package com.dalrivik.aizheked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalrivik.aizheked.guide.uploadGuide;
import com.dalrivik.aizheked.tabActivity.Fujin;
import com.dalvomex.util.GetGps;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void gpsOff() {
		// Clearing the static best fix stops one test's location from leaking into the next.
		GetGps.bestLocation = null;
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
	}

	@Test
	public void firstStartShowsGuideThenMainWithTabs() {
		BootBg boot = Robolectric.setupActivity(BootBg.class);
		ViewGroup bg = (ViewGroup) boot.findViewById(R.id.bg_view);
		// Clicking the last child of bg_view and idling 800 ms must lead to Main.
		bg.getChildAt(bg.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent next = shadowOf(boot).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());

		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] titles = main.getResources().getStringArray(R.array.tab_title);
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertTrue(main.getCurrentActivity() instanceof Fujin);
		// With no fix, the first tab loads home at the default point, printed with six decimals
		// and fromOutside=true.
		assertEquals(Api.baseUrl + "/home?lat=31.201084&long=121.583509&fromOutside=true", shadowOf(main.webkit).getLastLoadedUrl());
		assertEquals("附近", ((TextView) main.findViewById(R.id.top_title)).getText().toString());

		// A second boot reaches Main after the delay without any click, so the guide is a
		// first-start step.
		BootBg second = Robolectric.setupActivity(BootBg.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(Main.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void takePictureShowsGuideOnceThenCameraChoice() {
		Main main = Robolectric.setupActivity(Main.class);
		// The upload_guide flag starts false, so the guide opens before any choice.
		main.takePicture();
		Intent guideIntent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(uploadGuide.class.getName(), guideIntent.getComponent().getClassName());
		uploadGuide guide = Robolectric.buildActivity(uploadGuide.class, guideIntent).setup().get();
		// Clicking the first child of each step view walks through the guide until it finishes.
		for (int step : new int[] { R.id.upload_guide_step1, R.id.upload_guide_step2, R.id.upload_guide_step3 }) {
			((ViewGroup) guide.findViewById(step)).getChildAt(0).performClick();
		}
		assertTrue(guide.isFinishing());
		// The guide's result code is handed to Main as if the guide had returned, and RESULT_OK
		// there brings up the camera or gallery dialog.
		shadowOf((Activity) main).receiveResult(guideIntent, shadowOf(guide).getResultCode(), null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent upload = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(BusinessUpload.class.getName(), upload.getComponent().getClassName());
		assertEquals("camera", upload.getStringExtra("action"));

		// No activity starts this time, so finishing the guide stored the flag and the dialog
		// opens directly.
		main.takePicture();
		assertEquals(null, shadowOf((Activity) main).getNextStartedActivity());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("image", shadowOf((Activity) main).getNextStartedActivity().getStringExtra("action"));
	}

	@Test
	public void mainReadsTheExtrasOfItsCallers() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("ranking", true);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// The ranking extra is read in onResume and loads the ranking page into the current tab's
		// WebView.
		assertEquals(Api.webRanking, shadowOf(main.webkit).getLastLoadedUrl());

		Intent choose = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("activity", "choose");
		Main chooser = Robolectric.buildActivity(Main.class, choose).setup().get();
		// choose triggers takePicture, which opens the guide because the flag is still unset in
		// this test.
		assertEquals(uploadGuide.class.getName(), shadowOf((Activity) chooser).getNextStartedActivity().getComponent().getClassName());
	}
}
