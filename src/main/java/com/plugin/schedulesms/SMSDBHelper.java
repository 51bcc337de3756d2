/*
 * Opens the SQLite database named Sencha at version 1 and creates the SchSMS queue table that the
 * receivers read and update.
 */
package com.plugin.schedulesms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SMSDBHelper extends SQLiteOpenHelper{

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Sencha";


    public SMSDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets a caller choose the file name, cursor factory and version instead of the defaults
     * above.
     */
    public SMSDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //데이터베이스 파일이 처음 만들어질 때 한번만 호출된다.
        db.execSQL("create table if not exists SchSMS(id INTEGER primary key," +
                "PlanDate TEXT," +
                "phone TEXT," +
                "message TEXT," +
                "CrdName TEXT," +
                "CntName TEXT," +
                "sent INTEGER," +
                "delivery INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 이 메서드는 데이터베이스의 버젼이 변경된시에 호출되는 메서드이다.
    }

}
