package com.jalrafen.messenger.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

/** System notifications of the app: incoming messages and security alerts. */
object Notifications {
    private const val CHANNEL_MESSAGES = "messages"
    private const val CHANNEL_SECURITY = "security"

    fun showIncomingMessage(context: Context, name: String, text: String, contactId: String) =
        post(context, CHANNEL_MESSAGES, "Zprávy", contactId.hashCode(), name, text)

    fun showSecurityAlert(context: Context, title: String, text: String) =
        post(context, CHANNEL_SECURITY, "Zabezpečení", title.hashCode(), title, text)

    private fun post(context: Context, channelId: String, channelName: String, id: Int, title: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH))
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        // A tap opens the app.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        nm.notify(id, builder.build())
    }
}
