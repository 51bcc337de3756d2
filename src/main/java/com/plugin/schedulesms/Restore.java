/*
 * Resumes scheduling when this broadcast arrives, but only if the saved state equals the Running
 * ordinal; a missing state counts as NotStart, so nothing is restarted.
 */
package com.plugin.schedulesms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Restore extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ScheduleSMS.setContext(context);
        SharedPreferences pref = ScheduleSMS.getSharedPreferences();
        int state =  pref.getInt("state", ScheduleSMS.RunState.NotStart.ordinal());
        if( state == ScheduleSMS.RunState.Running.ordinal())
            ScheduleSMS.start();
    }




}
