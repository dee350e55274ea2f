/*
 * Lists the five kinds of content a message can carry.
 */
package com.jalrafen.messenger.ui

enum class MessageKind { TEXT, VOICE_NOTE, IMAGE, DOCUMENT, VIDEO }
