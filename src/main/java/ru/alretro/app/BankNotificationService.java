package ru.alretro.app;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Слушает уведомления всех приложений и отдаёт подозрительные (похожие на банковские)
 * в JS через {@link BankNotificationsPlugin#emit}. Когда JS не запущен —
 * непрочитанное складывается в SharedPreferences и подхватывается при входе.
 */
public class BankNotificationService extends NotificationListenerService {
    /**
     * Both lists are stored as JSON array strings in this one preferences file, under KEY_PENDING
     * and KEY_LOG.
     */
    private static final String PREFS = "bank_notifications";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_LOG = "log";
    /**
     * Caps applied by tail() on every write. The oldest entries drop off the front, so a 301st
     * stored item pushes out the first.
     */
    private static final int MAX_PENDING = 300;
    private static final int MAX_LOG = 40;

    // Сумма в рублях: число и позже — ₽/руб/rub/rur/р. Ядро банковских уведомлений.
    private static final Pattern MONEY = Pattern.compile(
        "\\d[\\d\\s\\u00a0\\u202f.,]*\\s?(₽|руб|rub|rur|р\\.|р(?=[\\s,.;:]|$))",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    // Маркетинговые/промо-формулировки — такое уведомление не считается подтверждённой операцией.
    private static final Pattern PROMO = Pattern.compile(
        "получите|оформите|успейте|предлагаем|(^|[^а-яё])акци[яию]([^а-яё]|$)|не платите|без процентов|одобрен|рассрочк"
            + "|розыгрыш|не откладывайте|годовых|кредит наличными|(^|\\s)до\\s\\d"
            + "|можно потратить|потратьте|на товары|ваш ход|промокод"
            + "|распродаж|черная пятница|чёрная пятница",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    // Пакет/приложение похоже на банк или систему смс — только такие пропуски без суммы пишем в лог.
    private static final Pattern BANKISH = Pattern.compile(
        "bank|sber|tinkoff|tbank|vtb|alfa|raif|ozon|yandex|gazprom|sovcom|halva|rshb|psb|mts|pochta"
            + "|otkritie|rosbank|uralsib|mkb|sms|messag|банк|сбер",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    /**
     * Non-null only between connect and disconnect or destroy. The plugin reads it from its own
     * calls to report "connected" and to decide between scanning and rebinding.
     */
    static volatile BankNotificationService instance;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared only if it still points at this object, so a late callback from an old instance
        // cannot wipe a newer connection.
        if (instance == this) instance = null;
        super.onListenerDisconnected();
        // Asks the system to bind the listener again right away instead of staying disconnected.
        requestRebind(new ComponentName(this, BankNotificationService.class));
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // handle() has already stored the item. emit() only pushes it live and is a no-op when the
        // plugin is not loaded, so nothing is lost.
        JSONObject item = handle(this, sbn);
        if (item != null) BankNotificationsPlugin.emit(item);
    }

    /**
     * Прогоняет УЖЕ показанные уведомления через тот же фильтр: те, что пришли ДО
     * подключения слушателя, иначе никогда не попадут в ленту (onNotificationPosted
     * за них не сработает). Дедуп по id убирает повтор уже сохранённых.
     * Возвращает число добавленных.
     */
    int scanActive() {
        // Any exception ends the scan, and the count reached so far is returned.
        int added = 0;
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active == null) return 0;
            // Loaded once before the loop. Items stored during this same loop are not added to
            // seen.
            JSONArray seen = load(this);
            for (StatusBarNotification sbn : active) {
                JSONObject item = handle(this, sbn, seen);
                if (item != null) added++;
            }
        } catch (Exception ignored) {
        }
        return added;
    }

    // Извлекает сообщение из уведомления и, если оно похоже на банковское, возвращает
    // объект (и сохраняет). Общее для живого уведомления и ретро-скана. seen = уже
    // сохранённое для дедупа ретро-скана; null при живом уведомлении.
    private static JSONObject handle(Context ctx, StatusBarNotification sbn) {
        // The live path passes null, so it never deduplicates.
        return handle(ctx, sbn, null);
    }

    private static JSONObject handle(Context ctx, StatusBarNotification sbn, JSONArray seen) {
        try {
            if (sbn == null) return null;
            // Не реагируем на собственные уведомления приложения.
            if (ctx.getPackageName().equals(sbn.getPackageName())) return null;

            Notification n = sbn.getNotification();
            if (n == null) return null;
            // Сводки групп дублируют дочерние уведомления — пропускаем.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return null;

            Bundle extras = n.extras;
            if (extras == null) return null;

            // Title falls back to the big title. Text prefers big text, then plain text, then
            // inbox lines.
            CharSequence rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (rawTitle == null) rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
            CharSequence rawText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (rawText == null || rawText.length() == 0) {
                rawText = extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            if (rawText == null || rawText.length() == 0) {
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null && lines.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Null lines are skipped. ["A","B"] becomes "A. B. ", which trim() turns into
                    // "A. B.".
                    for (CharSequence line : lines) if (line != null) sb.append(line).append(". ");
                    rawText = sb.toString();
                }
            }

            String title = rawTitle == null ? "" : rawTitle.toString().trim();
            String text = rawText == null ? "" : rawText.toString().trim();
            // With neither title nor text there is nothing for the patterns to match.
            if (text.isEmpty() && title.isEmpty()) return null;

            String pkg = sbn.getPackageName();
            String appName = appLabel(ctx, pkg);

            // Уровень 1: есть ли вообще денежная сумма. Нет — точно не транзакция.
            String body = title + " " + text;
            // Needs a digit followed by a currency marker. A bare "р" counts only before a space,
            // punctuation or the end, so "150 р" matches and "5 раз" does not. "руб" also matches
            // inside "рублей".
            if (!MONEY.matcher(body).find()) {
                // Банковское по виду, но суммы нет — логируем как пример формата и пропускаем.
                if (BANKISH.matcher(pkg + " " + appName).find()) {
                    log(ctx, pkg, appName, title, text, "нет суммы в рублях — пропущено");
                }
                return null;
            }
            // Уровень 2: рекламно-маркетинговый тон → это не подтверждённая операция.
            // Категория CATEGORY_PROMO — сильный сигнал сама по себе.
            boolean promoCategory = Notification.CATEGORY_PROMO.equals(n.category);
            // The "акци" alternative requires non-Cyrillic neighbours, so "акция" matches but
            // "транзакция" does not. The "до 50" style alternative catches limit offers.
            if (promoCategory || PROMO.matcher(body.toLowerCase()).find()) {
                log(ctx, pkg, appName, title, text, "похоже на рекламу — пропущено");
                return null;
            }

            // Дедуп ретро-скана: уже сохранено уведомление с таким же отпечатком.
            String id = pkg + "|" + sbn.getPostTime() + "|" + text.hashCode();
            // Only the retro scan deduplicates. The live path stores every match.
            if (seen != null) {
                for (int i = 0; i < seen.length(); i++) {
                    JSONObject o = seen.optJSONObject(i);
                    if (o != null && id.equals(o.optString("id"))) return null;
                }
            }

            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("pkg", pkg);
            item.put("appName", appName);
            item.put("title", title);
            // An empty text is replaced by the title, so consumers always get a non-empty text.
            item.put("text", text.isEmpty() ? title : text);
            item.put("time", sbn.getPostTime());
            // Для диагностики храним категорию и канал уведомления.
            if (n.category != null) item.put("cat", n.category);
            // Notification channels exist only from API 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && n.getChannelId() != null) {
                item.put("ch", n.getChannelId());
            }
            // Stored before returning, so the item survives when JS is not running and is picked
            // up through getPending.
            store(ctx, item);
            return item;
        } catch (Exception e) {
            // Any failure silently drops this one notification.
            return null;
        }
    }

    /**
     * Falls back to the package name when the app is not found or has no label.
     */
    private static String appLabel(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? pkg : label.toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    // --- Хранилище отфильтрованных уведомлений (читает их и слушатель, и плагин). ---

    static synchronized void store(Context ctx, JSONObject item) {
        JSONArray arr = load(ctx);
        arr.put(item);
        prefs(ctx).edit().putString(KEY_PENDING, tail(arr, MAX_PENDING).toString()).apply();
    }

    static synchronized JSONArray load(Context ctx) {
        return read(ctx, KEY_PENDING);
    }

    /**
     * Writes an empty array rather than removing the key.
     */
    static synchronized void clear(Context ctx) {
        prefs(ctx).edit().putString(KEY_PENDING, "[]").apply();
    }

    // --- Лог пропущенных уведомлений с причиной пропуска. ---
    // Нужен, чтобы понять формат реальных уведомлений и список приложений, когда в ленту
    // «Замечено» ничего не попадает. Показывает, отсутствием суммы или рекламой отсеялось.

    static synchronized void log(Context ctx, String pkg, String appName, String title,
                                 String text, String reason) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("time", System.currentTimeMillis());
            entry.put("pkg", pkg);
            entry.put("appName", appName);
            entry.put("title", cut(title, 80));
            entry.put("text", cut(text, 160));
            entry.put("verdict", reason);
            // Deduplicated on package and the already-cut title and text, ignoring time. Texts
            // that differ only after 160 characters count as the same.
            JSONArray arr = read(ctx, KEY_LOG);
            // Одно и то же уведомление может отсеиваться несколько раз (обновления,
            // повторный скан). Ключ — содержимое, не время, чтобы лог не забивался
            // одинаковыми строками.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && pkg.equals(o.optString("pkg"))
                    && entry.optString("text").equals(o.optString("text"))
                    && entry.optString("title").equals(o.optString("title"))) return;
            }
            arr.put(entry);
            prefs(ctx).edit().putString(KEY_LOG, tail(arr, MAX_LOG).toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    static synchronized JSONArray loadLog(Context ctx) {
        return read(ctx, KEY_LOG);
    }

    static synchronized void clearLog(Context ctx) {
        prefs(ctx).edit().putString(KEY_LOG, "[]").apply();
    }

    /**
     * A null input gives "". A 200-character text becomes its first 160 characters plus "…".
     */
    private static String cut(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }

    private static JSONArray tail(JSONArray arr, int max) {
        JSONArray out = new JSONArray();
        // With length 305 and max 300, start is 5, so indices 5..304 are kept.
        int start = Math.max(0, arr.length() - max);
        for (int i = start; i < arr.length(); i++) out.put(arr.opt(i));
        return out;
    }

    private static JSONArray read(Context ctx, String key) {
        // A missing key reads as "[]". Unparsable JSON yields an empty array, which the next write
        // overwrites.
        String raw = prefs(ctx).getString(key, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so any Context passed in resolves to the same file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
