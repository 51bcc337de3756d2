/*
 * Schedules and tracks a batch of text messages for a Cordova app, sitting between the JavaScript
 * side, the alarm service, a local SQLite table and a progress notification. JavaScript calls
 * arrive in execute, wait for the SEND_SMS permission if needed, and are dispatched by action name
 * to start or stop the alarm, read or write options in shared preferences, store messages, or
 * report state. The options, the run state and the start time live in one shared-preferences file,
 * and the counts come from the table. The static context, wake lock and web view are shared with
 * the broadcast receivers. Those receivers push updates back to the page by loading javascript:
 * URLs into the web view.
 */
package com.plugin.schedulesms1;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSMS extends CordovaPlugin {

    static final String STOP_ACTION = "stop";
    static final String START_ACTION = "start";
    static final String TABLE_NAME = "SchSMS1";
    public static final int ACTION_CODE = 0;
    public static final String SEND = "android.permission.SEND_SMS";
    private static final String PLUGIN_NAME = "ScheduleSMS1";
    private static final int NOTIFICATION_ID = 19;
    /**
     * Stored in preferences and sent to JavaScript as ordinals, so reordering these constants
     * changes the meaning of saved and reported states.
     */
    public enum RunState {
        NotStart, AboutToRun, Running, Stopped, Finished, Abnormally
    }
    /**
     * Shared with the receivers, which call setContext when they run without the plugin having
     * been initialized.
     */
    protected static Context context;
    private static PowerManager.WakeLock wakeLock;
    private static CordovaWebView webView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept static so the static SMSCountChange and SMSStatusChange methods called from
        // receivers can reach the page; onDestroy clears it.
        ScheduleSMS.webView = super.webView;

        context = cordova.getActivity().getApplicationContext();
        Context appContext = context.getApplicationContext();
        PackageManager pm  = context.getPackageManager();

        // Turns the plugin's receivers on at runtime with DONT_KILL_APP so the app keeps running;
        // a failure is only logged.
        try {
            String[] packageClasses = new String[] {
                    "com.plugin.schedulesms1.Restore",
                    "com.plugin.schedulesms1.SendReceiver",
                    "com.plugin.schedulesms1.DeliveryReceiver",
                    "com.plugin.schedulesms1.AlarmReceiver",
                    "com.plugin.schedulesms1.ProgressActionReceiver"
            };
            for (String packageClass : packageClasses) {
                ComponentName componentName = new ComponentName(appContext, packageClass);
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }catch (Exception ex){
            Log.v(PLUGIN_NAME, ex.getMessage());
        }
    }

    /**
     * These fields keep the most recent call so executeAction can run it later, after the
     * permission result arrives; a new call before then replaces them.
     */
    JSONArray executeArgs;
    CallbackContext callbackContext;
    String action;
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.callbackContext = callbackContext;
        this.executeArgs = args;

        if (this.hasPermisssion()){
            this.executeAction();
        }else{
            this.requestPermissions(ACTION_CODE);
        }
        return true;
    }

    @Override
    public boolean hasPermisssion() {
        return cordova.hasPermission(SEND);
    }

    @Override
    public void requestPermissions(int requestCode) {
        cordova.requestPermission(this, requestCode, SEND);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        Activity activity = cordova.getActivity();
        if(requestCode == ACTION_CODE) {
            // Three outcomes: granted runs the stored action, a rationale case asks again after a
            // dialog, and otherwise the settings screen is offered and the call fails with
            // ILLEGAL_ACCESS_EXCEPTION.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.executeAction();
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, SEND)){
                showPermissionRationale(requestCode);
            }else{
                this.openPermissionSetting();
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                this.callbackContext.sendPluginResult(result);
            }
        }
    }
    private void showPermissionRationale(final int actionCode){
        String message = "You need to allow send sms";
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(actionCode);
            }
        };
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                callbackContext.sendPluginResult(result);
            }
        };
        this.showMessageOKCancel(message, onClickListener, onCancelListener);
    }

    //Show Dialog box and open permission setting
    private void openPermissionSetting(){
        String message = "This app needs to send sms";
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = ScheduleSMS.this.cordova.getActivity();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        };
        // Here the cancel button has no listener, but the error result has already been sent by
        // the caller.
        this.showMessageOKCancel(message, onClickListener, null);
    }
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onOKListener, DialogInterface.OnClickListener onCancelListener) {
        new AlertDialog.Builder(this.cordova.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOKListener)
                .setNegativeButton(android.R.string.cancel, onCancelListener)
                .create()
                .show();
    }


    /**
     * Action names are compared case-insensitively. Start, stop, addToLocal and getState run on
     * the Cordova thread pool because they touch the alarm service or the database. The option
     * actions answer inline. Unknown actions still return true and never call back.
     */
    private boolean executeAction() throws JSONException {
        // Each pool task keeps the arguments and callback of its own call: the fields may be
        // overwritten by the next call before the task runs.
        final JSONArray executeArgs = this.executeArgs;
        final CallbackContext callbackContext = this.callbackContext;
        if (this.action.equalsIgnoreCase(START_ACTION)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    start();
                    callbackContext.success();
                }
            });
        } else if (this.action.equalsIgnoreCase(STOP_ACTION)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    stop();
                    callbackContext.success();
                }
            });
        } else if (this.action.equalsIgnoreCase("getOptions")) {
            SharedPreferences optionPref = getSharedPreferences();
            JSONObject options = new JSONObject();
            // Defaults apply when nothing is saved: now for startTime, 240 for interval,
            // alwaysWake off and notifyProgress on.
            options.put("startTime", optionPref.getLong("startTime", Calendar.getInstance().getTimeInMillis()));
            options.put("interval", optionPref.getLong("interval", 240L));
            options.put("alwaysWake", optionPref.getInt("alwaysWake", 0));
            options.put("notifyProgress", optionPref.getInt("notifyProgress", 1));
            callbackContext.success(options);
        } else if (this.action.equalsIgnoreCase("setOptions")) {
            // optLong and optInt give 0 for a missing key, so leaving out notifyProgress, for
            // example, saves 0 and turns the progress notification off.
            JSONObject options = executeArgs.optJSONObject(0);
            SharedPreferences.Editor optionPref = getSharedPreferences().edit();
            optionPref.putLong("startTime", options.optLong("startTime"));
            optionPref.putLong("interval", options.optLong("interval"));
            optionPref.putInt("alwaysWake", options.optInt("alwaysWake"));
            optionPref.putInt("notifyProgress", options.optInt("notifyProgress"));
            optionPref.apply();
            callbackContext.success();
        } else if (this.action.equalsIgnoreCase("addToLocal")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        ScheduleSMS.addToLocal(executeArgs.optJSONArray(0));
                        callbackContext.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if (this.action.equalsIgnoreCase("getState")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        JSONObject state = ScheduleSMS.getRunState();
                        callbackContext.success(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        }
        return true;
    }

    public static void start(){
        // A start time already in the past is moved to now. For example, a saved 08:00 read at
        // 09:15 schedules for 09:15. The clamped time and the Running state are then saved before
        // the notification is refreshed.
        SharedPreferences optionPref = getSharedPreferences();
        long cur = Calendar.getInstance().getTimeInMillis();
        long startTime = optionPref.getLong("startTime", cur);
        if (startTime < cur) startTime = cur;
        start(startTime);
        SharedPreferences.Editor optionEditor = optionPref.edit();
        optionEditor.putLong("startTime", startTime);
        optionEditor.putInt("state", RunState.Running.ordinal());
        optionEditor.apply();
        try {
            UpdateNotificationProgress();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each call replaces any pending alarm, because the broadcast intent and request code 0 always
     * match and FLAG_CANCEL_CURRENT drops the earlier PendingIntent. alwaysWake decides between
     * holding a partial wake lock and using a waking alarm.
     */
    public static void start(long startTime) {
        SharedPreferences optionPref = getSharedPreferences();
        int alwaysWake = optionPref.getInt("alwaysWake", 0);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        // With alwaysWake the held wake lock keeps the device awake, so a plain RTC alarm is used
        if (Build.VERSION.SDK_INT < 19) { //低于API版本19
            if (alwaysWake == 1) {
                acquireWakeLock();
                am.set(AlarmManager.RTC, startTime, sender);
            } else {
                releaseWakeLock();
                am.set(AlarmManager.RTC_WAKEUP, startTime, sender);
            }
        } else {
            if (alwaysWake == 1) {
                acquireWakeLock();
                am.setExact(AlarmManager.RTC, startTime, sender);
            } else {
                releaseWakeLock();
                am.setExact(AlarmManager.RTC_WAKEUP, startTime, sender);
            }
        }
    }
    public static void stop(){
        stop(false);
    }
    /**
     * Builds the same intent and request code as start(long) so the cancel matches the scheduled
     * alarm. It then drops the wake lock and records Finished or Stopped.
     */
    public static void stop(boolean finished){
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        am.cancel(sender);

        releaseWakeLock();
        SharedPreferences optionPref = getSharedPreferences();
        SharedPreferences.Editor optionEditor = optionPref.edit();
        optionEditor.putInt("state", finished ? RunState.Finished.ordinal(): RunState.Stopped.ordinal());
        optionEditor.apply();
        try {
            UpdateNotificationProgress();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * sendCount counts every row whose sent column is not null, whatever result code was stored
     * there. The array is ordered {sendCount, totalCount}.
     */
    public static int[] getCounts(){
        SQLiteDatabase db = new SMSDBHelper(context).getWritableDatabase();
        String sql = "select count(id) as totalCount, count(case when sent is not null then id else null end) as sendCount from " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, new String[]{});
        int totalCount = 0, sendCount = 0;
        if (c.moveToFirst()){
            totalCount = c.getInt(c.getColumnIndex("totalCount"));
            sendCount = c.getInt(c.getColumnIndex("sendCount"));
        }
        c.close();
        db.close();
        return new int[]{sendCount, totalCount};
    }
    /**
     * The saved state is trusted only when the start time falls on today's date; any other day
     * reports NotStart. On today, Running becomes Abnormally when no alarm PendingIntent exists,
     * or AboutToRun when the start time is still ahead. Finished becomes NotStart again if unsent
     * rows remain, for example 10 total against 7 sent.
     */
    public static JSONObject getRunState() throws JSONException {
        int[] counts = getCounts();
        int sendCount = counts[0];
        int totalCount = counts[1];

        SharedPreferences optionPref = getSharedPreferences();
        Calendar curCal = Calendar.getInstance();
        long cur = curCal.getTimeInMillis();
        long startTime = optionPref.getLong("startTime", cur);
        // Truncating both calendars to midnight compares calendar days in the default time zone.
        // For example, 23:50 yesterday and 00:10 today give different values.
        curCal.set(Calendar.HOUR_OF_DAY, 0);
        curCal.set(Calendar.MINUTE, 0);
        curCal.set(Calendar.SECOND, 0);
        curCal.set(Calendar.MILLISECOND, 0);
        long today = curCal.getTimeInMillis();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTime);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startDate = startCal.getTimeInMillis();

        RunState curState = RunState.NotStart;
        if (today == startDate) {
            // The stored int indexes RunState.values() directly, so it must be a valid ordinal.
            curState = RunState.values()[optionPref.getInt("state", RunState.NotStart.ordinal())];
            if (curState == RunState.Running) {
                if (!wasActive()) {
                    curState = RunState.Abnormally;
                }else if (startTime > cur){
                    curState = RunState.AboutToRun;
                }
            } else if (curState == RunState.Finished) {
                if (totalCount > sendCount) {
                    curState = RunState.NotStart;
                }
            }
        }

        JSONObject state = new JSONObject();
        state.put("state", curState.ordinal());
        state.put("startTime", startTime);
        state.put("totalCount", totalCount);
        state.put("sendCount", sendCount);
        return state;
    }
    public static void addToLocal(JSONArray messages) throws JSONException {
        SQLiteDatabase db = new SMSDBHelper(context).getWritableDatabase();
        // PlanDate is stored as a yyyy-MM-dd string, so the string comparison "PlanDate < ?"
        // follows date order and removes rows from earlier days matching the sent condition.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String whereClause = "PlanDate < ?" + " and " +
                "sent <= 0";
        db.delete(TABLE_NAME, whereClause, new String[]{today});
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String phone = message.getString("phone");
                String messageStr = message.getString("message");
                // Entries with an empty phone or message are skipped. A missing id, CrdName or CntName
                // throws and stops the loop, and rows already inserted remain because there is no
                // transaction.
                if (phone != null && !phone.equals("") && messageStr != null && !messageStr.equals("")) {
                    ContentValues values = new ContentValues();
                    int id = message.getInt("id");
                    values.put("id", id);
                    values.put("PlanDate", today);
                    values.put("phone", phone);
                    values.put("message", messageStr);
                    values.put("CrdName", message.getString("CrdName"));
                    values.put("CntName", message.getString("CntName"));

                    // Delete then insert makes the id act as a replace key. Re-adding an id gives it
                    // today's PlanDate and a row with no sent value.
                    db.delete(TABLE_NAME, "id = ?", new String[]{"" + id});
                    db.insert(TABLE_NAME, "id", values);
                }
            }
        } finally {
            db.close();
        }
    }
    public static boolean wasActive(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent for this intent and request code,
        // returning null rather than creating one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return sender != null;
    }


    private static void acquireWakeLock(){
        // At most one lock is held at a time, since a new one is created only when the field is
        // null.
        if (wakeLock == null){
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PLUGIN_NAME);
            wakeLock.acquire();
        }
    }
    private static void releaseWakeLock(){
        // The field is cleared only after a successful release, so a lock that is not held stays
        // referenced.
        if (wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
            wakeLock = null;
        }

    }

    protected static void setContext(Context pContext){
        // The first context set wins; later calls from receivers do not replace the one from
        // initialize.
        if (context == null){
            context = pContext;
        }
    }
    protected static AlarmManager getAlarmManager(){
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }
    protected static SharedPreferences getSharedPreferences(){
        return context.getSharedPreferences(PLUGIN_NAME, Context.MODE_PRIVATE);
    }

    public static void UpdateNotificationProgress() throws JSONException {
        String packageName = context.getPackageName();
        Resources res = context.getResources();

        SharedPreferences optionPref = getSharedPreferences();
        // Nothing is shown when progress notifications are off or when the table is empty.
        int notifyProgress = optionPref.getInt("notifyProgress", 1);
        if (notifyProgress != 1) return;

        JSONObject state = getRunState();
        int runState = state.getInt("state");
        int sendCount = state.getInt("sendCount");
        int totalCount = state.getInt("totalCount");
        if (totalCount == 0) return;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Tapping the notification opens the app's launch activity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        // The float product is cast to int before the integer division. For example, 3 sent of 8
        // gives 300 / 8 = 37.
        int progress = (int)(100.0f * sendCount) / totalCount;

        String bodyText = "";
        String buttonText = "";
        int iconId = 0;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        // Title, icon and texts are looked up by resource name in the app's own package at
        // runtime.
        mBuilder.setContentTitle(context.getString(res.getIdentifier("schedulesms1", "string", packageName)))
                .setSmallIcon(res.getIdentifier("mipush_small_notification", "drawable", packageName))
                .setContentIntent(pIntent)
                .setProgress(100, progress, false);
        // A finished run shows only the total and gets no action button.
        if (runState == RunState.Finished.ordinal()){
            bodyText = context.getString(res.getIdentifier("finished", "string", packageName))
                    + ": " + context.getString(res.getIdentifier("total", "string", packageName)) + totalCount;
        }else {

            // The button broadcasts "start" or "stop" to ProgressActionReceiver depending on
            // state. For NotStart or Abnormally no branch matches, so the button is added with an
            // empty label, icon 0 and an intent with no action.
            Intent actionIntent = new Intent(context, ProgressActionReceiver.class);
            bodyText = context.getString(res.getIdentifier("progress", "string", packageName))
                    + ": " + sendCount + "/" + context.getString(res.getIdentifier("total", "string", packageName)) + totalCount;
            if (runState == RunState.AboutToRun.ordinal()) {
                long startTime = state.getLong("startTime");
                String startTimeStr = new SimpleDateFormat("HH:mm").format(new Date(startTime));
                // The start time is formatted as HH:mm and placed into the format string from the
                // app's resources.
                buttonText = String.format(context.getString(res.getIdentifier("abount_to_run", "string", packageName)), startTimeStr);
                actionIntent.setAction(STOP_ACTION);
                iconId = android.R.drawable.ic_media_pause;
            } else if (runState == RunState.Running.ordinal()) {
                buttonText = context.getString(res.getIdentifier("running_click_to_stop", "string", packageName));
                actionIntent.setAction(STOP_ACTION);
                iconId = android.R.drawable.ic_media_pause;
            } else if (runState == RunState.Stopped.ordinal()) {
                buttonText = context.getString(res.getIdentifier("stopped_click_to_start", "string", packageName));
                actionIntent.setAction(START_ACTION);
                iconId = android.R.drawable.ic_media_play;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(iconId, buttonText, pendingIntent);
        }
        mBuilder.setContentText(bodyText);

        // A fixed id makes every call replace the same notification instead of adding new ones.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    public static void SchStateChange()
    {
        if (webView != null){
            // setTimeout with 0 defers the JavaScript handler so it runs on the page's own event
            // loop rather than inside the URL load.
            webView.loadUrl("javascript:"
                    + "setTimeout(function(){"
                    + "plugin.schedulesms1.onschstatechange();"
                    + "}, 0);");
        }
    }
    public static void SMSCountChange(){
        if (webView != null){
            // Counts are read from the database only when a page is attached to receive them.
            int[] counts = getCounts();
            SMSCountChange(counts[0], counts[1]);
        }
    }
    public static void SMSCountChange(int sendCount, int totalCount)
    {
        if (webView != null){
            String url = "javascript:"
                    + "setTimeout(function(){"
                    + "plugin.schedulesms1.oncountchange(" + sendCount +", " + totalCount +");"
                    + "}, 0);";
            webView.loadUrl(url);
        }
    }
    public static void SMSStatusChange(String id, String type, int status)
    {
        if (webView != null){
            String url = "javascript:"
                    + "setTimeout(function(){"
                    + "plugin.schedulesms1.onstatuschange(" + toJsId(id) + ", " + toJsString(type) + ", "+ status +");"
                    + "}, 0);";
            webView.loadUrl(url);
        }
    }
    private static String toJsId(String id) {
        try {
            // A numeric id is passed as a bare JavaScript number, for example "42" becomes 42.
            // Anything else becomes a quoted string.
            return String.valueOf(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return toJsString(id);
        }
    }
    private static String toJsString(String value) {
        // JSONObject.quote adds quotes and escapes the value, and percent signs become JavaScript
        // escapes, so the text reaches the script unchanged inside the javascript: URL.
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
    @Override
    public void onDestroy() {
        // Clearing the static web view turns later callbacks from receivers into no-ops once the
        // plugin is gone.
        webView = null;
        super.onDestroy();
    }
}
