/*
 * Orders starred messages newest first by comparing their timestamps with the arguments swapped.
 */
package com.jalrafen.messenger.ui

import kotlin.comparisons.compareValues

private class StarredMessageTimestampDescending : Comparator<StarredMessage> {
    override fun compare(a: StarredMessage, b: StarredMessage): Int =
        compareValues(b.message.timestamp, a.message.timestamp)
}
