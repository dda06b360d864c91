/*
 * Robolectric test of the launch path. The activity must hand the application a start intent for
 * TorrServerService, and running that intent through a built service must bring TorrServer up and
 * then down again. The waitUntil helper is shared with the service tests.
 */
package space.obrino.kosscinema

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stands for Android installing the app's native libraries: the TorrServer stand-in lives here. */
val STUBS: String = File("stubs").absolutePath

/**
 * Polls every 50 ms and fails with "timed out" after 10 seconds. The deadline is checked only
 * while the condition is still false.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** The app's start: launching MainActivity runs TorrServer until the service is destroyed. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchRunsTorrServerUntilTheServiceIsDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        // The service looks for its binary under nativeLibraryDir.
        app.applicationInfo.nativeLibraryDir = STUBS
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric records started services instead of running them, so the test takes the
        // recorded intent and builds the service from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(TorrServerService::class.java.name, started.component?.className)

        val service = Robolectric.buildService(TorrServerService::class.java, started).create().startCommand(0, 1)
        waitUntil { TorrServerService.isAlive() }
        println("TorrServer answers on ${TorrServerService.URL_BASE}")
        service.destroy()
        // Destroying the service must also end the TorrServer process.
        waitUntil { !TorrServerService.isAlive() }
        println("TorrServer is gone")
    }
}
