package com.jalrafen.messenger.protocol

/** Body of a CONTROL packet: what happened, to which message, and an optional text. */
data class ControlPayload(
    val type: ControlType,
    val targetId: Long? = null,
    val text: String? = null,
)

enum class ControlType(val wire: String) {
    TYPING_START("typing_start"),
    TYPING_STOP("typing_stop"),
    DELIVERY_RECEIPT("delivery_receipt"),
    READ_RECEIPT("read_receipt"),
    DELETE_MESSAGE("delete_message"),
    EDIT_MESSAGE("edit_message"),
    REACTION("reaction"),
    REKEY_REQUEST("rekey_request"),
    REKEY_ACK("rekey_ack"),
    CALL_OFFER("call_offer"),
    CALL_ACCEPT("call_accept"),
    CALL_DECLINE("call_decline"),
    CALL_HANGUP("call_hangup");

    companion object {
        /** Null for a wire string that names no type. */
        fun from(wire: String): ControlType? = entries.firstOrNull { it.wire == wire }
    }
}
