/*
 * Maps phone-state and outgoing-call broadcasts onto five abstract call callbacks that subclasses
 * implement. onReceive turns the broadcast's state string into a TelephonyManager call-state
 * constant and hands it to onCallStateChanged. That method compares the new state with the
 * previous one to pick the callback. The previous state, the call start, the direction and the
 * number sit in the companion object, shared by every instance and subclass. The outgoing number
 * arrives in its own broadcast, which must come before the off-hook state for
 * onOutgoingCallReceived to get it.
 */
package com.dordelia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.util.Date

/**
 * Turns the phone-state broadcasts into call events: a call that starts, is missed, or ends.
 * Android builds a new receiver for every broadcast, so the call is followed in the companion object.
 */
abstract class CallStateReceiver : BroadcastReceiver() {

    abstract fun onIncomingCallReceived(ctx: Context?, number: String?, start: Date?)
    abstract fun onOutgoingCallReceived(ctx: Context?, number: String?, start: Date?)
    abstract fun onMissedCall(ctx: Context?, number: String?, start: Date?)
    abstract fun onIncomingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?)
    abstract fun onOutgoingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_NEW_OUTGOING_CALL) {
            // This only stores the number; the call is reported when the off-hook state follows.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            return
        }
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // A missing or unknown state string returns without touching the saved state.
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
            else -> return
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
    }

    private fun onCallStateChanged(context: Context, state: Int, number: String?) {
        // For example, ringing with no number and then ringing with "+49…" keeps lastState at
        // ringing and only fills in savedNumber.
        if (state == lastState) {
            // The same state may come twice, the second time with the number
            if (savedNumber == null) savedNumber = number
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                isIncoming = true
                callStart = Date()
                savedNumber = number
                onIncomingCallReceived(context, number, callStart)
            }
            // Off-hook after ringing answers the incoming call; after idle an outgoing call starts
            TelephonyManager.CALL_STATE_OFFHOOK -> if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                // Off-hook straight after ringing skips this branch, so isIncoming stays true and
                // the later idle reports an ended incoming call.
                isIncoming = false
                callStart = Date()
                onOutgoingCallReceived(context, savedNumber, callStart)
            }
            TelephonyManager.CALL_STATE_IDLE -> when {
                // Idle right after ringing, with no off-hook between, counts as missed; the start
                // passed is the time the ringing began.
                lastState == TelephonyManager.CALL_STATE_RINGING -> onMissedCall(context, savedNumber, callStart)
                isIncoming -> onIncomingCallEnded(context, savedNumber, callStart, Date())
                else -> onOutgoingCallEnded(context, savedNumber, callStart, Date())
            }
        }
        // This is stored last so that every check above compares with the previous state.
        lastState = state
    }

    companion object {
        /**
         * It starts at idle, so a first off-hook counts as an outgoing call.
         */
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var callStart: Date? = null
        private var isIncoming = false
        private var savedNumber: String? = null
    }
}
