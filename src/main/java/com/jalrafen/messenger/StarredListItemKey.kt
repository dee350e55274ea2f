/*
 * A key function that ignores its argument and always returns null.
 */
package com.jalrafen.messenger

val StarredListItemKey: (Any?) -> Nothing? = { null }
