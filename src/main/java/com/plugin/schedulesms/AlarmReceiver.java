/*
 * Sends one queued SMS each time the alarm fires, then either sets the next alarm or ends the run.
 * Each call takes the oldest SchSMS row whose sent column is still null and checks its phone
 * number. A valid number goes to SmsManager with per-part sent and delivery callbacks. The row is
 * then marked so the next firing moves on to the following row. After the database is closed, the
 * sent and total counts from ScheduleSMS decide the next step: equal counts stop the run,
 * otherwise progress is reported and a new alarm is set one interval ahead.
 */
package com.plugin.schedulesms;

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
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Kept in a field because SendMessage builds its callback intents from it.
        this.context = context;

        // Set first so the ScheduleSMS calls below run with this receiver's context.
        ScheduleSMS.setContext(context);

        SMSDBHelper helper = new SMSDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        SharedPreferences pref = ScheduleSMS.getSharedPreferences();


        String sql ;

        // Rows with a null sent value are still queued; ordering by id and taking one row sends
        // them in id order, one per alarm.
        sql = "select * from SchSMS where sent is null order by id asc limit 1";

        Cursor c = db.rawQuery(sql, null);

        if (c.moveToFirst())
        {
            String id,phone,message;

            id = c.getString(c.getColumnIndex("id"));
            phone  = c.getString(c.getColumnIndex("phone"));
            message  = c.getString(c.getColumnIndex("message"));

            if( phone != null && phone.equals("")==false)
            {
                // Only digits are accepted: "01012345678" passes, while "+821012345678" or
                // "010-1234-5678" fails and is marked 5.
                Pattern p = Pattern.compile("^\\d+$");
                Matcher m = p.matcher(phone);

                if(m.matches() == true)
                {
                    // Giving the row any non-null sent value is what keeps the next alarm's query
                    // from picking it again.
                    SendMessage( id,phone, message);
                    ContentValues values = new ContentValues();
                    values.put("sent", 0); // 전송중
                    db.update("SchSMS", values, "id = ?",new String[] {  id });

                    ScheduleSMS.SMSStatusChange(id,"sent", 0); // 전송중
                }
                else{
                    ContentValues values = new ContentValues();
                    values.put("sent", 5); // 유효하지 않는 전화번호
                    db.update("SchSMS", values, "id = ?",new String[] {  id });

                    ScheduleSMS.SMSStatusChange(id,"sent", 5); // 유효하지 않는 전화번호
                }
            }
            else{
                // An empty or missing phone is marked 5 too, so the next alarm moves on.
                ContentValues values = new ContentValues();
                values.put("sent", 5); // 유효하지 않는 전화번호
                db.update("SchSMS", values, "id = ?",new String[] {  id });

                ScheduleSMS.SMSStatusChange(id,"sent", 5); // 유효하지 않는 전화번호
            }
        }
        c.close();
        db.close();


        //카운트 변경을 알리고
        int[] counts =ScheduleSMS.getCounts();
        int sendCount = counts[0];
        int totalCount = counts[1];

        // Equal counts end the run; any other pair, e.g. 3 of 10, reschedules.
        if( sendCount == totalCount){
            //모두전송되었다.
            ScheduleSMS.stop(true);
            ScheduleSMS.SchStateChange();
        }
        else{
            ScheduleSMS.SMSCountChange(sendCount, totalCount);

            //알람을 다시 설정한다.
            long interval = pref.getLong("interval", 240);

            ScheduleSMS.start(Calendar.getInstance().getTimeInMillis()+ interval * 1000 ); //4분

            // A JSON failure while updating the notification is only printed, so the alarm just
            // set stays in place.
            try {
                ScheduleSMS.UpdateNotificationProgress();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    //발송
    private void SendMessage(String id, String to, String message)
    {
        // Splits the text into SMS-sized parts and sends them as one multipart message, with one
        // sent and one delivery PendingIntent per part, in the same order as the parts.
        SmsManager smsManager = SmsManager.getDefault();

        ArrayList<PendingIntent> listSentPI = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> listDeliveredPI = new ArrayList<PendingIntent>();

        //메시지를 나누어서 보낸다.
        ArrayList<String> messagelist = smsManager.divideMessage(message);

        int countMessage = messagelist.size();
        for (int i = 0; i < countMessage; i++)
        {
            //문자 보내진것에 대한 정보 받을수 있음.
            Intent SendIntent = new Intent(context,SendReceiver.class);
            // Every part carries its 1-based index and the part count, so the receivers can tell
            // when the final part reports. The row id in the data keeps each message's intents
            // apart from the next message's, whose parts have the same request codes.
            SendIntent.setData(Uri.fromParts("schsms", id, null));
            SendIntent.putExtra("id", id);
            SendIntent.putExtra("index", i+1 );
            SendIntent.putExtra("total", countMessage);

            // Request code i is the part index, so parts 1 and 2 of the same message get separate
            // PendingIntents instead of one updated in place.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, i, SendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            listSentPI.add(i, sentPI);

            //수신자 측에서 문자 받았을 때 받을 수 있음
            Intent DeliveryIntent = new Intent(context,DeliveryReceiver.class);
            DeliveryIntent.setData(Uri.fromParts("schsms", id, null));
            DeliveryIntent.putExtra("id", id);
            DeliveryIntent.putExtra("index", i+1 );
            DeliveryIntent.putExtra("total", countMessage);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, i,  DeliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            listDeliveredPI.add(i, deliveredPI);
        }

        // A null service center address makes the platform use its default one.
        smsManager.sendMultipartTextMessage(to, null, messagelist, listSentPI, listDeliveredPI);

    }

}
