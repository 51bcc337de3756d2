/*
 * Handles each part's delivery report. It shows a toast with the part position and the outcome.
 * For the final part it also writes the raw result code into the row's delivery column and reports
 * it through ScheduleSMS.
 */
package com.plugin.schedulesms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class DeliveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ScheduleSMS.setContext(context);

        String resultState = "";
        String id = intent.getStringExtra("id");
        int index = intent.getIntExtra("index", 0);
        int total = intent.getIntExtra("total", 0);
        // The raw code is stored rather than the text, so codes other than OK and CANCELED still
        // reach the database.
        int status = getResultCode();

        switch ( getResultCode() )
        {
            case Activity.RESULT_OK :
                //수신자측에서 정상 received
                resultState ="SMS delivered";
                break;

            case Activity.RESULT_CANCELED :
                //수신자측에서 비 정상 received
                resultState ="SMS not delivered";
                break;
        }


        // For a code that matches neither case, resultState stays empty and the toast shows only
        // something like "(2/3)".
        Toast.makeText(context, "("+index+"/"+total+")"+resultState, Toast.LENGTH_SHORT).show();

        //db에 기록한다.
        if( id != null && id.length() > 0 && index==total)  //마지막장 전송인경우만..
        {
            SMSDBHelper helper = new SMSDBHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("delivery", status);
            db.update("SchSMS", values, "id = ?",new String[] {  id });
            db.close();

            ScheduleSMS.SMSStatusChange(id,"delivery", status);
        }
    }


}
