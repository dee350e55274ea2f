/*
 * Name and phone number pair that resolvePickedContact builds from a picked contact.
 */
package com.jalrafen.messenger.ui

data class ContactInfo(
    val name: String,
    val phoneNumber: String,
)
