package com.dordelia.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's database: the distribution settings, the send history and the business card. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE distribution (missed_call INTEGER, incoming_call INTEGER, outgoing_call INTEGER, " +
                "unique_sent INTEGER, missed_call_message TEXT, incoming_call_message TEXT, outgoing_call_message TEXT)"
        )
        db.execSQL("CREATE TABLE distribution_history (type TEXT, number TEXT)")
        db.execSQL("CREATE TABLE business_card_model (url_key TEXT)")
    }

    // Version 1 has nothing to migrate
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
