/*
 * Holds one notification's count, moved by one per call, possibly negative.
 */
package com.mineren.counternotification

class CounterNotification(private var counter: Int = 0) {
    fun getCounter(): Int = counter

    fun increment() {
        ++counter
    }

    fun decrement() {
        --counter
    }
}
