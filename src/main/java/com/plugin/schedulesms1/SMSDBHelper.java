/*
 * Opens the "Sencha1" database at version 1 and creates the SchSMS1 table, which the receivers use
 * as the queue of scheduled messages.
 */
package com.plugin.schedulesms1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SMSDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "Sencha1";
	private static final int DATABASE_VERSION = 1;

	public SMSDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public SMSDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String tSql;
		// A null sent marks a row as still pending; AlarmReceiver writes 0 after sending or 5 for
		// a non-numeric phone, and delivery holds the result code from the last part's delivery
		// report.
		tSql = "create table if not exists SchSMS1("
				+ "id INTEGER primary key,"
				+ "PlanDate TEXT,"
				+ "phone TEXT,"
				+ "message TEXT,"
				+ "CrdName TEXT,"
				+ "CntName TEXT,"
				+ "sent INTEGER,"
				+ "delivery INTEGER)";
		db.execSQL(tSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
