/*
 * Drives the BankNotifications plugin the way the page does, through WebLayer's bridge messages
 * sent to a started MainActivity, and reads each call's answer. Tests bind a
 * BankNotificationService on demand to move between the disconnected and connected states the
 * plugin reports. The settings, power and package-manager shadows stand in for system state:
 * listener access, battery exemption and which settings screens resolve. It covers isEnabled and
 * its rebind request, the three open methods and battery fallback, scanActive, pending and log
 * reads and clears, and bankNotification events.
 */
package ru.alretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class BankNotificationsPluginTest {
  /**
   * A sum with a thousands space, comma decimals and ₽, which the service stores as a bank
   * operation.
   */
  private static final String PURCHASE = "Покупка 1 250,00 ₽, Магнит";
  private MainActivity activity;
  private WebLayer page;

  @Before
  public void start() {
    // The listener instance is static, so it is cleared here or a connection from an earlier test
    // would show as connected.
    BankNotificationService.instance = null;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Lets the bridge finish its start-up tasks before WebLayer reads the WebView.
    shadowOf(Looper.getMainLooper()).idle();
    page = new WebLayer(activity);
  }

  private BankNotificationService bindListener() {
    BankNotificationService listener = Robolectric.setupService(BankNotificationService.class);
    // Connecting is what makes this service the static instance the plugin sees.
    listener.onListenerConnected();
    return listener;
  }

  private JSONObject data(String method) throws Exception {
    return page.call(method, "{}").getJSONObject("data");
  }

  @Test
  public void isEnabledReportsAccessListenerAndBatteryAndAsksForARebind() throws Exception {
    int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
    JSONObject data = data("isEnabled");
    assertFalse(data.getBoolean("enabled"));
    assertFalse(data.getBoolean("connected"));
    assertFalse(data.getBoolean("battery"));
    assertEquals(rebinds, ShadowNotificationListenerService.getRebindRequestCount());

    // The listener-access setting holds flattened component names, which is what isEnabled checks.
    Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(activity, BankNotificationService.class).flattenToString());
    shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    data = data("isEnabled");
    assertTrue(data.getBoolean("enabled"));
    assertFalse(data.getBoolean("connected"));
    assertTrue(data.getBoolean("battery"));
    assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

    bindListener();
    assertTrue(data("isEnabled").getBoolean("connected"));
    assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
  }

  @Test
  public void openMethodsStartTheirSystemScreens() throws Exception {
    ShadowApplication app = shadowOf(activity.getApplication());
    Uri pkg = Uri.parse("package:ru.alretro.app");
    page.call("openSettings", "{}");
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, app.getNextStartedActivity().getAction());
    page.call("openAppInfo", "{}");
    Intent info = app.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
    assertEquals(pkg, info.getData());
    page.call("openBattery", "{}");
    Intent battery = app.getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals(pkg, battery.getData());
  }

  @Test
  public void openBatteryFallsBackToTheListThenRejects() throws Exception {
    ShadowApplication app = shadowOf(activity.getApplication());
    // With checking on, starting an activity that nothing resolves throws. The per-app battery
    // request below resolves to nothing, so the plugin must fall back to the exemption list
    // screen.
    app.checkActivities(true);
    Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Battery";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(list, settings);
    assertTrue(page.call("openBattery", "{}").getBoolean("success"));
    assertEquals(list.getAction(), app.getNextStartedActivity().getAction());

    shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(list, "com.android.settings");
    // With the list screen gone too, both attempts fail and the call rejects with the message
    // instead of succeeding.
    JSONObject answer = page.call("openBattery", "{}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("Не удалось открыть настройки батареи", answer.getJSONObject("error").getString("message"));
  }

  @Test
  public void scanActiveStoresShownBankNotificationsOnce() throws Exception {
    JSONObject data = data("scanActive");
    assertFalse(data.getBoolean("connected"));
    assertEquals(0, data.getInt("n"));

    BankNotificationService listener = bindListener();
    shadowOf(listener).addActiveNotification(BankNotificationServiceTest.posted("ru.bank", "Банк", PURCHASE));
    shadowOf(listener).addActiveNotification(BankNotificationServiceTest.posted("com.game", "Игра", "Новый уровень"));
    data = data("scanActive");
    assertTrue(data.getBoolean("connected"));
    assertEquals(1, data.getInt("n"));
    assertEquals(0, data("scanActive").getInt("n"));
  }

  @Test
  public void pendingAndLogComeBackAndClear() throws Exception {
    BankNotificationService listener = bindListener();
    listener.onNotificationPosted(BankNotificationServiceTest.posted("ru.bank", "Банк", PURCHASE));
    listener.onNotificationPosted(BankNotificationServiceTest.posted("ru.bank", "Банк", "Вход в приложение"));
    JSONArray pending = data("getPending").getJSONArray("items");
    assertEquals(1, pending.length());
    assertEquals(PURCHASE, pending.getJSONObject(0).getString("text"));
    JSONArray log = data("getLog").getJSONArray("items");
    assertEquals(1, log.length());
    assertEquals("Вход в приложение", log.getJSONObject(0).getString("text"));

    // Clearing pending does not touch the log, and each list clears on its own.
    page.call("clearPending", "{}");
    assertEquals(0, data("getPending").getJSONArray("items").length());
    assertEquals(1, data("getLog").getJSONArray("items").length());
    page.call("clearLog", "{}");
    assertEquals(0, data("getLog").getJSONArray("items").length());
  }

  @Test
  public void aPostedBankNotificationReachesThePageListener() throws Exception {
    // Sent without awaiting: the listener's callback id gets its answer only when the event fires,
    // so await after posting picks up the event's data.
    String listening = page.send("addListener", "{\"eventName\":\"bankNotification\"}");
    bindListener().onNotificationPosted(BankNotificationServiceTest.posted("ru.bank", "Банк", PURCHASE));
    JSONObject item = page.await(listening).getJSONObject("data");
    assertEquals("ru.bank", item.getString("pkg"));
    assertEquals(PURCHASE, item.getString("text"));
  }
}
