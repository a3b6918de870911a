package ru.alretro.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

/**
 * Insets are stored in CSS pixels (px / density): 72 px at density 3.0 gives 24. They are written
 * by the listener and the plugin and read by injectInsets.
 */
public class MainActivity extends BridgeActivity {
  // Последние инсеты в CSS-пикселях — отдаются в JS через getInsets (см. BankNotificationsPlugin).
  static volatile float insetTop = 0f, insetBottom = 0f;
  // Текущий режим цвета иконок в статус/нав-баре: true = тёмные иконки (светлая тема).
  static volatile boolean lightBars = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Свой плагин моста к слушателю уведомлений — регистрируем ДО super.onCreate,
    // где Capacitor создаёт мост.
    registerPlugin(BankNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    // На ВСЕХ версиях Android: рисуем edge-to-edge, обрабатываем инсеты
    // сами и отдаём их в JS.
    setupEdgeToEdge();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The CSS variables are pushed again on every return to the foreground.
    injectInsets();
  }

  /** Edge-to-edge через androidx.core на всех версиях Android. */
  private void setupEdgeToEdge() {
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    // Без этого Android 10+ сам наносит на прозрачные бары полупрозрачную «подложку
    // совместимости» — светлую полосу поверх интерфейса.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    // Челка/вырез камеры: рисуем контент и в области выреза по коротким краям.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = window.getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(lp);
    }

    // Иконки бара — по теме ПРИЛОЖЕНИЯ, не ночного режима смартфона. Зовём сразу, а не
    // из JS: иначе светлая тема на тёмном телефоне стартует с белыми иконками на белом.
    applyBarStyle(this, lightBars);

    View decor = window.getDecorView();
    // Returning CONSUMED stops the insets from reaching child views. The WebView only gets the
    // bottom padding set here.
    ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
      boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
      Insets bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets imeIns = insets.getInsets(WindowInsetsCompat.Type.ime());
      float d = getResources().getDisplayMetrics().density;
      insetTop = bars.top / d;
      // Когда клавиатура открыта, нижний инсет отдаём 0 — низ закрыт клавиатурой.
      insetBottom = ime ? 0f : bars.bottom / d;
      // Поднимаем нижнюю кромку WebView над клавиатурой — иначе низ ввода (поле/кнопка)
      // уезжает ПОД клавиатуру. При закрытии — 0.
      v.setPadding(0, 0, 0, ime ? imeIns.bottom : 0);
      injectInsets();
      return WindowInsetsCompat.CONSUMED;
    });
  }

  /** Высота статус-бара в CSS-пикселях (запасной путь, если inset пустой). */
  float statusBarFallback() {
    int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
    float d = getResources().getDisplayMetrics().density;
    // 28 is used when the system dimension is not found.
    return id > 0 ? getResources().getDimensionPixelSize(id) / d : 28f;
  }

  /** Заливает текущие инсеты в WebView как CSS-переменные --sat/--sab. */
  void injectInsets() {
    // If the bridge or WebView is not ready, nothing is injected. A later resume or insets
    // callback does it instead.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    if (insetTop <= 0) {
      // Лисенер инсетов мог ещё не сработать — добираем инсеты здесь же.
      WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
      float d = getResources().getDisplayMetrics().density;
      if (wi != null) {
        Insets bars = wi.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        insetTop = bars.top / d;
        // Нижний инсет берём, только если его ещё нет; запасного значения для него нет.
        if (insetBottom <= 0) insetBottom = bars.bottom / d;
      }
      // Only the top inset has a fallback.
      if (insetTop <= 0) insetTop = statusBarFallback();
    }
    // Locale.US keeps a decimal point. Under a Russian locale %.1f would give "24,0px", which is
    // not valid CSS.
    String js = String.format(Locale.US,
      "try{var r=document.documentElement.style;r.setProperty('--sat','%.1fpx');r.setProperty('--sab','%.1fpx');window.__nativeInsets=true;}catch(e){}",
      insetTop, insetBottom);
    // Posted to the WebView, so evaluateJavascript runs on its thread whatever thread called this.
    getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
  }

  /**
   * Цвет иконок статус/нав-бара. light = светлая тема → тёмные иконки.
   * Вызывается из BankNotificationsPlugin.setBarStyle и при старте.
   */
  static void applyBarStyle(final Activity a, final boolean light) {
    // The mode is remembered even when there is no activity, so setupEdgeToEdge applies it at the
    // next creation.
    lightBars = light;
    if (a == null) return;
    a.runOnUiThread(() -> {
      WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
      c.setAppearanceLightStatusBars(light);     // тёмные иконки статус-бара
      c.setAppearanceLightNavigationBars(light); // тёмные иконки нав-бара
    });
  }
}
