package ru.alretro.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Мост между {@link BankNotificationService} и WebView.
 *
 * События (JS): "bankNotification" — пришло подозрительное уведомление (объект item).
 * Методы (JS): getInsets, setBarStyle, isEnabled, openSettings, openBattery, openAppInfo,
 * scanActive, getPending, clearPending, getLog, clearLog.
 */
@CapacitorPlugin(name = "BankNotifications")
public class BankNotificationsPlugin extends Plugin {
    /**
     * Set in load(). Cleared only by the same instance, so a destroyed old bridge cannot null out
     * a newer one.
     */
    private static volatile BankNotificationsPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    /**
     * Шлёт подозрительное уведомление в JS. Если плагин ещё не загружен —
     * уведомление остаётся в хранилище и заберётся через getPending.
     */
    static void emit(JSONObject item) {
        // Read once into a local, so a concurrent destroy between the check and the call cannot
        // cause a null dereference.
        BankNotificationsPlugin p = instance;
        if (p == null) return;
        try {
            // Converted through a string round-trip. A conversion failure drops only the live
            // event; the stored copy remains.
            p.notifyListeners("bankNotification", new JSObject(item.toString()));
        } catch (JSONException ignored) {
        }
    }

    /** Системные инсеты (в CSS-пикселях) для JS. */
    @PluginMethod
    public void getInsets(PluginCall call) {
        JSObject res = new JSObject();
        // Инсеты ещё не получены — просим активити добрать их и пока отдаём высоту статус-бара.
        if (MainActivity.insetTop <= 0 && getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            ma.runOnUiThread(ma::injectInsets);
            MainActivity.insetTop = ma.statusBarFallback();
        }
        res.put("top", MainActivity.insetTop);
        res.put("bottom", MainActivity.insetBottom);
        call.resolve(res);
    }

    /** Цвет иконок статус/нав-бара: тёмные на светлой теме, светлые на тёмной. */
    @PluginMethod
    public void setBarStyle(PluginCall call) {
        // A missing "light" parameter means false.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        MainActivity.applyBarStyle(getActivity(), light);
        call.resolve();
    }

    private boolean enabled() {
        java.util.Set<String> pkgs =
            NotificationManagerCompat.getEnabledListenerPackages(getContext());
        // True means access is granted in settings, not that the listener is connected.
        return pkgs.contains(getContext().getPackageName());
    }

    private boolean batteryFree() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the app is reported as still optimised.
        return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    /**
     * Страховка на «тихую» смерть слушателя: если разрешение ЕСТЬ, но сам
     * сервис не подключён, просим у системы пересоздать его.
     */
    private void rebindIfNeeded() {
        // Rebind only when access is granted but no instance is connected.
        if (!enabled() || BankNotificationService.instance != null) return;
        try {
            NotificationListenerService.requestRebind(
                new ComponentName(getContext(), BankNotificationService.class));
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        boolean en = enabled();
        // The reply reflects the state at the moment of answering. Reconnection from this request
        // may show up only on a later call.
        rebindIfNeeded();
        JSObject res = new JSObject();
        res.put("enabled", en);
        // connected — слушатель реально поднят системой, а не только разрешён.
        res.put("connected", BankNotificationService.instance != null);
        // battery — для приложения отключена оптимизация батареи.
        res.put("battery", batteryFree());
        call.resolve(res);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // NEW_TASK lets the start work even from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Не удалось открыть настройки уведомлений", e);
        }
    }

    /** Системный диалог отключения оптимизации батареи для приложения. */
    @PluginMethod
    public void openBattery(PluginCall call) {
        Context ctx = getContext();
        try {
            // The direct request dialog may be unavailable. Any exception falls through to the
            // general optimisation list.
            Intent dialog = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(dialog);
            call.resolve();
        } catch (Exception e) {
            // Запасной путь: открываем общий список оптимизации батареи.
            try {
                Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(list);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Не удалось открыть настройки батареи", e2);
            }
        }
    }

    /** Страница сведений о приложении. */
    @PluginMethod
    public void openAppInfo(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Не удалось открыть сведения о приложении", e);
        }
    }

    /**
     * Ручной «подтянуть сейчас»: прогоняет показанные уведомления через фильтр и
     * сохраняет банковские. n — число добавленных.
     */
    @PluginMethod
    public void scanActive(PluginCall call) {
        rebindIfNeeded();
        BankNotificationService svc = BankNotificationService.instance;
        JSObject res = new JSObject();
        res.put("connected", svc != null);
        // n is 0 both when disconnected and when nothing new was found; "connected" tells the two
        // apart.
        res.put("n", svc != null ? svc.scanActive() : 0);
        call.resolve(res);
    }

    @PluginMethod
    public void getPending(PluginCall call) {
        // Reading does not remove items; JS has to call clearPending.
        call.resolve(items(BankNotificationService.load(getContext())));
    }

    @PluginMethod
    public void clearPending(PluginCall call) {
        BankNotificationService.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getLog(PluginCall call) {
        call.resolve(items(BankNotificationService.loadLog(getContext())));
    }

    @PluginMethod
    public void clearLog(PluginCall call) {
        BankNotificationService.clearLog(getContext());
        call.resolve();
    }

    /**
     * If the array cannot be converted, an empty list is returned instead of rejecting the call.
     */
    private static JSObject items(JSONArray arr) {
        JSObject res = new JSObject();
        try {
            res.put("items", new JSArray(arr.toString()));
        } catch (JSONException e) {
            res.put("items", new JSArray());
        }
        return res;
    }
}
