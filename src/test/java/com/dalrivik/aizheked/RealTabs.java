/*
 * Groups Robolectric shadow classes; each nested class shadows the class its @Implements names.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that replace Robolectric's fake tabs, so that the framework's own TabHost starts each
 * tab's activity inside Main (registered in robolectric.properties).
 */
public class RealTabs {

	/**
	 * The empty bodies fake no method, so TabHost and TabSpec run their framework code.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		/**
		 * When the shadow knows no parent, the real activity's mParent field is read instead,
		 * which is where an activity embedded in Main holds its host.
		 */
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/**
	 * ActivityGroup and TabActivity get the same getParent override through these subclasses.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends ChildActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ChildActivity {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class Sandbox {
		/**
		 * Reporting no intent as a sandbox activity intent keeps activity starts on the ordinary
		 * path.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
