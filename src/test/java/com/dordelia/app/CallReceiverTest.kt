/*
 * Sends phone-state and outgoing-call broadcasts through the application context under
 * Robolectric. It then checks the SMS recorded by the shadow SmsManager, the latest toast, the
 * rows of distribution_history and the JSON reports that a local Backend server receives. Before
 * each test, setUp writes the login keys into FlutterSharedPreferences and the distribution
 * settings and card key into the app database; tests change them again with prefs edits and
 * setDistribution. Every scripted call ends in the idle state, so the call state kept in
 * CallStateReceiver's companion object is back at idle for the next test.
 */
package com.dordelia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import com.dordelia.app.pro.R
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class CallReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val mainUrl = context.getString(R.string.main_url)

    @Before
    fun setUp() {
        // Log output goes to standard out, so log lines appear in the test run.
        ShadowLog.stream = System.out
        // The phone's SMS service, which SmsManager asks for the subscription to send with
        TelephonyManager.disableServiceHandleCaching()
        // The proxy answers each ISms call with a null or default value.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createNullProxy(ISms::class.java))
        // The server is started only by the first test; the companion keeps it for the rest of the
        // class.
        if (backend == null) backend = Backend(Uri.parse(mainUrl).port)
        prefs.edit().putBoolean("flutter.is_logged_in", true)
            .putString("flutter.access_token", "token-1").putString("flutter.secret", "s3cret").commit()
        // This replaces the distribution row with every call type enabled and unique_sent 0, under
        // which the tests expect a number to be texted on every call.
        setDistribution(unique = 0)
        // The url_key abc becomes the c/abc card link at the end of every expected text.
        DatabaseHelper(context).writableDatabase.insert("business_card_model", null, ContentValues().apply { put("url_key", "abc") })
        // The tests expect this code back upper-cased, as the report's cc field DE.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
    }

    private fun setDistribution(unique: Int, enabled: Int = 1, missedMessage: String = "Sorry I missed you") {
        val db = DatabaseHelper(context).writableDatabase
        // Deleting first leaves exactly one settings row.
        db.delete("distribution", null, null)
        db.insert("distribution", null, ContentValues().apply {
            put("missed_call", enabled); put("incoming_call", 1); put("outgoing_call", 1); put("unique_sent", unique)
            put("missed_call_message", missedMessage)
            put("incoming_call_message", "Thanks for calling")
            put("outgoing_call_message", "Thanks for talking")
        })
    }

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // Running the queued main-looper work means the broadcast has been handled before the next
        // step or assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun phoneState(state: String, number: String? = null) = broadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    )

    /**
     * Ringing and then idle, with no off-hook between, is what CallStateReceiver reports as a
     * missed call.
     */
    private fun missedCall(number: String) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    /**
     * The number comes first in the outgoing-call broadcast, because the off-hook state carries
     * none; off-hook from idle then starts an outgoing call.
     */
    private fun outgoingCall(number: String) {
        broadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    /** The SMS that the message to the number should give, as takeSms shows it. */
    private fun sms(number: String, message: String) = "$number: $message\n\n${mainUrl}c/abc"

    /** The last SMS sent as "number: text", and forgets it. */
    private fun takeSms(subscription: Int? = null): String? {
        // Each subscription id has its own shadow manager, so a text sent on a chosen SIM is not
        // seen by takeSms() without an id.
        val manager = shadowOf(if (subscription == null) SmsManager.getDefault() else SmsManager.getSmsManagerForSubscriptionId(subscription))
        val sent = manager.lastSentMultipartTextMessageParams ?: return null
        // Clearing makes a later takeSms return null unless a new text was sent, which the
        // assertNull checks rely on.
        manager.clearLastSentMultipartTextMessageParams()
        return sent.destinationAddress + ": " + sent.parts.joinToString("")
    }

    /** The report of the text to this number that the backend received, waiting for it up to [seconds]. */
    private fun reportTo(number: String, seconds: Long): Backend.Text? {
        // There is one deadline for the whole wait: each poll gets only the time left, so skipped
        // reports do not extend it.
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            // Reports for other numbers, such as ones from an earlier test still in the shared
            // queue, are taken and dropped.
            val text = backend!!.texts.poll(until - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return null
            if (text.json.getString("phone_number") == number) return text
        }
    }

    /**
     * Each row comes back as "type number", for example "missed +4915100007".
     */
    private fun historyRows() = DatabaseHelper(context).readableDatabase
        .rawQuery("SELECT type, number FROM distribution_history", null)
        .use { generateSequence { if (it.moveToNext()) it.getString(0) + " " + it.getString(1) else null }.toList() }

    @Test
    fun missedCallTextsTheCallerWithTheCardLink() {
        missedCall("+4915100001")
        assertEquals(sms("+4915100001", "Sorry I missed you"), takeSms())
        assertEquals(context.getString(R.string.sms_sent_toast_message, "+4915100001"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answeredCallTextsTheCallerWhenItEnds() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4915100002")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // Answering, that is off-hook after ringing, sends nothing yet.
        assertNull(takeSms())
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(sms("+4915100002", "Thanks for calling"), takeSms())
    }

    @Test
    fun outgoingCallTextsTheCalledNumberWhenItEnds() {
        outgoingCall("+4915100003")
        assertEquals(sms("+4915100003", "Thanks for talking"), takeSms())
    }

    @Test
    fun eachTextIsReportedToTheBackendWithTheSignedToken() {
        missedCall("+4915100004")
        val text = reportTo("+4915100004", 10)!!
        assertEquals("pro", text.json.getString("version"))
        assertEquals("automatic", text.json.getString("type"))
        // The report joins message and link with a space, where the SMS uses a blank line.
        assertEquals("Sorry I missed you ${mainUrl}c/abc", text.json.getString("content"))
        assertEquals("+4915100004", text.json.getString("phone_number"))
        assertEquals("DE", text.json.getString("cc"))
        // The signature is recomputed the way SessionStore.sign builds it: HMAC-SHA256 of the
        // token keyed with the secret, in URL-safe Base64 without padding.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("token-1".toByteArray()))
        assertEquals("Bearer token-1.$signature", text.authorization)
    }

    @Test
    fun aRepeatedRingingStateOnlyFillsInTheNumber() {
        // The first ringing has no number, so savedNumber becomes null; the repeated ringing only
        // fills it in, and idle then texts +4915100005 as missed.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4915100005")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(sms("+4915100005", "Sorry I missed you"), takeSms())
    }

    @Test
    fun uniqueSentDecidesHowOftenANumberIsTexted() {
        // With unique_sent 0 the same number is texted on both calls and no history row is
        // written.
        repeat(2) { missedCall("+4915100006"); assertEquals(sms("+4915100006", "Sorry I missed you"), takeSms()) }
        assertEquals(emptyList<String>(), historyRows())

        setDistribution(unique = 1)
        // With 1, a number gets one text per call type: the second missed call is skipped, but the
        // outgoing call still texts, and each sent text adds a history row.
        missedCall("+4915100007")
        assertEquals(sms("+4915100007", "Sorry I missed you"), takeSms())
        missedCall("+4915100007")
        assertNull(takeSms())
        outgoingCall("+4915100007")
        assertEquals(sms("+4915100007", "Thanks for talking"), takeSms())
        assertEquals(listOf("missed +4915100007", "outgoing +4915100007"), historyRows())

        setDistribution(unique = 2)
        // With 2, even a number never texted before gets nothing.
        missedCall("+4915100008")
        assertNull(takeSms())
    }

    /** A contacts provider that finds only SAVED_NUMBER. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply { if (uri.lastPathSegment == SAVED_NUMBER) addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun savedContactsGetNoTextWhenExcluded() {
        // Registering under the contacts authority makes the app's contact lookups in this test
        // reach this provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        prefs.edit().putBoolean("flutter.pro_version_exclude_contacts", true).commit()
        setDistribution(unique = 1)
        missedCall(SAVED_NUMBER)
        assertNull(takeSms())
        // The skipped contact leaves no history row, even with unique_sent 1.
        assertEquals(emptyList<String>(), historyRows())
        missedCall("+4915100009")
        assertEquals(sms("+4915100009", "Sorry I missed you"), takeSms())
    }

    @Test
    fun theChosenSimSendsTheText() {
        // The SIM choice is stored as an Int here and as a Long below; both are expected to select
        // the SmsManager of that subscription id.
        prefs.edit().putInt("flutter.pro_version_sim_selected", 2).commit()
        missedCall("+4915100010")
        // With a SIM chosen, the default SmsManager sends nothing.
        assertNull(takeSms())
        assertEquals(sms("+4915100010", "Sorry I missed you"), takeSms(2))

        prefs.edit().putLong("flutter.pro_version_sim_selected", 3L).commit()
        missedCall("+4915100011")
        assertEquals(sms("+4915100011", "Sorry I missed you"), takeSms(3))
    }

    @Test
    fun nothingIsSentWhenLoggedOutDisabledOrWithoutMessage() {
        // Each block stops sending on its own: being logged out, missed_call set to 0, and an
        // empty missed-call message.
        prefs.edit().putBoolean("flutter.is_logged_in", false).commit()
        missedCall("+4915100012")
        assertNull(takeSms())
        prefs.edit().putBoolean("flutter.is_logged_in", true).commit()

        setDistribution(unique = 0, enabled = 0)
        missedCall("+4915100012")
        assertNull(takeSms())

        setDistribution(unique = 0, missedMessage = "")
        missedCall("+4915100012")
        assertNull(takeSms())
    }

    @Test
    fun withoutASecretNothingIsPostedAndTheSmsStillGoes() {
        // Without the secret, SessionStore.sign fails its check; even so the SMS must go out, and
        // no report may reach the backend within two seconds.
        prefs.edit().remove("flutter.secret").commit()
        missedCall("+4915100013")
        assertEquals(sms("+4915100013", "Sorry I missed you"), takeSms())
        assertNull(reportTo("+4915100013", 2))
    }

    companion object {
        /**
         * This is the only number the Contacts provider finds.
         */
        const val SAVED_NUMBER = "+4915199999"

        /** The backend stand-in, on the port of main_url for the whole class, so that no report is cut off. */
        private var backend: Backend? = null

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            // Stopping the server frees the port after the last test of the class.
            backend?.stop()
        }
    }
}
