package ru.alretro.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView engine, which Robolectric does not have: the installed WebView
 * package that Capacitor's bridge checks before it loads the app. Everything else stays
 * Robolectric's WebView shadow.
 */
@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "120.0.0.0";
    return info;
  }
}
