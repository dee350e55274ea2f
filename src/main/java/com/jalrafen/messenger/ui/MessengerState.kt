/*
 * Holds one immutable snapshot of the messenger screen: own key, contacts, groups, the open chat,
 * draft peer fields, the local port and address-discovery status.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.data.Contact
import com.jalrafen.messenger.data.Group

data class MessengerState(
    val myPublicKeyHex: String = "",
    val contacts: List<Contact> = emptyList(),
    val groups: List<Group> = emptyList(),
    val activeContactId: String? = null,
    val activeChat: ChatRuntime? = null,
    val draftPeerKey: String = "",
    val draftPeerHost: String = "127.0.0.1",
    val draftPeerPort: String = "6001",
    val draftPeerPhone: String = "",
    val draftPeerName: String = "",
    val localPort: String = "6000",
    val publicAddress: String? = null,
    val discoveringAddress: Boolean = false,
    val keyChangeWarning: KeyChangeWarning? = null,
    val pairError: String? = null,
)
