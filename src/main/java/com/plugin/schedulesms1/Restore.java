/*
 * Restarts the schedule on this broadcast only when the saved "state" preference holds the Running
 * ordinal; a missing value defaults to NotStart, which leaves it stopped.
 */
package com.plugin.schedulesms1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Restore extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		ScheduleSMS.setContext(context);

		SharedPreferences preferences = ScheduleSMS.getSharedPreferences();
		int state = preferences.getInt("state",
				ScheduleSMS.RunState.NotStart.ordinal());
		if (state == ScheduleSMS.RunState.Running.ordinal()) {
			ScheduleSMS.start();
		}
	}
}
