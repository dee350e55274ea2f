/*
 * Orders chat messages by ascending timestamp using compareValues.
 */
package com.jalrafen.messenger.ui

import java.util.Comparator

class TimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
