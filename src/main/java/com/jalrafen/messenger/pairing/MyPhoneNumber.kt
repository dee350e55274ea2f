package com.jalrafen.messenger.pairing

import android.content.Context

/** This device's own phone number; the ViewModel creates it with the app context. */
class MyPhoneNumber(context: Context)
