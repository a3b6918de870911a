package ru.alretro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would and prints what it did. Not a test: the test
 * run leaves it out; README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    WebLayer page = new WebLayer(activity);
    System.out.println("launched: " + launch.getComponent().flattenToShortString());
    System.out.println("bridge loaded: " + page.loadedUrl());
    String html = page.serve(page.loadedUrl() + "/");
    System.out.println("local server serves public/index.html: "
        + (html != null && html.contains("<title>AlRetro</title>")));
    System.out.println("insets script: " + page.lastScript());

    // Access granted in the system settings; the system then binds the listener and tells it
    // that it is connected.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, BankNotificationService.class).flattenToString());
    BankNotificationService listener = Robolectric.buildService(BankNotificationService.class,
        new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
    listener.onListenerConnected();
    System.out.println("listener connected: " + (BankNotificationService.instance == listener));
    System.out.println("isEnabled: " + page.call("isEnabled", "{}").getJSONObject("data"));
  }
}
