/*
 * Names the two button actions the receiver applies to a counter.
 */
package com.mineren.counternotification

enum class NotificationAction {
    INCREMENT, DECREMENT
}
