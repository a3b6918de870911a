/*
 * Starts MainActivity and checks, through WebLayer, what the page sees. That covers the load URL,
 * the served index using the --sat variable, and the inset script. It also checks getInsets with
 * the status bar as fallback and setBarStyle's bar icon colours. The static insetTop and
 * insetBottom fields are reset before each start so values set by one test do not reach the next.
 */
package ru.alretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebLayer page;

  @Before
  public void start() {
    // Static fields outlive the activity, so they are zeroed before each setup.
    MainActivity.insetTop = MainActivity.insetBottom = 0f;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    page = new WebLayer(activity);
  }

  @Test
  public void startLoadsThePageEdgeToEdgeWithInsets() throws Exception {
    assertEquals("https://localhost", page.loadedUrl());
    assertTrue(page.serve("https://localhost/").contains("var(--sat"));
    // Under SDK 35 the bars are transparent and the decor edge to edge whatever the app asks.
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    // With no inset recorded, top falls back to the 24 px status bar height under Robolectric, and
    // bottom is 0.
    String insets = "r.setProperty('--sat','24.0px');r.setProperty('--sab','0.0px')";
    assertTrue(page.lastScript(), page.lastScript().contains(insets));

    // Another script is evaluated first, so the inset script seen after pause and resume proves
    // that resuming evaluates it again.
    activity.getBridge().getWebView().evaluateJavascript("other()", null);
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.lastScript().contains(insets));
  }

  @Test
  public void getInsetsAnswersTopAndBottomWithTheStatusBarAsFallback() throws Exception {
    // Zero counts as unknown, so the status bar height of 24 is answered instead. Nonzero values
    // are answered as they are.
    MainActivity.insetTop = 0f;
    JSONObject data = page.call("getInsets", "{}").getJSONObject("data");
    assertEquals(24.0, data.getDouble("top"), 0.01);

    MainActivity.insetTop = 30f;
    MainActivity.insetBottom = 16f;
    data = page.call("getInsets", "{}").getJSONObject("data");
    assertEquals(30.0, data.getDouble("top"), 0.01);
    assertEquals(16.0, data.getDouble("bottom"), 0.01);
  }

  @Test
  public void setBarStyleTurnsTheBarIconsDarkOnlyForLight() throws Exception {
    WindowInsetsControllerCompat bars =
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    // light true gives light bar appearance, meaning dark icons. Options with no light field turn
    // both bars back.
    assertTrue(page.call("setBarStyle", "{\"light\":true}").getBoolean("success"));
    assertTrue(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());

    page.call("setBarStyle", "{}");
    assertFalse(bars.isAppearanceLightStatusBars());
    assertFalse(bars.isAppearanceLightNavigationBars());
  }
}
