/*
 * Robolectric tests of TorrServerService's contract. While running, it posts an ongoing foreground
 * notification with a single stop action and writes its login into the accounts file. It stops
 * itself when the binary is missing or cannot run, or when it gets a stop intent. Its credentials
 * are created once and kept in preferences.
 */
package space.obrino.kosscinema

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorrServerServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh service and delivers one start command with start id 1. The default
     * intent is a plain start.
     */
    private fun start(intent: Intent = Intent(app, TorrServerService::class.java)) =
        Robolectric.buildService(TorrServerService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun runningServiceShowsItsNotificationAndWritesCredentials() {
        app.applicationInfo.nativeLibraryDir = STUBS
        // Starts from an empty JSON object. The later assertion shows the file holding exactly one
        // account, keyed by the login, with the stored password.
        val accounts = File(app.filesDir, "torrserver/accs.db").apply { parentFile!!.mkdirs(); writeText("{}") }
        val controller = start()
        try {
            waitUntil { TorrServerService.isAlive() }
            assertEquals("""{"kosscinema":"${TorrServerService.credentials(app).second}"}""", accounts.readText())

            val channel = app.getSystemService(NotificationManager::class.java)
                .getNotificationChannel("kosscinema_torrserver")
            assertEquals(app.getString(R.string.torrserver_channel), channel.name)
            assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
            assertFalse(channel.canShowBadge())

            val service = shadowOf(controller.get())
            val notification = service.lastForegroundNotification
            // 42 is the id the service must post its foreground notification under.
            assertEquals(42, service.lastForegroundNotificationId)
            assertEquals(app.getString(R.string.torrserver_running), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("127.0.0.1:8090", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // An ongoing notification cannot be swiped away while TorrServer runs.
            assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

            val stop = notification.actions.single()
            assertEquals(app.getString(R.string.torrserver_stop), stop.title.toString())
            // Delivers the stop action's own intent as start id 2, as a tap on the action would.
            controller.get().onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
            assertTrue(service.isStoppedBySelf)
        } finally {
            // Destroying in finally means a failed assertion does not leave TorrServer running
            // into later tests.
            controller.destroy()
        }
        waitUntil { !TorrServerService.isAlive() }
    }

    @Test
    fun missingOrFailingBinaryStopsTheService() {
        // nativeLibraryDir as Robolectric leaves it: no binary.
        val missing = start()
        // The service stops itself asynchronously, so the test polls.
        waitUntil { shadowOf(missing.get()).isStoppedBySelf }

        // A binary without exec permission fails to spawn.
        val dir = File(app.cacheDir, "lib").apply { mkdirs(); File(this, "libtorrserver.so").writeText("") }
        app.applicationInfo.nativeLibraryDir = dir.absolutePath
        val failing = start()
        waitUntil { shadowOf(failing.get()).isStoppedBySelf }
    }

    @Test
    fun stopIntentStopsTheServiceWithoutItsNotification() {
        // stop() only queues an intent here. The next line replays it as the service's start
        // intent.
        TorrServerService.stop(app)
        val service = shadowOf(start(shadowOf(app).nextStartedService).get())
        assertTrue(service.isStoppedBySelf)
        // A stop intent never posts the foreground notification first.
        assertNull(service.lastForegroundNotification)
    }

    @Test
    fun credentialsAreMadeOnceAndDefaultTheLogin() {
        val first = TorrServerService.credentials(app)
        // The same pair on a second call shows the password is stored, not regenerated.
        assertEquals(first, TorrServerService.credentials(app))
        assertEquals("kosscinema", first.first)
        // 32 characters from the URL-safe Base64 alphabet.
        assertTrue(first.second.matches(Regex("[A-Za-z0-9_-]{32}")))

        // Replacing the stored value proves credentials() reads the password from the kosscinema
        // preferences under torrserver_password.
        app.getSharedPreferences("kosscinema", 0).edit().clear().putString("torrserver_password", "secret").commit()
        assertEquals("kosscinema" to "secret", TorrServerService.credentials(app))
    }
}
