package com.sollario.jp.run;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's built-in ShadowTabHost / ShadowTabSpec / ShadowTabActivity / ShadowActivityGroup
 * replace the tab machinery with fakes (no TabWidget, no child activities). These empty shadows
 * take their place (listed in robolectric.properties "shadows="), so the real Android code runs
 * and LocalActivityManager really starts the child activities.
 */
public final class RealTabs {
  private RealTabs() {}

  /**
   * With no methods of its own, this shadow only displaces the built-in fake. The view-group
   * behaviour comes from ShadowViewGroup.
   */
  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {}

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {}

  /** ShadowActivity keeps getParent() in a field of its own that stays null: give the real parent. */
  @Implements(Activity.class)
  public static class RealParent extends ShadowActivity {
    @RealObject Activity real;

    @Implementation
    protected Activity getParent() {
      // The real Activity sets mParent when it is attached as a child. Reading that field bypasses
      // ShadowActivity's own copy.
      return ReflectionHelpers.getField(real, "mParent");
    }
  }

  /**
   * ActivityGroup and TabActivity need their own shadow entries so that they also report the real
   * parent.
   */
  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends RealParent {}

  @Implements(TabActivity.class)
  public static class RealTabActivity extends RealActivityGroup {}

  /**
   * ActivityThread.startActivityNow (used by LocalActivityManager) asks this with
   * ActivityThread.mSystemContext, which is null under Robolectric (NPE), and its package manager
   * call is not supported either. There is no SDK sandbox here: answer false.
   */
  @Implements(
      className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
      isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
      return false;
    }
  }
}
