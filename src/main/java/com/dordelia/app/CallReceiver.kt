/*
 * Texts the other party after a phone call with a stored message and a business-card link, and
 * reports each text to the server. Each call-end hook reads an on/off flag and a message from the
 * first row of the "distribution" table and passes them to handleDistribution. That method checks
 * the login state, the unique-sending mode, the send history and, optionally, the contacts list,
 * then calls sendSms. sendSms posts the text to the server asynchronously and sends it by SMS on
 * the SIM chosen in preferences. Settings come from the "FlutterSharedPreferences" file (keys
 * prefixed "flutter.") and from a local SQLite database opened through DatabaseHelper.
 */
package com.dordelia.app

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import com.dordelia.app.pro.R
import com.dordelia.app.session.SessionStore
import java.io.IOException
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject


class CallReceiver : CallStateReceiver() {
    
    /**
     * Created on the first server post and reused by later posts from the same receiver instance.
     */
    private var session: SessionStore? = null

    /**
     * Builds the public card link from the main_url resource, then "c/", then url_key; for a key
     * "abc" the result is main_url + "c/abc". Because the loop overwrites cardUrl, the last row
     * wins, and an empty table yields "".
     */
    private fun getCardUrl(context: Context): String {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val cursor = db.query(
            "business_card_model", null, null, null, null, null, null
        )

        var cardUrl = ""
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val urlKey = cursor.getString(cursor.getColumnIndexOrThrow("url_key"))
                cardUrl = context.getString(R.string.main_url) + "c/" + urlKey
            }
        }

        cursor.close()
        dbHelper.close()

        return cardUrl
    }

    
    // Helper function to get the country code
    private fun getCountryCode(context: Context?): String {
        // The safe cast gives null when the context is null or the service is not a
        // TelephonyManager, which makes the result "".
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The SIM country is preferred. The network country is used only when the SIM value is
        // null, because Elvis falls through on null and not on an empty string.
        return telephonyManager?.simCountryIso?.uppercase(Locale.getDefault())
            ?: telephonyManager?.networkCountryIso?.uppercase(Locale.getDefault())
            ?: ""
    }

    /**
     * Records one send for this type and number. The caller owns the database and closes it, and
     * the insert result is not checked.
     */
    private fun insertDistributionHistory(database: SQLiteDatabase, type: String, number: String) {
        val values = ContentValues().apply {
            put("type", type)
            put("number", number)
        }
        
        database.insert(
            "distribution_history", null, values
        )
    }

    private fun hasContact(context: Context, number: String): Boolean {
        // PhoneLookup matches the number against stored contact numbers. The number is URI-encoded
        // so that characters such as '+' survive in the path segment.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val contentResolver: ContentResolver = context.contentResolver
        val cursor: Cursor? = contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
        // use closes the cursor, and a null cursor counts as zero matches.
        val count = cursor?.use { it.count } ?: 0
        Log.e("DORDELIA", "found $count contacts by number $number")
        return count > 0
    }


    // Returns whether a text of this type was already sent to the number; records it if not
    private fun hasDistributionHistory(context: Context, type: String, number: String?): Boolean {
        try {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            // A null number is matched, and later stored, as "", so all null numbers share one
            // history entry.
            val cursor = db.query(
                "distribution_history", null, "type = ? AND number = ?", arrayOf(type, number ?: ""), null, null, null
            )

            val size = cursor.count

            // Check and record happen in one call, so the first call for a type and number returns
            // false and inserts a row, and every later call returns true.
            if (size == 0) {
                insertDistributionHistory(db, type, number ?: "")
            }

            cursor.close()
            dbHelper.close()

            return size > 0
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            // On any database error the text is treated as not yet sent, so it may go out again.
            return false
        }
    }


    // Logs the result of the request
    private class HttpCallback : Callback {
        /**
         * Failures are only logged; there is no retry, and nothing is reported back to sendSms.
         */
        override fun onFailure(call: Call, e: IOException) {
            Log.e("DORDELIA", "${call.request().url}: ${e.message ?: e.toString()}")
            e.printStackTrace()
        }
    
        override fun onResponse(call: Call, response: Response) {
            // string() reads and consumes the whole response body just to log it.
            Log.e("DORDELIA", "${call.request().url}: ${response.body!!.string()}")
        }
    }
    /**
     * Sends the text and recipient to the server as JSON with a bearer token signed by the
     * session. enqueue returns at once, so the SMS goes out without waiting for the server.
     */
    private fun postTextToServer(context: Context, phoneNumber: String, message: String?) {
        try {
            // Create an OkHttpClient
            val client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor())
                .build()
            
            // Initialize and refresh the session
            if (session == null) {
                // init must run before refresh, get or sign are used, which is why the session is
                // stored only after init.
                val newSession = SessionStore()
                newSession.init(context)
                session = newSession
            }
    
            // Refreshed before every post so the token read next is current.
            session!!.refresh()
            
            // Retrieve the access token and sign it
            val accessToken = session!!.get("access_token")
            val signedToken = session!!.sign(accessToken)
            // Create JSON payload
            val json = JSONObject().apply {
                put("version", "pro")
                put("type", "automatic")
                put("content", message)
                put("phone_number", phoneNumber)
                // Two-letter country code in upper case, or "" when none is known.
                put("cc", getCountryCode(context))
            }
    
            // Create the request URL and headers
            val url = "${context.getString(R.string.main_url)}rest/texts/create"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $signedToken")
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
    
            Log.i("DORDELIA", "url called: $url")
            Log.i("DORDELIA", "url data sent: $json")
    
            // Send the HTTP request asynchronously
            client.newCall(request).enqueue(HttpCallback())
        } catch (e: Exception) {
            // Errors while building the request, for example from the session, are logged and
            // swallowed, so sendSms still sends the SMS.
            Log.e("DORDELIA", e.message ?: e.toString())
        }
    }
    
    
    /**
     * Skips silently for a null or empty number. The context must be non-null past that check,
     * since it is force-unwrapped.
     */
    @SuppressLint("MissingPermission")
    private fun sendSms(context: Context?, num: String?, message: String) {
        Log.e("DORDELIA", num ?: "No phone number")
        if (num != null && num.isNotEmpty()) {
            val sharedPref = context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The SMS puts the card link after a blank line, while the server copy below joins it
            // with a single space; getCardUrl runs once for each.
            val defMessageWithCard = message + "\n\n" + getCardUrl(context!!)
            postTextToServer(context, num, message + " " + getCardUrl(context))

            // Subscription-specific SMS managers need API 22 (LOLLIPOP_MR1); older devices always
            // use the default manager.
            val sms =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The selected SIM may be stored as an int or as a long
                    var selectedSim =
                        if (sharedPref != null) {
                            try {
                                // getInt throws ClassCastException when the value was stored as a
                                // long, so the catch rereads it with getLong and narrows it.
                                sharedPref.getInt("flutter.pro_version_sim_selected", -1)
                            } catch (e: Exception) {
                                sharedPref.getLong("flutter.pro_version_sim_selected", -1L).toInt()
                            }
                        } else -1
                    // -1 means no SIM is selected or no preferences exist; any other value is used
                    // as the subscription id.
                    if(selectedSim != -1) {
                        SmsManager.getSmsManagerForSubscriptionId(selectedSim)
                    } else {
                        SmsManager.getDefault()
                    }
                } else {
                    SmsManager.getDefault()
                }
            // divideMessage splits the text into SMS-sized parts. No sent or delivery intents are
            // passed, so the outcome is not tracked.
            val parts = sms.divideMessage(defMessageWithCard)
            sms.sendMultipartTextMessage(num, null, parts, null, null)

            Log.e("DORDELIA", "Sent auto dist to $num with message: $defMessageWithCard")
    
            // The toast confirms that the send was queued, not that it was delivered.
            Toast.makeText(
                context,
                context.getString(R.string.sms_sent_toast_message, num),
                Toast.LENGTH_LONG
            ).show()
        }
    }
    

    /**
     * Contacts are included unless the Flutter side stored true for this key.
     */
    private fun shouldExcludeContacts(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("flutter.pro_version_exclude_contacts", false)
    }


    // Sends the text when enabled, honouring the unique-sending and exclude-contacts settings
    private fun handleDistribution(context: Context?, firstEnabled: Boolean, type: String, number: String, message: String) {
        // A null context means no settings can be read, so nothing is sent.
        if (context == null) return

        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val loggedIn = sharedPref.getBoolean("flutter.is_logged_in", false)
        // Nothing is sent until the Flutter side has stored is_logged_in as true.
        if (!loggedIn) return


        // Reads unique_sent from the first row of "distribution" as an int; it is null when the
        // table is empty or the read fails.
        var uniqueSent = run {
            try {
                val dbHelper = DatabaseHelper(context)
                dbHelper.use {
                    val db = dbHelper.readableDatabase

                    val cursor = db.query("distribution", null, null, null, null, null, null)
                    cursor.use {
                        val data = generateSequence {
                            if (cursor.moveToNext()) cursor.getInt(cursor.getColumnIndexOrThrow("unique_sent")) else null
                        }.toList()
                        data.firstOrNull()
                    }
                }
            } catch (e: Exception) {
                Log.e("DORDELIA", e.localizedMessage ?: e.toString())
                null
            }
        }
        

        // Rereads the same column as a long and is used only when the int read gives null.
        val uniqueSentLong = try {
            val dbHelper = DatabaseHelper(context)
            dbHelper.use {
                val db = dbHelper.readableDatabase

                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = generateSequence {
                        if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow("unique_sent")) else null
                    }.toList()
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        // Mode 0 sends on every call and mode 1 sends once per type and number. Any other value,
        // for example 2, fails both tests below, so nothing is sent.
        var unique = uniqueSent ?: uniqueSentLong?.toInt() ?: 0

        // Short-circuit order matters, because hasDistributionHistory inserts a row. History is
        // recorded only when sending is enabled, the message is non-empty and the mode is 1. With
        // contacts excluded, a known contact is rejected before any history is written.
        if (firstEnabled && 
            message.isNotEmpty() && 
                (if (!shouldExcludeContacts(context)) {
                    (unique == 1 && !hasDistributionHistory(context, type, number)) || unique == 0
                } else { 
                    !hasContact(context, number) && ((unique == 1 && !hasDistributionHistory(context, type, number)) || unique == 0) }
        )) {
            sendSms(context, number, message)
        }
    }
    


    
    /**
     * Nothing happens at call start; only the missed and ended events send texts.
     */
    override fun onIncomingCallReceived(ctx: Context?, number: String?, start: Date?) {}
    override fun onOutgoingCallReceived(ctx: Context?, number: String?, start: Date?) {}

    /**
     * Reads missed_call and missed_call_message from the first "distribution" row. A null ctx
     * throws inside the try, both values become null, and handleDistribution then returns early.
     */
    override fun onMissedCall(ctx: Context?, number: String?, start: Date?) {
        var firstEnabled = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<Int>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getInt(cursor.getColumnIndexOrThrow("missed_call")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        var message = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<String>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getString(cursor.getColumnIndexOrThrow("missed_call_message")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        // Only a stored flag of exactly 1 enables sending, and a null number becomes "", which
        // sendSms skips.
        handleDistribution(ctx, firstEnabled == 1, "missed", number ?: "", message ?: "")
    }

    /**
     * Same flow as a missed call, but reads incoming_call and incoming_call_message and records
     * history under "incoming".
     */
    override fun onIncomingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?) {
        var firstEnabled = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<Int>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getInt(cursor.getColumnIndexOrThrow("incoming_call")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        var message = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<String>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getString(cursor.getColumnIndexOrThrow("incoming_call_message")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        // A missing flag counts as disabled and a missing message as empty, and either one stops
        // the send.
        handleDistribution(ctx, firstEnabled == 1, "incoming", number ?: "", message ?: "")
    }

    /**
     * Same flow for calls this device placed, using outgoing_call, outgoing_call_message and the
     * "outgoing" history type.
     */
    override fun onOutgoingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?) {
        var firstEnabled = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<Int>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getInt(cursor.getColumnIndexOrThrow("outgoing_call")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        var message = try {
            val dbHelper = DatabaseHelper(ctx!!)
            dbHelper.use {
                val db = dbHelper.readableDatabase
                val cursor = db.query("distribution", null, null, null, null, null, null)
                cursor.use {
                    val data = mutableListOf<String>()
                    while (cursor.moveToNext()) {
                        data.add(cursor.getString(cursor.getColumnIndexOrThrow("outgoing_call_message")))
                    }
                    data.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e("DORDELIA", e.localizedMessage ?: e.toString())
            null
        }

        // History type "outgoing" is kept separate, so in mode 1 a number can get one text for
        // each call type.
        handleDistribution(ctx, firstEnabled == 1, "outgoing", number ?: "", message ?: "")
    }

}
