package ru.alretro.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the Capacitor bridge: messages go to the WebView's androidBridge interface,
 * answers are read from the scripts the bridge evaluates in the page.
 */
final class WebLayer {
  private static final String ANSWER = "window.Capacitor.fromNative(";
  private final MainActivity activity;
  private final ShadowWebView web;
  private int callbacks;

  WebLayer(MainActivity activity) {
    this.activity = activity;
    this.web = shadowOf(activity.getBridge().getWebView());
  }

  /** Calls a BankNotifications method and returns the bridge's answer. */
  JSONObject call(String method, String options) throws Exception {
    return await(send(method, options));
  }

  /** Posts a plugin call as the page does and returns its callback id. */
  String send(String method, String options) {
    String id = String.valueOf(++callbacks);
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"BankNotifications\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Runs the main looper, task by task, until the bridge answers the given callback. */
  JSONObject await(String callbackId) throws JSONException, InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      if (main.isIdle()) {
        Thread.sleep(2);
        continue;
      }
      main.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.startsWith(ANSWER)) {
        JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) return answer;
      }
    }
    throw new AssertionError("no answer for callback " + callbackId);
  }

  /** The last script evaluated in the page. */
  String lastScript() {
    return web.getLastEvaluatedJavascript();
  }

  String loadedUrl() {
    return web.getLastLoadedUrl();
  }

  /** What the bridge's local server serves for a page request. */
  String serve(String url) throws IOException {
    WebResourceResponse res = activity.getBridge().getLocalServer().shouldInterceptRequest(
        new WebResourceRequest() {
          public Uri getUrl() { return Uri.parse(url); }
          public boolean isForMainFrame() { return true; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    if (res == null) return null;
    try (InputStream in = res.getData()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }
}
