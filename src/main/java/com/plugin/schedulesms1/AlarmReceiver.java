/*
 * Sends one pending scheduled SMS each time its alarm fires, then either re-arms or stops the
 * schedule. It takes the lowest-id row of SchSMS1 whose sent column is null. A purely numeric
 * phone is handed to SmsManager as a multipart message and the row is marked. The counts from
 * ScheduleSMS then decide whether to stop or to set the next alarm after the stored interval.
 * Per-part sent and delivery reports come back later through SendReceiver and DeliveryReceiver,
 * keyed by the row id and the part index.
 */
package com.plugin.schedulesms1;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Kept from onReceive so SendMessage can build its PendingIntents; it must be set before
	 * SendMessage runs.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent){
		
		this.context = context;
		// Set first because the ScheduleSMS calls below, including getSharedPreferences, rely on
		// it.
		ScheduleSMS.setContext(context);
		
		String id;
		SQLiteDatabase mDb = new SMSDBHelper(context).getWritableDatabase();
		SharedPreferences preferences = ScheduleSMS.getSharedPreferences();
		
		// Only the oldest unsent row is selected, so one message goes out per alarm; rows already
		// marked are skipped because sent is no longer null.
		Cursor cursor = mDb.rawQuery("select * from SchSMS1 where sent is null order by id asc limit 1",
			new String[0]);
		
		if (cursor.moveToFirst()) {
			id = cursor.getString(cursor
					.getColumnIndex("id"));
			String phone = cursor.getString(cursor
					.getColumnIndex("phone"));
			String message = cursor.getString(cursor
					.getColumnIndex("message"));
			
			if (phone != null && !phone.equals("")) {
				Pattern pattern = Pattern.compile("^\\d+$");
				Matcher matcher = pattern.matcher(phone);
				if (matcher.matches()) {
					SendMessage(id, phone, message);						
					ContentValues cv = new ContentValues();
					// The row is marked 0 as soon as the message is handed to SmsManager,
					// before any sent report arrives.
					cv.put("sent", 0);
					mDb.update("SchSMS1", cv,
						"id = ?",
						new String[] { id });
					ScheduleSMS.SMSStatusChange(id, "sent", 0);
				} else {
					// phone number is not purely numeric
					ContentValues cv = new ContentValues();
					// 5 marks a phone with any non-digit, such as a leading plus sign or a
					// space; such rows are not picked again because sent is no longer null.
					cv.put("sent", 5);
					mDb.update("SchSMS1", cv,
						"id = ?", new String[] { id });
					ScheduleSMS.SMSStatusChange(id, "sent", 5);
				}
			} else {
				// An empty or missing phone is marked 5 as well, so the next alarm moves on.
				ContentValues cv = new ContentValues();
				cv.put("sent", 5);
				mDb.update("SchSMS1", cv,
					"id = ?", new String[] { id });
				ScheduleSMS.SMSStatusChange(id, "sent", 5);
			}
		}

		cursor.close();
		mDb.close();

		int[] counts = ScheduleSMS.getCounts();
		// When both counts match, the schedule is stopped and its new state reported; otherwise
		// the counts are reported and the next alarm is set.
		if(counts[0] == counts[1] ) {
			ScheduleSMS.stop(true);
			ScheduleSMS.SchStateChange();
		} else {
			ScheduleSMS.SMSCountChange(counts[0], counts[1]);
			// The interval is in seconds: the default 240 puts the next alarm 240000 ms, four
			// minutes, after now.
			long interval = preferences.getLong("interval", 240);
			Calendar calendar = Calendar.getInstance();
			ScheduleSMS.start( calendar.getTimeInMillis() + 1000 * interval );
			try {
				ScheduleSMS.UpdateNotificationProgress();
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}			
	}
	
	private void SendMessage(String id, String phone, String message) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		ArrayList<String> parts = smsManager.divideMessage(message);
		int totalparts = parts.size();

		for (int ii = 0; ii < totalparts; ii++) {
			Intent sentIntent = new Intent(context, SendReceiver.class);
			sentIntent.setData(Uri.fromParts("schsms1", id, null));
			sentIntent.putExtra("id", id);
			sentIntent.putExtra("index", ii + 1);
			sentIntent.putExtra("total", totalparts);

			// The request code is the part index, so each part of one message gets its own
			// PendingIntent; the row id in the data keeps them apart from other messages' parts,
			// whose extras FLAG_UPDATE_CURRENT would otherwise replace.
			sentIntents.add(ii, PendingIntent.getBroadcast(context, ii,
				sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent deliveryIntent = new Intent(context, DeliveryReceiver.class);
			deliveryIntent.setData(Uri.fromParts("schsms1", id, null));
			deliveryIntent.putExtra("id", id);
			deliveryIntent.putExtra("index", ii + 1);
			deliveryIntent.putExtra("total", totalparts);

			deliveryIntents.add(ii, PendingIntent.getBroadcast(context, ii,
				deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, deliveryIntents);
	}
}
