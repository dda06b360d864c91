/*
 * Asks for the notification permission on API 33 and up, then starts TorrServerService through its
 * companion helper.
 */
package space.obrino.kosscinema

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle

/** The launcher: starts [TorrServerService]. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the service's notification, with its stop action, shows only once this is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // The permission request is answered asynchronously, so the service starts at once whether
        // or not the user grants it.
        TorrServerService.start(this)
    }
}
