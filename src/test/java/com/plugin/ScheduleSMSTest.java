/*
 * Drives the SMS scheduling plugin, in two parameterized variants, through a real CordovaActivity
 * host under Robolectric, and checks its options, SQLite queue, run state, alarm-driven send loop,
 * SMS reports, notification, boot handling, permission prompts and overlapping calls. Each test
 * first clears the plugin's statics in freshProcess, then startHost builds the activity and
 * fetches the plugin by service name. Actions go through execute with a capturing CallbackContext
 * whose answer() waits for exactly one result. Alarms, SMS reports and the notification button are
 * triggered by sending their PendingIntents and then idling the main looper so the posted work
 * runs. Database, preferences and notification id all come from the current variant's row.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs every job of both plugins through Cordova's own host: CordovaActivity's PluginManager
 * creates the plugin from the app's config.xml, calls go through execute, and Android's side
 * (alarms, SMS reports, the notification's button, boot) is driven through Robolectric's shadows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScheduleSMSTest {

    /**
     * These mirror the integers the plugin saves under "state" and returns from getState;
     * assertions compare them directly, so each value must equal the plugin's own code.
     */
    private static final int NOT_START = 0, ABOUT_TO_RUN = 1, RUNNING = 2, STOPPED = 3, FINISHED = 4,
            ABNORMALLY = 5;

    /** Two SMS parts. */
    private static final String LONG_TEXT = "a".repeat(200);

    /**
     * The name pattern labels each run with the row's first value, the service name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> variants() {
        // Each row fills the constructor's nine parameters in order: service name, plugin package,
        // database file, table, notification id, notification title, drawable icon name, JS
        // namespace prefix and the quote character that variant uses in event strings, so the
        // second row expects events written with double quotes.
        return Arrays.asList(new Object[][] {
                { "ScheduleSMS", "com.plugin.schedulesms", "Sencha", "SchSMS", 18, "Scheduled SMS",
                        "simple_notification_icon", "plugin.schedulesms.", "'" },
                { "ScheduleSMS1", "com.plugin.schedulesms1", "Sencha1", "SchSMS1", 19, "Scheduled SMS 1",
                        "mipush_small_notification", "plugin.schedulesms1.", "\"" },
        });
    }

    /**
     * Per-variant values copied from the parameter row; every helper reads these instead of
     * literals so one test body serves both plugins.
     */
    private final String service, pkg, database, table, title, icon, jsNamespace, jsQuote;
    private final int notificationId;

    /**
     * Set per test by freshProcess and startHost; the boot tests never call startHost, so they use
     * only app and the preferences.
     */
    private Context app;
    private CordovaActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    public ScheduleSMSTest(String service, String pkg, String database, String table, int notificationId,
            String title, String icon, String jsNamespace, String jsQuote) {
        this.service = service;
        this.pkg = pkg;
        this.database = database;
        this.table = table;
        this.notificationId = notificationId;
        this.title = title;
        this.icon = icon;
        this.jsNamespace = jsNamespace;
        this.jsQuote = jsQuote;
    }

    /** Each test is a fresh process: the plugin's statics start empty. */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Loaded by name because both variants have a class called ScheduleSMS, each in its own
        // package.
        Class<?> pluginClass = Class.forName(pkg + ".ScheduleSMS");
        // The names must match the plugin's static field names, or setStaticField throws; nulling
        // them keeps one test's context, web view or wake lock from leaking into the next.
        for (String field : new String[] { "context", "webView", "wakeLock" }) {
            ReflectionHelpers.setStaticField(pluginClass, field, null);
        }
        // Clearing makes getLatestWakeLock report only locks taken in this test.
        ShadowPowerManager.clearWakeLocks();
    }

    // ---- the host ----

    private void startHost(boolean granted) {
        // Granting before the activity exists lets calls run at once; the permission tests pass
        // false so the plugin has to ask for SEND_SMS.
        if (granted) shadowOf((Application) app).grantPermissions(Manifest.permission.SEND_SMS);
        // setup() runs the activity through create, start and resume, which is when
        // CordovaActivity reads config.xml.
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        // loadUrl makes CordovaActivity build its web view and plugin manager if it has not yet
        // done so, which the following lookups depend on.
        activity.loadUrl("file:///android_asset/www/index.html");
        // The same id is looked up again in lastUrl; casting to the engine's view reaches the
        // CordovaWebView that owns the PluginManager.
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        // The plugin is created from the config.xml entry for this service name; an undeclared
        // name would leave plugin null.
        plugin = webView.getPluginManager().getPlugin(service);
    }

    /** A CallbackContext as the bridge hands in, keeping what the plugin answers. */
    private class Call extends CallbackContext {
        /**
         * Thread-safe because the plugin may answer from a worker thread while the test thread
         * polls the list.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call() {
            // The web view is only handed to the superclass; since sendPluginResult is overridden,
            // no answer reaches the page.
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Polls up to 500 times 10 ms, about five seconds, leaving early once any result arrives.
         * It then idles the main looper so work posted there also runs, and fails unless exactly
         * one result came in, so a missing answer and a second answer both fail.
         */
        PluginResult answer() throws InterruptedException {
            for (int i = 0; i < 500 && results.isEmpty(); i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("answers", 1, results.size());
            return results.get(0);
        }
    }

    /**
     * Returns without waiting, so a test can check that no answer has come yet, for example while
     * a permission prompt is pending. execute's boolean return is ignored.
     */
    private Call send(String action, Object... args) throws Exception {
        Call call = new Call();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), call);
        return call;
    }

    private PluginResult call(String action, Object... args) throws Exception {
        return send(action, args).answer();
    }

    /**
     * getState answers with JSON text in the message, which is parsed here.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(call("getState").getMessage());
    }

    /**
     * Builds one queue entry with the five keys addToLocal reads; the card and contact names
     * derive from the id, so id 2 gives card2 and contact2, as the row checks expect.
     */
    private static JSONObject item(int id, String phone, String message) throws Exception {
        return new JSONObject().put("id", id).put("phone", phone).put("message", message)
                .put("CrdName", "card" + id).put("CntName", "contact" + id);
    }

    private void queue(JSONObject... items) throws Exception {
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), call("addToLocal", new JSONArray(Arrays.asList(items))).getStatus());
    }

    /**
     * interval is always 60 here, distinct from the default of 240, so getOptions shows whether a
     * saved value was kept.
     */
    private void options(long startTime, int alwaysWake, int notifyProgress) throws Exception {
        call("setOptions", new JSONObject().put("startTime", startTime).put("interval", 60)
                .put("alwaysWake", alwaysWake).put("notifyProgress", notifyProgress));
    }

    // ---- Android's side ----

    private SQLiteDatabase db() {
        // Opens the plugin's own database file; every caller closes what it opens.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The table's rows in id order, the given columns of each joined by spaces. */
    private String rows(String columns) {
        SQLiteDatabase db = db();
        // Ordering by id makes the output independent of insertion order; columns are spliced into
        // the SQL and come only from the tests.
        Cursor c = db.rawQuery("select " + columns + " from " + table + " order by id", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // getString yields null for a NULL column and StringBuilder appends it as "null", so
            // an unsent row reads, for example, "2 null".
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : " ").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        db.close();
        // List.toString gives the "[a, b]" form that the expected strings use.
        return rows.toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(service, Context.MODE_PRIVATE);
    }

    private int savedState() {
        // Defaults to -1, which matches no state code, so an unsaved state cannot pass an equality
        // check by accident.
        return prefs().getInt("state", -1);
    }

    private List<ScheduledAlarm> alarms() {
        // Alarms currently set; the shadow drops an alarm once it is cancelled, which the isEmpty
        // checks rely on.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void fireAlarm() throws Exception {
        // Exactly one pending alarm is expected; the first one's operation is sent just as the
        // system would fire it, and idling runs the receiver.
        assertEquals(1, alarms().size());
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        // Null after clearLastSentMultipartTextMessageParams until the plugin sends again.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private static void report(PendingIntent intent, int resultCode) throws Exception {
        // send(int) sets the broadcast's result code, as the system does for sent and delivery
        // reports; idling then runs the plugin's receiver.
        intent.send(resultCode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String button(Notification n) {
        // Only the first action is checked; it is the run's start or stop button.
        return n.actions[0].title.toString();
    }

    private String lastUrl() {
        // The plugin's events reach the page as javascript: URLs, so the last loaded URL shows the
        // last event.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    private void assertEvent(String call) {
        // Expected form: a setTimeout wrapper around the namespace plus the call. Single quotes in
        // the given call switch to the variant's quote, so "onstatuschange(1, 'sent', -1)" is
        // expected with double quotes for the second variant.
        assertEquals("javascript:setTimeout(function(){" + jsNamespace + call.replace("'", jsQuote) + ";}, 0);",
                lastUrl());
    }

    private static String today() {
        // Same pattern as the PlanDate column, in local time.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // ---- 1. options ----

    @Test
    public void optionsHaveDefaultsAndKeepWhatIsSaved() throws Exception {
        startHost(true);
        long before = System.currentTimeMillis();
        JSONObject defaults = new JSONObject(call("getOptions").getMessage());
        assertEquals(240, defaults.getLong("interval"));
        assertEquals(0, defaults.getInt("alwaysWake"));
        assertEquals(1, defaults.getInt("notifyProgress"));
        // With nothing saved, the default startTime must be at or after the moment just before the
        // call.
        assertTrue(defaults.getLong("startTime") >= before);

        options(1234567L, 1, 0);
        JSONObject saved = new JSONObject(call("getOptions").getMessage());
        assertEquals(1234567L, saved.getLong("startTime"));
        assertEquals(60, saved.getLong("interval"));
        assertEquals(1, saved.getInt("alwaysWake"));
        assertEquals(0, saved.getInt("notifyProgress"));
    }

    // ---- 2. queue ----

    @Test
    public void addToLocalStoresTheItemsAsTodaysRows() throws Exception {
        startHost(true);
        // Queued out of order to show that rows come back sorted by id; sent stays NULL until a
        // send.
        queue(item(2, "5550002", "second"), item(1, "5550001", "first"));
        assertEquals("[1 " + today() + " 5550001 first card1 contact1 null, 2 " + today()
                + " 5550002 second card2 contact2 null]", rows("id, PlanDate, phone, message, CrdName, CntName, sent"));
    }

    @Test
    public void addToLocalSkipsEmptyItemsReplacesAnIdAndPurgesOldSentRows() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        SQLiteDatabase db = db();
        db.execSQL("update " + table + " set sent = -1 where id = 1");
        // Old-dated rows with sent values -1, 0, 2 and NULL. Row 1 was given sent -1 above but
        // keeps today's date.
        for (Object[] old : new Object[][] { { 7, -1 }, { 8, 0 }, { 9, 2 }, { 10, null } }) {
            ContentValues row = new ContentValues();
            row.put("id", (Integer) old[0]);
            row.put("PlanDate", "2000-01-01");
            row.put("sent", (Integer) old[1]);
            db.insert(table, null, row);
        }
        db.close();

        // Item 3 has an empty phone and item 4 an empty message; item 1 reuses an existing id.
        queue(item(3, "", "no phone"), item(4, "5550004", ""), item(1, "5550009", "again"));

        // The expected result shows that old rows with sent -1 or 0 are purged, old rows with 2 or
        // NULL are kept, empty items are skipped and row 1 is replaced, which clears its sent
        // value.
        assertEquals("[1 5550009 again null, 9 null null 2, 10 null null null]", rows("id, phone, message, sent"));
    }

    @Test
    public void addToLocalFailsWithTheErrorTextForAMissingKey() throws Exception {
        startHost(true);
        // org.json's put with a null value removes the key, so the item lacks CntName.
        PluginResult result = call("addToLocal", new JSONArray().put(item(1, "5550001", "first").put("CntName", null)));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("CntName"));
    }

    // ---- 3. state ----

    @Test
    public void getStateIsNotStartBeforeAStartWithTheCounts() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"), item(2, "5550002", "second"));
        JSONObject state = state();
        assertEquals(NOT_START, state.getInt("state"));
        assertEquals(2, state.getInt("totalCount"));
        assertEquals(0, state.getInt("sendCount"));
    }

    @Test
    public void getStateReadsTheSavedRunByItsAlarmStartAndRows() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        // A start time a minute ahead makes start set an alarm without sending yet, so getState
        // reads ABOUT_TO_RUN.
        options(System.currentTimeMillis() + 60_000, 0, 1);
        call("start");
        assertEquals(ABOUT_TO_RUN, state().getInt("state"));

        // FLAG_NO_CREATE returns the receiver's existing intent, or null, which would throw here,
        // so this also checks the exact intent the plugin used. Cancelling it leaves a run saved
        // as running with no alarm, which getState reports as ABNORMALLY.
        PendingIntent.getBroadcast(app, 0, new Intent(app, Class.forName(pkg + ".AlarmReceiver")),
                PendingIntent.FLAG_NO_CREATE).cancel();
        assertEquals(ABNORMALLY, state().getInt("state"));

        // A saved FINISHED run reads back as NOT_START.
        prefs().edit().putInt("state", FINISHED).commit();
        assertEquals(NOT_START, state().getInt("state"));
    }

    // ---- 4. start ----

    @Test
    public void startSetsTheAlarmAndSavesRunning() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        long at = System.currentTimeMillis() + 3_600_000;
        options(at, 0, 1);
        call("start");
        assertEquals(1, alarms().size());
        // A future start with alwaysWake 0 gives a wake-up alarm at exactly startTime.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
        assertEquals(at, alarms().get(0).triggerAtTime);
        assertEquals(RUNNING, savedState());
        assertNotNull(notification());
    }

    @Test
    public void startFromAPastTimeRunsNowAndAlwaysWakeHoldsAWakeLock() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        // startTime 1000 ms after the epoch lies in the past. With alwaysWake 1 the test expects a
        // plain RTC alarm at or after now, together with a held wake lock.
        options(1000L, 1, 1);
        long before = System.currentTimeMillis();
        call("start");
        assertEquals(AlarmManager.RTC, alarms().get(0).type);
        assertTrue(alarms().get(0).triggerAtTime >= before);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
    }

    // ---- 5. stop ----

    @Test
    public void stopCancelsTheAlarmReleasesTheLockAndOffersStart() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        // alwaysWake 1 makes start take a wake lock, so stop has one to release.
        options(System.currentTimeMillis(), 1, 1);
        call("start");
        call("stop");
        assertTrue(alarms().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(STOPPED, savedState());
        assertEquals("Stopped, click to start", button(notification()));
    }

    // ---- 6. send loop ----

    @Test
    public void eachAlarmSendsOneRowAsMultipartUntilTheRunFinishes() throws Exception {
        startHost(true);
        // Id 2 is queued first, yet the first alarm sends id 1. The 200-character text is split
        // into two parts by the real divideMessage.
        queue(item(2, "5550002", "short"), item(1, "5550001", LONG_TEXT));
        call("start");

        fireAlarm();
        assertEquals("5550001", lastSms().getDestinationAddress());
        assertEquals(2, lastSms().getParts().size());
        // Right after sending, before any report, the sent row holds 0 and the untouched row NULL.
        assertEquals("[1 0, 2 null]", rows("id, sent"));
        // The arguments read 1 sent of 2 in total.
        assertEvent("oncountchange(1, 2)");

        fireAlarm();
        assertEquals("5550002", lastSms().getDestinationAddress());
        assertEquals(Arrays.asList("short"), lastSms().getParts());
        assertEquals("[1 0, 2 0]", rows("id, sent"));
        // After the last row the run is FINISHED and no further alarm is set.
        assertEquals(FINISHED, state().getInt("state"));
        assertTrue(alarms().isEmpty());
        assertEvent("onschstatechange()");
    }

    @Test
    public void aPhoneWithANonDigitOrNoneIsMarkedFiveAndNotSent() throws Exception {
        startHost(true);
        // The "+" counts as a non-digit; row 1 is then inserted with no phone at all, and clearing
        // the recorded params lets assertNull prove that nothing was sent.
        queue(item(2, "+5550002", "second"));
        SQLiteDatabase db = db();
        db.execSQL("insert into " + table + " (id, message) values (1, 'no phone')");
        db.close();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        call("start");
        fireAlarm();
        fireAlarm();
        assertNull(lastSms());
        assertEquals("[1 5, 2 5]", rows("id, sent"));
        assertEquals(FINISHED, savedState());
    }

    // ---- 7, 8. sent and delivery reports ----

    private void sendOne(String message) throws Exception {
        // Queues one row and fires one alarm, so lastSms holds that row's sent and delivery
        // intents.
        startHost(true);
        queue(item(1, "5550001", message));
        call("start");
        fireAlarm();
    }

    @Test
    public void aSentReportIsToastedAndStored() throws Exception {
        sendOne("first");
        // RESULT_OK is -1, and that raw code is what the sent column stores; the toast's prefix is
        // the part number over the part count.
        report(lastSms().getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals("(1/1)SMS sent", ShadowToast.getTextOfLatestToast());
        assertEquals("[1 -1 null]", rows("id, sent, delivery"));
        assertEvent("onstatuschange(1, 'sent', -1)");
    }

    @Test
    public void aDeliveryReportIsToastedAndStored() throws Exception {
        sendOne("first");
        // RESULT_CANCELED is 0 and lands in delivery, while sent keeps the 0 written at send time.
        report(lastSms().getDeliveryIntents().get(0), Activity.RESULT_CANCELED);
        assertEquals("(1/1)SMS not delivered", ShadowToast.getTextOfLatestToast());
        assertEquals("[1 0 0]", rows("id, sent, delivery"));
        assertEvent("onstatuschange(1, 'delivery', 0)");
    }

    @Test
    public void onlyTheLastPartOfAMessageIsRecorded() throws Exception {
        sendOne(LONG_TEXT);

        // The first part's failure is toasted but not stored: sent stays 0 until the second, last
        // part reports, and then its code is written.
        report(lastSms().getSentIntents().get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("(1/2)Radio off", ShadowToast.getTextOfLatestToast());
        assertEquals("[1 0]", rows("id, sent"));
        report(lastSms().getSentIntents().get(1), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("(2/2)No service", ShadowToast.getTextOfLatestToast());
        assertEquals("[1 " + SmsManager.RESULT_ERROR_NO_SERVICE + "]", rows("id, sent"));
    }

    @Test
    public void lateReportsLandOnTheirOwnMessage() throws Exception {
        startHost(true);
        // Both rows are sent before any report, and the reports then arrive out of order; each one
        // must update the row its own intent names, giving 10 the generic-failure code 1 and
        // delivery 0, and 11 the sent code -1.
        queue(item(10, "5550010", "ten"), item(11, "5550011", "eleven"));
        call("start");
        fireAlarm();
        ShadowSmsManager.TextMultipartParams first = lastSms();
        fireAlarm();
        ShadowSmsManager.TextMultipartParams second = lastSms();

        report(first.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        report(first.getDeliveryIntents().get(0), Activity.RESULT_CANCELED);
        report(second.getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals("[10 1 0, 11 -1 null]", rows("id, sent, delivery"));
    }

    // ---- 9. notification ----

    @Test
    public void theNotificationShowsProgressAndItsButtonStopsAndStarts() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"), item(2, "5550002", "second"), item(3, "5550003", "third"));
        call("start");
        fireAlarm();

        Notification n = notification();
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The icon is resolved by its drawable name in the app's resources; the next check makes
        // sure that resource exists.
        assertEquals(app.getResources().getIdentifier(icon, "drawable", app.getPackageName()), n.icon);
        assertTrue(n.icon != 0);
        assertEquals("Progress: 1/total 3", text(n));
        // One of three sent: 100 times 1 divided by 3 is 33 in integer math, on a scale of 100.
        assertEquals(33, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Running, click to stop", button(n));

        // Sending the button's intent acts as a press: the run stops, its alarm goes and the page
        // gets a state event.
        report(n.actions[0].actionIntent, 0);
        assertEquals(STOPPED, savedState());
        assertTrue(alarms().isEmpty());
        assertEquals("Stopped, click to start", button(notification()));
        assertEvent("onschstatechange()");

        // Pressing the new button starts the run again with one alarm.
        report(notification().actions[0].actionIntent, 0);
        assertEquals(RUNNING, savedState());
        assertEquals(1, alarms().size());
        assertEquals("Running, click to stop", button(notification()));
    }

    @Test
    public void theNotificationOffersStopBeforeTheStartAndShowsTheTotalWhenFinished() throws Exception {
        startHost(true);
        queue(item(1, "5550001", "first"));
        long at = System.currentTimeMillis() + 60_000;
        options(at, 0, 1);
        call("start");
        // The expected time is the start time formatted as local hours and minutes.
        assertEquals("Starts at " + new SimpleDateFormat("HH:mm").format(new Date(at)) + ", click to stop",
                button(notification()));

        // Starting again with the current time lets the alarm send the only row, after which the
        // notification shows the total and has no button.
        options(System.currentTimeMillis(), 0, 1);
        call("start");
        fireAlarm();
        Notification n = notification();
        assertEquals("Finished: total 1", text(n));
        assertNull(n.actions);
    }

    // ---- 10. boot ----

    @Test
    public void bootStartsAgainARunSavedAsRunning() throws Exception {
        // No host is started here; the boot broadcast alone must restore the run. Its past start
        // time of 1000 ms means the alarm is set for now or later.
        prefs().edit()
                .putInt("state", RUNNING).putLong("startTime", 1000L).commit();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        assertTrue(alarms().get(0).triggerAtTime >= before);
        assertEquals(RUNNING, savedState());
    }

    @Test
    public void bootLeavesAStoppedRunAlone() throws Exception {
        // Only a run saved as RUNNING is restarted; STOPPED leaves no alarm.
        prefs().edit().putInt("state", STOPPED).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());
    }

    // ---- 11. permission ----

    private void answerPermission(int result) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The plugin must ask for SEND_SMS alone.
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS), Arrays.asList(request.requestedPermissions));
        // Built the way the system returns a permission answer: the names asked for and one result
        // per name.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // The who string routes this result into the activity's permission-result handling, which
        // Cordova forwards to the plugin.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // Each check consumes one started activity, so the loop drains the permission screens and
        // leaves the queue empty for later checks, such as the settings intent.
        while (shadow.getNextStartedActivity() != null) {
            // the system's permission screens, answered above
        }
    }

    @Test
    public void aCallWithoutThePermissionAsksForItAndRunsWhenGranted() throws Exception {
        startHost(false);
        // The call waits on the prompt, so nothing has answered yet.
        Call call = send("getOptions");
        assertTrue(call.results.isEmpty());
        // Granting in the shadow as well keeps the plugin's later permission checks consistent
        // with the answer.
        shadowOf((Application) app).grantPermissions(Manifest.permission.SEND_SMS);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(240, new JSONObject(call.answer().getMessage()).getLong("interval"));
    }

    @Test
    public void aDenialWithARationaleAsksAgainOnOkAndFailsOnCancel() throws Exception {
        startHost(false);
        // With a rationale to show, a denial brings up a dialog instead of failing at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        Call call = send("getOptions");
        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow send sms", shadowOf(dialog).getMessage().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object means OK asked for the permission again, and the call is
        // still waiting.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != first);
        assertTrue(call.results.isEmpty());

        answerPermission(PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel ends the waiting call with ILLEGAL_ACCESS_EXCEPTION.
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), call.answer().getStatus());
    }

    @Test
    public void aDenialForGoodFailsAndOffersTheAppSettings() throws Exception {
        startHost(false);
        // No rationale is set, so the denial counts as final: the call fails without starting, and
        // the dialog then offers the app's settings page.
        Call call = send("start");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), call.answer().getStatus());
        assertTrue(alarms().isEmpty());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs to send sms", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    // ---- calls that overlap ----

    @Test
    public void eachQueuedTaskAnswersItsOwnCall() throws Exception {
        startHost(true);
        // One thread, first occupied by a task that waits on the gate, so the work from both
        // following calls queues behind it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch gate = new CountDownLatch(1);
        pool.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so an interrupt is wrapped in an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // Swaps the pool inside the activity's Cordova interface; the field names must match, and
        // the test expects the plugin's work to run there.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "cordovaInterface"), "threadPool", pool);

        Call add = send("addToLocal", new JSONArray().put(item(1, "5550001", "first")).put(item(2, "5550002", "second")));
        Call get = send("getState");
        // Opening the gate runs the queued tasks one after another on the single thread.
        gate.countDown();

        assertEquals(PluginResult.Status.OK.ordinal(), add.answer().getStatus());
        assertEquals("[1, 2]", rows("id"));
        // getState, called second, counts both rows, so the tasks ran in call order and each
        // answered its own call.
        assertEquals(2, new JSONObject(get.answer().getMessage()).getInt("totalCount"));
    }
}
