/*
 * Checks under Robolectric that each start of MainActivity posts a counter notification under the
 * next id, and that the "-" and "+" buttons change only their own notification's title. Tests read
 * notifications back from the shadow NotificationManager and press buttons by sending the action's
 * PendingIntent. The static NotificationCreator instance is cleared by reflection before each test
 * and sometimes mid-test, so ids and counts are also checked to survive a new instance.
 */
package com.mineren.counternotification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val notificationManager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Drops the static instance, as the process's death does. It also outlives a test. */
    @Before
    fun forgetCreator() {
        // The field is static, so the receiver argument is null; nulling it makes the next
        // getInstance build a new creator.
        NotificationCreator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun start() {
        // setup() runs onCreate, which posts the notification and finishes the activity.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The shadow keeps the latest notification per id, so reads after a tap see the updated title.
     */
    private fun posted(id: Int): Notification = shadowOf(notificationManager).getNotification(id)

    private fun title(id: Int) = posted(id).extras.getString(Notification.EXTRA_TITLE)

    private fun tap(id: Int, button: String) {
        posted(id).actions.first { it.title == button }.actionIntent.send()
        // Sending only queues the broadcast; idling the main looper lets the receiver repost
        // before the asserts run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachStartPostsOneMoreCounterNotification() {
        start()
        val notification = posted(1)
        assertEquals("0", title(1))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(listOf("-", "+"), notification.actions.map { it.title.toString() })
        assertEquals("channel", notification.channelId)
        val channel = notificationManager.getNotificationChannel("channel")
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertEquals(Uri.parse("android.resource://com.mineren.counternotification/" + R.raw.notification), channel.sound)

        start()
        assertEquals("0", title(2))

        // After the instance is dropped, the next start must still get id 3 and leave ids 1 and 2
        // at "0".
        forgetCreator()
        start()
        assertEquals(listOf("0", "0", "0"), listOf(title(1), title(2), title(3)))
    }

    @Test
    fun plusRaisesTheCount() {
        start()
        tap(1, "+")
        assertEquals("1", title(1))

        // Reaching "2" from a fresh instance shows the count outlives the instance.
        forgetCreator()
        tap(1, "+")
        assertEquals("2", title(1))
    }

    @Test
    fun minusLowersTheCountBelowZero() {
        start()
        tap(1, "-")
        assertEquals("-1", title(1))
    }

    @Test
    fun buttonsOfOneNotificationLeaveTheOtherAlone() {
        start()
        start()
        tap(1, "+")
        assertEquals(listOf("1", "0"), listOf(title(1), title(2)))
        tap(2, "-")
        assertEquals(listOf("1", "-1"), listOf(title(1), title(2)))
    }

    @Test
    fun receiverRefusesAnIntentWithoutId() {
        val context = RuntimeEnvironment.getApplication()
        assertThrows(IllegalArgumentException::class.java) {
            // The intent carries no id extra, which onReceive must reject.
            NotificationActionReceiver().onReceive(context, Intent(context, NotificationActionReceiver::class.java))
        }
    }
}
