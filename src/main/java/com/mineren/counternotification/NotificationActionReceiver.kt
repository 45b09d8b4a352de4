/*
 * Handles a tap on a notification's minus or plus button. It reads the id and action from the
 * broadcast, changes that counter, then has the shared creator repost the new count.
 */
package com.mineren.counternotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(NotificationCreator.EXTRA_ID, -1)
        // -1 is the default for a missing id, so a broadcast without one throws.
        if (id == -1) {
            throw IllegalArgumentException()
        }

        val action = intent.getSerializableExtra(NotificationCreator.EXTRA_ACTION) as NotificationAction
        val notification = NotificationCreator.getInstance(context).getNotificationById(id)

        when (action) {
            NotificationAction.INCREMENT -> notification.increment()
            NotificationAction.DECREMENT -> notification.decrement()
        }

        NotificationCreator.getInstance(context).updateNotification(id)
    }
}
