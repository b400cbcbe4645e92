/*
 * Turns an SMS-received broadcast into Router.capture calls. It reads the message parts from the
 * intent, groups them by sender, joins each group's bodies in order and stamps the result with the
 * first part's timestamp, all on an IO coroutine.
 */
package com.ixrono.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Captures incoming SMS: the parts of each message are joined by sender and handed to Router.
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (messages.isEmpty()) return
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns so the coroutine can finish,
        // and the finally block releases it whether capture succeeds or throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Two parts from one sender plus one part from another sender give two capture
                // calls; a null address is grouped under the empty string.
                messages.groupBy { it.originatingAddress.orEmpty() }.forEach { (sender, parts) ->
                    Router.capture(app, sender, parts.joinToString("") { it.messageBody.orEmpty() }, parts.first().timestampMillis)
                }
            } catch (exception: Exception) {
                Log.w("SmsReceiver", "SMS capture failed", exception)
            } finally {
                pending.finish()
            }
        }
    }
}
