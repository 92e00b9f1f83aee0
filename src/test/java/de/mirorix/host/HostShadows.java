/*
 * Each class that has no @Implementation method sends every call to the real Android code.
 * ParentActivity, RealActivityGroup and RealTabActivity follow the framework's own class chain,
 * because Robolectric needs the shadow of a subclass to extend the shadow of its superclass, so
 * all three share getParent.
 */
package de.mirorix.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host configuration only: gives back the real framework behaviour of TabHost, TabActivity and ActivityGroup,
 * which Robolectric replaces with simplified shadows (listed in robolectric.properties).
 */
public class HostShadows {
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(android.app.Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@Implementation
		protected android.app.Activity getParent() {
			// Reads the framework's mParent field, so an activity hosted by an ActivityGroup or
			// TabActivity reports that host as its parent.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(android.app.ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context c, android.content.Intent i) {
			// Treats every intent, from any context, as a normal activity intent.
			return false;
		}
	}
}
