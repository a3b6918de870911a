/*
 * Checks the bank-notification listener without the page: each test feeds it StatusBarNotification
 * objects built here, then reads back what it stored through its static load, loadLog, store and
 * log helpers. One fresh service is created before each test, and its shared static instance field
 * is cleared first. Packages that need an app label are installed in the shadow package manager
 * before posting. The tests pin the stored item's fields and id format, which texts count as bank
 * operations, promo and sum filtering, the 300 and 40 item caps, log trimming, and how connect,
 * disconnect and destroy move the instance.
 */
package ru.alretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class BankNotificationServiceTest {
  /**
   * Static and never reset, so every posted notification across all tests gets a strictly later
   * post time; ids built from post time therefore stay distinct even when two texts are equal.
   */
  private static long time = 1_700_000_000_000L;
  private ServiceController<BankNotificationService> controller;
  private BankNotificationService service;

  /** A notification as another app posts it. */
  static StatusBarNotification posted(String pkg, String title, String text) {
    // Notification id 1 with no tag. Only pkg, content and post time vary between posts.
    return posted(pkg, builder().setContentTitle(title).setContentText(text).build());
  }

  static StatusBarNotification posted(String pkg, Notification n) {
    return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, ++time);
  }

  private static Notification.Builder builder() {
    // The "ops" channel is what the first test expects back in the stored "ch" field.
    return new Notification.Builder(RuntimeEnvironment.getApplication(), "ops");
  }

  @Before
  public void create() {
    // Cleared before building so a listener left connected by an earlier test cannot be mistaken
    // for this one.
    BankNotificationService.instance = null;
    // Only created, not bound or connected: onNotificationPosted is called directly, so a
    // connection is not needed to store or log.
    controller = Robolectric.buildService(BankNotificationService.class).create();
    service = controller.get();
  }

  private void post(String pkg, String title, String text) {
    service.onNotificationPosted(posted(pkg, title, text));
  }

  private JSONArray pending() {
    return BankNotificationService.load(service);
  }

  private JSONArray log() {
    return BankNotificationService.loadLog(service);
  }

  private void install(String pkg, String label) {
    PackageInfo app = new PackageInfo();
    app.packageName = pkg;
    app.applicationInfo = new ApplicationInfo();
    app.applicationInfo.packageName = pkg;
    app.applicationInfo.nonLocalizedLabel = label;
    // Makes the package manager answer with the given label, which the service reports as appName.
    shadowOf(service.getPackageManager()).installPackage(app);
  }

  @Test
  public void storesABankOperationWithTitleAndTextFromTheirSources() throws Exception {
    install("com.example.wallet", "Кошелёк");
    String text = "Покупка 150 р, Пятёрочка";
    StatusBarNotification sbn = posted("com.example.wallet", builder().setContentTitle("Карта")
        .setContentText("Покупка").setCategory(Notification.CATEGORY_STATUS)
        .setStyle(new Notification.BigTextStyle().bigText(text)).build());
    service.onNotificationPosted(sbn);
    JSONObject item = pending().getJSONObject(0);
    assertEquals("com.example.wallet|" + sbn.getPostTime() + "|" + text.hashCode(), item.getString("id"));
    assertEquals("com.example.wallet", item.getString("pkg"));
    assertEquals("Кошелёк", item.getString("appName"));
    assertEquals("Карта", item.getString("title"));
    assertEquals(text, item.getString("text"));
    assertEquals(sbn.getPostTime(), item.getLong("time"));
    // CATEGORY_STATUS is the string "status", so the category is kept as the platform gives it.
    assertEquals("status", item.getString("cat"));
    assertEquals("ops", item.getString("ch"));

    post("ru.bank", "Карта", "Списание 300 руб");
    // InboxStyle: the big content title replaces the missing title, and the lines come back as
    // sentences, each ending in a period and joined by a space.
    service.onNotificationPosted(posted("ru.bank", builder().setStyle(new Notification.InboxStyle()
        .setBigContentTitle("Банк").addLine("Перевод 500 ₽").addLine("Баланс 900 ₽")).build()));
    assertEquals("Списание 300 руб", pending().getJSONObject(1).getString("text"));
    assertEquals("Банк", pending().getJSONObject(2).getString("title"));
    assertEquals("Перевод 500 ₽. Баланс 900 ₽.", pending().getJSONObject(2).getString("text"));
  }

  @Test
  public void skipsPromoAndSumlessBankNotificationsIntoTheLogAndIgnoresTheRest() throws Exception {
    post("ru.bank", "Банк", "Получите кэшбэк 500 ₽");
    service.onNotificationPosted(posted("ru.bank", builder().setContentTitle("Банк")
        .setContentText("Перевод 700 ₽").setCategory(Notification.CATEGORY_PROMO).build()));
    post("ru.bank", "Банк", "Вход в приложение");
    install("com.example.money", "Мой банк");
    post("com.example.money", "Мой банк", "Код подтверждения");
    post("com.game", "Игра", "Новый уровень");
    post(service.getPackageName(), "Банк", "Перевод 100 ₽");
    service.onNotificationPosted(posted("ru.bank", builder().setContentTitle("Банк")
        .setContentText("Перевод 200 ₽").setGroup("ops").setGroupSummary(true).build()));
    service.onNotificationPosted(posted("ru.bank", builder().build()));

    assertEquals(0, pending().length());
    JSONArray log = log();
    assertEquals(4, log.length());
    assertEquals("похоже на рекламу — пропущено", log.getJSONObject(0).getString("verdict"));
    assertEquals("Перевод 700 ₽", log.getJSONObject(1).getString("text"));
    assertEquals("похоже на рекламу — пропущено", log.getJSONObject(1).getString("verdict"));
    assertEquals("нет суммы в рублях — пропущено", log.getJSONObject(2).getString("verdict"));
    assertEquals("com.example.money", log.getJSONObject(3).getString("pkg"));
  }

  @Test
  public void aSumNeedsADigitThenARoubleMarker() throws Exception {
    post("ru.bank", "Банк", "Оплата 150 р");
    post("ru.bank", "Банк", "Списание 1 250,00 ₽");
    post("ru.bank", "Банк", "Зачислено 300 рублей");
    post("ru.bank", "Банк", "Повторите 5 раз");
    assertEquals(3, pending().length());
    assertEquals("Повторите 5 раз", log().getJSONObject(0).getString("text"));
  }

  @Test
  public void promoWordingIsMatchedAsWholeWordsAndLimits() throws Exception {
    post("ru.bank", "Банк", "Транзакция 500 ₽ выполнена");
    post("ru.bank", "Банк", "Акция: скидка 200 ₽");
    post("ru.bank", "Банк", "Лимит до 5 000 ₽");
    assertEquals(1, pending().length());
    assertEquals(2, log().length());
  }

  @Test
  public void pendingAndLogKeepOnlyTheNewest() throws Exception {
    // 301 stores against a cap of 300: n1, the oldest, is dropped, so n2 comes first. The log
    // works the same way with 41 against 40, and distinct texts keep repeat-dropping from skewing
    // the count.
    for (int i = 1; i <= 301; i++) BankNotificationService.store(service, new JSONObject().put("id", "n" + i));
    assertEquals(300, pending().length());
    assertEquals("n2", pending().getJSONObject(0).getString("id"));
    for (int i = 1; i <= 41; i++) BankNotificationService.log(service, "ru.bank", "Банк", "", "t" + i, "r");
    assertEquals(40, log().length());
    assertEquals("t2", log().getJSONObject(0).getString("text"));
  }

  @Test
  public void theLogDropsRepeatsAndCutsTitleAndText() throws Exception {
    // The cut is 80 characters of title and 160 of text, plus "…". The second call's text differs
    // only after character 160, so once cut it matches the first. Three calls must leave two
    // entries.
    String title = "Т".repeat(100), text = "x".repeat(200);
    BankNotificationService.log(service, "ru.bank", "Банк", title, text, "r");
    BankNotificationService.log(service, "ru.bank", "Банк", title, text + "y", "other");
    BankNotificationService.log(service, "ru.other", "Банк", title, text, "r");
    assertEquals(2, log().length());
    JSONObject entry = log().getJSONObject(0);
    assertEquals("Т".repeat(80) + "…", entry.getString("title"));
    assertEquals("x".repeat(160) + "…", entry.getString("text"));
  }

  @Test
  public void lifecycleKeepsTheRunningInstance() {
    int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
    service.onListenerConnected();
    assertSame(service, BankNotificationService.instance);
    service.onListenerDisconnected();
    assertNull(BankNotificationService.instance);
    assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

    ServiceController<BankNotificationService> newer =
        Robolectric.buildService(BankNotificationService.class).create();
    newer.get().onListenerConnected();
    service.onListenerDisconnected();
    controller.destroy();
    assertSame(newer.get(), BankNotificationService.instance);
    newer.destroy();
    assertNull(BankNotificationService.instance);
  }
}
