package com.mineren.counternotification

import android.app.Activity
import android.os.Bundle

/**
 * The launcher entry. It has no layout: each start posts one more counter notification.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationCreator.getInstance(this).createNotification()
        finish()
    }
}
