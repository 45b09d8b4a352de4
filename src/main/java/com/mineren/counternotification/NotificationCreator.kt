/*
 * Posts and reposts counter notifications that carry minus and plus buttons, and keeps their
 * counts. The getInstance instance is shared with NotificationActionReceiver. createNotification
 * posts one at count 0. The receiver fetches that counter with getNotificationById, changes it,
 * and calls updateNotification to repost it. Counts and the next id also go to shared preferences,
 * so a press after a restart still finds its count.
 */
package com.mineren.counternotification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

class NotificationCreator(private val context: Context) {
    private val CHANNEL_ID = "channel"
    private val CHANNEL_NAME = context.getString(R.string.notification_channel_name)

    @RequiresApi(api = Build.VERSION_CODES.N)
    private val CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_MAX

    /**
     * Live counters by id; the receiver changes these objects in place before updateNotification
     * reads them.
     */
    private val notifications = mutableMapOf<Int, CounterNotification>()
    // Counts and the next id are also kept here, so they outlive the process.
    private val preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
    /**
     * Read once here and written back after each creation, so ids keep rising across restarts.
     */
    private var currentNotificationId = preferences.getInt(KEY_NEXT_ID, 1)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Runs before any posting, since every builder names CHANNEL_ID.
        createChannel()
    }

    @SuppressLint("WrongConstant")
    private fun createChannel() {
        // Channels exist only from Android O on; below it nothing is created.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE)
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)

            // An android.resource URI that names the raw sound by its resource id.
            val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.packageName + "/" + R.raw.notification)

            channel.setSound(soundUri, audioAttributes.build())

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Starts at count 0 without storing it, since getNotificationById reads 0 for a missing key.
     */
    fun createNotification() {
        val builder = buildBasicNotification(currentNotificationId)

        val notificationObject = CounterNotification()
        notifications[currentNotificationId] = notificationObject

        builder.setContentTitle(notificationObject.getCounter().toString())
        notificationManager.notify(currentNotificationId, builder.build())

        ++currentNotificationId
        preferences.edit().putInt(KEY_NEXT_ID, currentNotificationId).apply()
    }

    /**
     * Reposting under the same id replaces the shown notification.
     */
    fun updateNotification(id: Int) {
        val builder = buildBasicNotification(id)
        // Throws for ids absent from the map. Ids reach the map by creation or by
        // getNotificationById.
        val notification = notifications[id]!!

        builder.setContentTitle(notification.getCounter().toString())
        // Id 4 is stored under key "4", the key getNotificationById reads back.
        preferences.edit().putInt(id.toString(), notification.getCounter()).apply()
        notificationManager.notify(id, builder.build())
    }

    // After the process's death the map is empty: the count comes back from the preferences.
    fun getNotificationById(id: Int) =
            notifications.getOrPut(id) { CounterNotification(preferences.getInt(id.toString(), 0)) }

    /**
     * Builds what every posting shares: the channel, the icon and both buttons, each a broadcast
     * to NotificationActionReceiver with this id and its action. Callers add the title.
     */
    private fun buildBasicNotification(notificationId: Int): NotificationCompat.Builder {
        val intentDecrement = Intent(context, NotificationActionReceiver::class.java)
        val intentIncrement = Intent(context, NotificationActionReceiver::class.java)

        intentDecrement.putExtra(EXTRA_ID, notificationId)
        intentIncrement.putExtra(EXTRA_ID, notificationId)

        intentDecrement.putExtra(EXTRA_ACTION, NotificationAction.DECREMENT)
        intentIncrement.putExtra(EXTRA_ACTION, NotificationAction.INCREMENT)

        // the request codes differ in sign so the decrement and increment
        // pending intents of one notification do not replace each other
        val actionDecrement = PendingIntent.getBroadcast(context, notificationId, intentDecrement, PendingIntent.FLAG_UPDATE_CURRENT)
        // With id 3 the codes are 3 and -3.
        val actionIncrement = PendingIntent.getBroadcast(context, notificationId * -1, intentIncrement, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_ID)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_notification_action_minus, context.getString(R.string.notification_action_minus), actionDecrement)
                .addAction(R.drawable.ic_notification_action_plus, context.getString(R.string.notification_action_plus), actionIncrement)
                .setPriority(NotificationCompat.PRIORITY_MAX)
    }

    @Suppress("PropertyName")
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_ACTION = "action"
        private const val KEY_NEXT_ID = "currentNotificationId"

        @SuppressLint("StaticFieldLeak")
        private var instance: NotificationCreator? = null

        @Synchronized
        fun getInstance(context: Context): NotificationCreator {
            if (instance == null) {
                instance = NotificationCreator(context.applicationContext)
            }
            return instance!!
        }
    }
}
