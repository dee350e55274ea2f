/*
 * Stand-in for what a device has before the app starts: Robolectric uses this Application
 * (robolectric.properties) and it installs the keystore stand-in first.
 */
package stubs

import android.app.Application

class HostApplication : Application() {
    init {
        AndroidKeyStoreProvider.install()
    }
}
