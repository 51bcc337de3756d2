/*
 * Runs a Cordova plugin that stores a batch of SMS jobs in a local SQLite table, schedules an
 * AlarmManager broadcast to AlarmReceiver to start sending them, and reports progress. JavaScript
 * calls arrive through execute, which waits for the SEND_SMS permission and then runs the action,
 * mostly on the Cordova thread pool. The static context, webView and wake lock are shared with the
 * broadcast receivers, which call start, stop, UpdateNotificationProgress and the event methods.
 * Options and the run state are kept in the plugin's SharedPreferences, and getRunState derives
 * the reported state from them together with the table counts and whether the alarm's
 * PendingIntent still exists.
 */
package com.plugin.schedulesms;

import android.annotation.SuppressLint;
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
import android.provider.Settings;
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

	/**
	 * States are stored in preferences and passed to JavaScript by ordinal, so reordering or
	 * inserting constants changes the meaning of saved and reported values.
	 */
	public enum RunState {
		NotStart,
		AboutToRun,
		Running,
		Stopped,
		Finished,
		Abnormally,
	}

	static final String TABLE_NAME						=  "SchSMS";

    private static final int	NOTIFICATION_ID			=  18;
	private static final String PLUGIN_NAME				=  "ScheduleSMS";	
	/**
	 * Held only while an alarm is scheduled with alwaysWake == 1; static so every receiver and the
	 * plugin share the single lock.
	 */
	private static PowerManager.WakeLock wakeLock		=  null;
	/**
	 * Set in initialize and cleared in onDestroy; the event methods post to JavaScript only while
	 * it is non-null.
	 */
	private static CordovaWebView webView				=  null;
	/**
	 * Also filled in by setContext when a receiver runs without the plugin being initialized.
	 */
	protected static Context context					=  null;
		
	static final String START_ACTION					=  "start";
	static final String STOP_ACTION						=  "stop";
	
	public static final int ACTION_CODE					=  0;
	
	/**
	 * Hold the latest call until the permission result arrives, since executeAction runs later
	 * from onRequestPermissionResult.
	 */
	CallbackContext callbackContext;
	JSONArray executeArgs;
	String action;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);		
		
		ScheduleSMS.webView = super.webView;
		ScheduleSMS.context = this.cordova.getActivity().getApplicationContext();
		
		Context appContext = context.getApplicationContext();
		PackageManager pm = context.getPackageManager(); 	
		
		try{			
			// Each receiver is enabled at runtime with DONT_KILL_APP, so the app keeps running; a
			// failure for any one stops the loop and is only logged.
			String[] receivers = new String[]{
					"com.plugin.schedulesms.Restore",
					"com.plugin.schedulesms.SendReceiver",
					"com.plugin.schedulesms.DeliveryReceiver",
					"com.plugin.schedulesms.AlarmReceiver",
					"com.plugin.schedulesms.ProgressActionReceiver",
			};
			for(String str : receivers){
				ComponentName receiver = new ComponentName(appContext, str);
				pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);			
			}						
		}catch(Exception e){		
			Log.v(PLUGIN_NAME, e.getMessage());
		}			
	}
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
			throws JSONException {

		this.action = action;
		this.callbackContext = callbackContext;
		this.executeArgs = args;
		
		// Always returns true, so Cordova never reports an unknown action; an unrecognised action
		// simply gets no callback.
		if(hasPermisssion()){
			executeAction();
		}else{
			requestPermissions(ACTION_CODE);
		}
		
		return true;
	}
	
	public static final String SEND = "android.permission.SEND_SMS";

	@Override
	public boolean hasPermisssion(){
		return cordova.hasPermission(SEND);
	}

	@Override
	public void requestPermissions(int requestCode){
		cordova.requestPermission(this, requestCode, SEND);
	}
	
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException{
		Activity activity = cordova.getActivity();
		switch(requestCode){
		// On grant the stored action runs; on denial the user either gets a rationale dialog to
		// ask again, or is pointed to the app settings while the call fails at once with
		// ILLEGAL_ACCESS_EXCEPTION.
		case ACTION_CODE:			
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {						
				executeAction();
			} else {
				//显示更多说明
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, SEND)) {	
					showPermissionRationale(requestCode);	
				} else {
					openPermissionSetting();
					PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);				
					callbackContext.sendPluginResult(result);
				}
			}
			break;
		}		
	}
	
	private void showPermissionRationale(final int requestCode){
	   // OK asks for the permission again, which loops back into onRequestPermissionResult; Cancel
	   // fails the pending call.
	   showMessageOKCancel("You need to allow send sms",
	       new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	           requestPermissions(requestCode);
	         }
	       },
	       new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);				
				callbackContext.sendPluginResult(result);
	         }
	       });
	}

	private void openPermissionSetting(){
		 // Cancel has no listener here because the caller has already reported the failure.
		 showMessageOKCancel("This app needs to send sms",
		    new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		      		Activity activity = cordova.getActivity();
			        Intent intent = new Intent();
			        // Opens the system details page for this package, where the user can grant the
			        // permission by hand.
			        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
			        intent.setData(uri);
			        activity.startActivity(intent);
		      }
		    },
		    null);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
	                                   DialogInterface.OnClickListener cancelListener) {
	    new AlertDialog.Builder(cordova.getActivity())
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, okListener)
	        .setNegativeButton(android.R.string.cancel, cancelListener)
	        .create()
	        .show();
	 }
	
	/**
	 * Dispatches by case-insensitive action name; getOptions and setOptions run on the calling
	 * thread, the rest on the Cordova thread pool.
	 */
	private boolean executeAction() throws JSONException{
		// Each pool task keeps the arguments and callback of its own call: the fields may be
		// overwritten by the next call before the task runs.
		final JSONArray executeArgs = this.executeArgs;
		final CallbackContext callbackContext = this.callbackContext;
		
		if (action.equalsIgnoreCase(START_ACTION)) {				
			cordova.getThreadPool().execute(new Runnable (){
				@Override
				public void run(){
					start();
					callbackContext.success();
				}				
			});
			
		} else if (action.equalsIgnoreCase(STOP_ACTION)) {		
			cordova.getThreadPool().execute(new Runnable (){
				@Override
				public void run(){
					stop();
					callbackContext.success();
				}				
			});
			
		} else if(action.equalsIgnoreCase("getOptions")){
			// Defaults when nothing was saved: start now, interval 240, alwaysWake 0,
			// notifyProgress 1.
			SharedPreferences pref = getSharedPreferences();
			JSONObject r = new JSONObject();	
			long now = Calendar.getInstance().getTimeInMillis();		
			
			r.put("startTime", pref.getLong("startTime", now));
			r.put("interval", pref.getLong("interval", 240));		
			r.put("alwaysWake", pref.getInt("alwaysWake", 0));		
			r.put("notifyProgress", pref.getInt("notifyProgress", 1));		
			callbackContext.success(r);
			
		} else if(action.equalsIgnoreCase("setOptions")){			
			// optLong and optInt give 0 for any key the options object lacks, so a partial object
			// overwrites the other settings with 0.
			JSONObject options = executeArgs.optJSONObject(0);
			SharedPreferences.Editor editor = getSharedPreferences().edit();		
			editor.putLong("startTime", options.optLong("startTime"));
			editor.putLong("interval", options.optLong("interval"));		
			editor.putInt("alwaysWake", options.optInt("alwaysWake"));		
			editor.putInt("notifyProgress", options.optInt("notifyProgress"));		
			
			editor.apply();
			callbackContext.success();
			
		} else if(action.equalsIgnoreCase("addToLocal")){			
			cordova.getThreadPool().execute(new Runnable (){				
				@Override
				public void run(){					
					try{
						JSONArray arr = executeArgs.optJSONArray(0);
						addToLocal(arr);					
						callbackContext.success();
					}catch(JSONException e){			
						e.printStackTrace();
						callbackContext.error(e.getMessage());		
					}
				}				
			});
			
		} else if(action.equalsIgnoreCase("getState")){			
			cordova.getThreadPool().execute(new Runnable (){				
				@Override
				public void run(){					
					try{
						JSONObject r = getRunState();												
						callbackContext.success(r);
					}catch(JSONException e){			
						e.printStackTrace();
						callbackContext.error(e.getMessage());		
					}
				}				
			});
			
		}
		return true;
	}
	
	/**
	 * Clamps the saved start time to now, so a stored 09:00 read at 10:00 schedules the alarm for
	 * 10:00 and saves 10:00 back.
	 */
	public static void start(){
		
		SharedPreferences pref = getSharedPreferences();  	 	  
		 
		long now = Calendar.getInstance().getTimeInMillis();
		long startTime = pref.getLong("startTime", now);
		if(startTime < now)startTime = now;
		
        start(startTime);		
		
		SharedPreferences.Editor editor = pref.edit();		
		editor.putLong("startTime", startTime);		
		// State is written after the alarm is set so that getRunState, via wasActive, sees a live
		// PendingIntent for a Running state.
		editor.putInt("state", RunState.Running.ordinal());		
        editor.apply();			
        
        try {
			UpdateNotificationProgress();
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * With alwaysWake == 1 a partial wake lock keeps the CPU on and a plain RTC alarm is used;
	 * otherwise the lock is released and RTC_WAKEUP wakes the device. Below API 19 set is already
	 * exact, from 19 setExact is needed.
	 */
	@SuppressLint("NewApi")
	public static void start(long startTime){
		
      	int alwaysWake = getSharedPreferences().getInt("alwaysWake", 0);  
        
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and FLAG_CANCEL_CURRENT replace any earlier alarm intent, so at most one
        // run is scheduled.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);        
                               
        if (Build.VERSION.SDK_INT < 19) {
        	if(alwaysWake == 1){
        		acquireWakeLock();
                am.set(AlarmManager.RTC, startTime, pi);
        	}else{
        		releaseWakeLock();
        		am.set(AlarmManager.RTC_WAKEUP, startTime, pi);
        	}            
        } else {
        	if(alwaysWake == 1){
        		acquireWakeLock();
                am.setExact(AlarmManager.RTC, startTime, pi);
        	}else{
        		releaseWakeLock();
        		am.setExact(AlarmManager.RTC_WAKEUP, startTime, pi);
        	}            
        }       
	}
	
	/**
	 * A user stop; finished = true marks a completed run instead.
	 */
	public static void stop(){
		stop(false);
	}
	
	public static void stop(boolean finished){
		
		// Builds the same intent and request code as start(long) so am.cancel matches the
		// scheduled alarm.
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);        
		                     
		am.cancel(pi);		
		releaseWakeLock();
        
        SharedPreferences.Editor editor = getSharedPreferences().edit();                        
        editor.putInt("state", finished ? RunState.Finished.ordinal() : RunState.Stopped.ordinal());		
        editor.apply();
        
        try {
			UpdateNotificationProgress();
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {sendCount, totalCount}: every row counts toward the total, and a row counts as sent
	 * once its sent column holds any result code, success or failure.
	 */
	public static int[] getCounts(){
		 
		SMSDBHelper dbHelper = new SMSDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
				
		Cursor c = db.rawQuery("select count(id) as totalCount, count(case when sent is not null then id else null end) as sendCount from " + TABLE_NAME, new String[]{});
		int totalCount = 0;	
		int sendCount = 0;
		
		if(c.moveToFirst()){
			totalCount = c.getInt(c.getColumnIndex("totalCount"));
			sendCount = c.getInt(c.getColumnIndex("sendCount"));
		}
		
		c.close();
		db.close();	
		return new int[]{ sendCount, totalCount };
	}
	
	/**
	 * The saved state is only trusted when the start time falls on today's calendar date; any
	 * other day reports NotStart.
	 */
	public static JSONObject getRunState() throws JSONException{		
		
		int[] counts = getCounts();
		int sendCount = counts[0];
		int totalCount = counts[1];
		
		SharedPreferences pref = getSharedPreferences();
		
		Calendar nowCal = Calendar.getInstance();
		long now = nowCal.getTimeInMillis();
						
		long startTime = pref.getLong("startTime", now);		
		
		// Midnight of today and of the start date are compared, so a start at 23:50 yesterday
		// gives NotStart today.
		nowCal.set(Calendar.HOUR_OF_DAY, 0);
		nowCal.set(Calendar.MINUTE, 0);
		nowCal.set(Calendar.SECOND, 0);
		nowCal.set(Calendar.MILLISECOND, 0);
		
		long today = nowCal.getTimeInMillis();
		
		nowCal.setTimeInMillis(startTime);
		nowCal.set(Calendar.HOUR_OF_DAY, 0);
		nowCal.set(Calendar.MINUTE, 0);
		nowCal.set(Calendar.SECOND, 0);
		nowCal.set(Calendar.MILLISECOND, 0);
		
		long startDate = nowCal.getTimeInMillis();
		
		int state = RunState.NotStart.ordinal();
		if(today == startDate){
			state = pref.getInt("state", RunState.NotStart.ordinal());
			if(state == RunState.Running.ordinal()){
				// Running without a pending alarm broadcast is reported as Abnormally; Running
				// with a future start as AboutToRun.
				if(!wasActive()){
					state = RunState.Abnormally.ordinal();
				}else if(startTime > now){
					state = RunState.AboutToRun.ordinal();
				}				
			}else if(state == RunState.Finished.ordinal()){
				// A finished run is shown as NotStart again when rows were added afterwards, e.g.
				// 5 sent of 8 stored.
				if(totalCount > sendCount) state = RunState.NotStart.ordinal();
			}
		}
		
		JSONObject r = new JSONObject();
		
		r.put("state", state);
		r.put("startTime", startTime);
		r.put("totalCount", totalCount);
		r.put("sendCount", sendCount);
		
		return r;
	}
	
	/**
	 * Stores each entry as a row planned for today, keyed by its id.
	 */
	public static void addToLocal(JSONArray arr) throws JSONException {
		
		SMSDBHelper dbHelper = new SMSDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		
		//删除今天之前已发送的记录
		db.delete(TABLE_NAME, "PlanDate < ? and sent <= 0", new String[]{ todayStr });	
		
		try {
			for (int i = 0; i < arr.length(); i++) {				
			
				JSONObject obj = arr.getJSONObject(i);

				// getString throws JSONException when phone or message is missing, ending the
				// loop; rows already inserted stay and the database is still closed in the finally
				// block.
				String phone = obj.getString("phone");
				String message = obj.getString("message");

				if (phone != null && !phone.equals("") &&
						message != null && !message.equals("")) {
					ContentValues cv = new ContentValues();
					int id = obj.getInt("id");
					cv.put("id", id);
					cv.put("PlanDate", todayStr);
					cv.put("phone", phone);
					cv.put("message", message);
					cv.put("CrdName", obj.getString("CrdName"));
					cv.put("CntName", obj.getString("CntName"));

					// Delete then insert replaces any earlier row with the same id, so re-adding
					// an id resets it to today's plan.
					db.delete(TABLE_NAME, "id = ?", new String[]{"" + id});
					db.insert(TABLE_NAME, "id", cv);
				}
			}
		} finally {
			db.close();
		}
		
	}
	
	/**
	 * FLAG_NO_CREATE yields null instead of creating an intent, so this only reports whether a
	 * matching alarm PendingIntent exists.
	 */
	public static boolean wasActive(){
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);		
		return pi != null;
	}
	
	private static void acquireWakeLock(){
    	// Guards against acquiring a second lock while one is already held.
    	if(wakeLock==null){    		   		
	    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScheduleSMS");	    	    	
	    	wakeLock.acquire();	    	
    	}
    }
    
    private static void releaseWakeLock(){
    	if(wakeLock != null && wakeLock.isHeld()){    		
    		wakeLock.release();    
    		// Cleared so the next acquire creates a fresh lock.
    		wakeLock = null;    		
    	}        
    }

    /**
     * Keeps an existing context, so a receiver only supplies one when the plugin has not set it.
     */
    protected static void setContext(Context context){
    	if(ScheduleSMS.context == null){    		
    		ScheduleSMS.context = context;    		
    	}
    }
    
    protected static AlarmManager getAlarmManager(){
    	return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    
    protected static SharedPreferences getSharedPreferences(){
    	return context.getSharedPreferences(PLUGIN_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Shows or refreshes one progress notification, replaced in place by NOTIFICATION_ID, when
     * notifyProgress is 1 and the table has rows; text comes from string resources looked up by
     * name in the app package.
     */
    public static void UpdateNotificationProgress() throws JSONException{
    	
    	String packageName = context.getPackageName();
		Resources resources = context.getResources();
		
		SharedPreferences pref = getSharedPreferences();
		int notifyProgress = pref.getInt("notifyProgress", 1);
		
		if(notifyProgress == 1){
			
			JSONObject r = getRunState();
			
			int state = r.getInt("state");
			int sendCount = r.getInt("sendCount");
			int totalCount = r.getInt("totalCount");
			
			// A zero total skips the notification entirely, which also keeps the division below
			// from dividing by zero.
			if(totalCount != 0){
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
	        	
	        	Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
	        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);			
				
				// Integer percent, rounded down: 3 sent of 8 gives 300 / 8 = 37.
				int progress = (int)(sendCount * 100.0f) / totalCount;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);		
				
				mBuilder.setContentTitle(
							context.getString(resources.getIdentifier("schedulesms", "string", packageName))
						)
						.setSmallIcon(resources.getIdentifier("simple_notification_icon", "drawable", packageName))
						.setContentIntent(contentIntent)
						.setProgress(100, progress, false);
				
				String desc;
				String btnText = "";
				
				// A finished run shows only the total with no action button.
				if(state == RunState.Finished.ordinal()){
					desc = 
							context.getString(resources.getIdentifier("finished", "string", packageName)) + 
							": " +
							context.getString(resources.getIdentifier("total", "string", packageName)) +
							totalCount;
				}else{
					desc = 
							context.getString(resources.getIdentifier("progress", "string", packageName)) + 
							": " +
							sendCount + "/" +
							context.getString(resources.getIdentifier("total", "string", packageName)) +
							totalCount;					
					
					int icon = 0;
					// The button broadcasts to ProgressActionReceiver with a start or stop action;
					// states without a case here get an empty label and icon 0.
					Intent intent = new Intent(context, ProgressActionReceiver.class);
					
					if(state == RunState.AboutToRun.ordinal()){		
						
						long startTime = r.getLong("startTime");							
						
						// The start time is shown as HH:mm inside the formatted resource string.
						String timeStr = new SimpleDateFormat("HH:mm").format(new Date(startTime));
						
						btnText = String.format(
										context.getString(resources.getIdentifier("abount_to_run", "string", packageName)),
										timeStr
								);
						
						intent.setAction(STOP_ACTION);
						icon = android.R.drawable.ic_media_pause;						
					}else if(state == RunState.Running.ordinal()){		
						
						btnText = context.getString(resources.getIdentifier("running_click_to_stop", "string", packageName));
						intent.setAction(STOP_ACTION);
						icon = android.R.drawable.ic_media_pause;
					}else if(state == RunState.Stopped.ordinal()){							
						
						btnText = context.getString(resources.getIdentifier("stopped_click_to_start", "string", packageName));
						intent.setAction(START_ACTION);
						icon = android.R.drawable.ic_media_play;
					}	
					
					PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.addAction(icon, btnText, pIntent);
				}
				
				mBuilder.setContentText(desc);
				manager.notify(NOTIFICATION_ID, mBuilder.build());
				
			}
		}
    }
    public static void SchStateChange(){
    	
    	if(ScheduleSMS.webView != null){    		
    		// setTimeout defers the JavaScript callback so it runs outside the loadUrl call.
    		final String eventName="javascript:setTimeout(function(){plugin.schedulesms.onschstatechange();}, 0);";    		
    		ScheduleSMS.webView.loadUrl(eventName);    	   		
    	}
	}

	public static void SMSCountChange(){
		
		if(ScheduleSMS.webView != null){
			int[] counts = getCounts();
			SMSCountChange(counts[0], counts[1]);
		}
	}

	public static void SMSCountChange(int sendCount, int totalCount){
    	
    	if(ScheduleSMS.webView != null){    		
    		// The counts are concatenated as numbers into the JavaScript call.
    		final String eventName="javascript:setTimeout(function(){plugin.schedulesms.oncountchange(" + sendCount + ", " + totalCount +");}, 0);";    		
    		ScheduleSMS.webView.loadUrl(eventName);    	   		
    	}
	}
    
    public static void SMSStatusChange(String id, String type, int status){
    	
    	if(ScheduleSMS.webView != null){    		
    		// id is inserted unquoted, so JavaScript receives it as a literal, while type is
    		// wrapped in single quotes.
    		final String eventName="javascript:setTimeout(function(){plugin.schedulesms.onstatuschange(" + id + ", '" + type + "', " + status +");}, 0);";    		
    		ScheduleSMS.webView.loadUrl(eventName);    	   		
    	}
	}
    
	@Override
	public void onDestroy(){
		ScheduleSMS.webView = null;
		super.onDestroy();
	}		
}
