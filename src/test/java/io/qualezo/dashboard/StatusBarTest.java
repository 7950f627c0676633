package io.qualezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowInsets;
import io.qualezo.testing.WebApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
  private static boolean requestedVisible(WebApp app, int types) {
    return (app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & types) != 0;
  }

  @Test
  public void setStatusBarHiddenIsStoredAndAppliedToTheWindow() {
    WebApp app = WebApp.start();
    // The window in front: the navigation bar is hidden, the status bar too by default.
    app.controller.windowFocusChanged(true);
    assertFalse(requestedVisible(app, WindowInsets.Type.navigationBars()));
    assertFalse(requestedVisible(app, WindowInsets.Type.statusBars()));

    app.js("QualezoStatusBarAndroidInterface", "setStatusBarHidden", false);
    assertTrue(requestedVisible(app, WindowInsets.Type.statusBars()));
    assertFalse(app.activity.getSharedPreferences("qualezo.ui.preferences", Context.MODE_PRIVATE)
      .getBoolean("statusBarHidden", true));
    // The stored choice holds when the app comes back and the bars are applied again.
    app.controller.pause().resume();
    app.controller.windowFocusChanged(true);
    assertTrue(requestedVisible(app, WindowInsets.Type.statusBars()));
    assertFalse(requestedVisible(app, WindowInsets.Type.navigationBars()));

    app.js("QualezoStatusBarAndroidInterface", "setStatusBarHidden", true);
    assertFalse(requestedVisible(app, WindowInsets.Type.statusBars()));
    assertEquals(true, app.activity.getSharedPreferences("qualezo.ui.preferences", Context.MODE_PRIVATE)
      .getBoolean("statusBarHidden", false));
  }
}
