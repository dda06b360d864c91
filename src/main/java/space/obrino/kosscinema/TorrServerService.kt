package space.obrino.kosscinema

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Runs the bundled TorrServer binary as a foreground service. It listens on 127.0.0.1:[PORT] only.
 */
class TorrServerService : Service() {

    @Volatile private var process: Process? = null
    private val starting = java.util.concurrent.atomic.AtomicBoolean(false)
    @Volatile private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop intent returns before goForeground, so it never posts the notification.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called before the spawn thread because a service started with startForegroundService
        // must call startForeground promptly.
        goForeground(NOTIFICATION_ID, buildNotification())

        // Spawn on a background thread so the main thread is not blocked by ProcessBuilder.start().
        // The guard makes repeated onStartCommand calls spawn only once per service instance;
        // returning START_STICKY lets the OS recreate the service after it is killed.
        if (starting.compareAndSet(false, true)) {
            Thread({ launch() }, "torrserver-boot").start()
        }
        return START_STICKY
    }

    /** Spawn the binary and drain its output. Runs off the main thread. */
    private fun launch() {
        // Named like a shared library so it is installed into nativeLibraryDir alongside the app's
        // native code.
        val binary = File(applicationInfo.nativeLibraryDir, BINARY)
        if (!binary.exists()) {
            // The binary is not bundled in this build.
            stopSelf()
            return
        }

        val dataDir = File(filesDir, "torrserver").apply { mkdirs() }
        writeCredentials(dataDir)

        val spawned = try {
            ProcessBuilder(
                binary.absolutePath,
                "--port", PORT.toString(),
                "--path", dataDir.absolutePath,
                "--ip", "127.0.0.1",
                "-a",
            ).redirectErrorStream(true).start()
        } catch (_: Throwable) {
            // Any start failure, including a missing exec permission, ends in stopSelf below.
            null
        }
        if (spawned == null) {
            stopSelf()
            return
        }
        // onDestroy may run while start() is in progress, before process is assigned, so that
        // child would escape destroyForcibly() there; it is killed here instead. process is set
        // before destroyed is read, so either onDestroy sees it or this check sees destroyed.
        process = spawned
        if (destroyed) {
            spawned.destroyForcibly()
            return
        }

        // Drain the combined output so TorrServer can never block on a full pipe buffer.
        Thread({
            try {
                spawned.inputStream.bufferedReader().use { reader ->
                    while (reader.readLine() != null) Unit
                }
            } catch (_: Throwable) {
                // Stream closed on shutdown.
            }
        }, "torrserver-drain").apply { isDaemon = true }.start()
    }

    override fun onDestroy() {
        // Set before the process is killed so a launch() still starting the binary sees it and
        // kills its own child.
        destroyed = true
        process?.destroyForcibly()
        process = null
        // Clears the spawn guard along with the process.
        starting.set(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.torrserver_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, TorrServerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_torrent)
            .setContentTitle(getString(R.string.torrserver_running))
            .setContentText("127.0.0.1:$PORT")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp)
            .addAction(0, getString(R.string.torrserver_stop), stop)
            .build()
    }

    private fun goForeground(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the foreground service type has to be passed explicitly.
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(id, notification)
        }
    }

    /**
     * Writes the login/password pair to `accs.db` for TorrServer's auth. The file is rewritten
     * only when its content changes.
     */
    private fun writeCredentials(dataDir: File) {
        val (login, password) = credentials(this)
        val accountsDb = File(dataDir, "accs.db")
        // Built by interpolation without escaping; the URL-safe Base64 password and the fixed
        // login contain no quote or backslash.
        val json = """{"$login":"$password"}"""
        // Skips the write when the file already holds this exact JSON.
        if (accountsDb.exists() && accountsDb.readText() == json) return
        try {
            accountsDb.writeText(json)
        } catch (_: Throwable) {
            // Best effort; write failures are ignored.
        }
    }

    companion object {
        const val PORT = 8090
        const val URL_BASE = "http://127.0.0.1:$PORT"

        private const val BINARY = "libtorrserver.so"
        private const val CHANNEL_ID = "kosscinema_torrserver"
        private const val NOTIFICATION_ID = 42
        private const val ACTION_STOP = "space.obrino.kosscinema.TORRSERVER_STOP"

        private const val PREFS = "kosscinema"
        private const val KEY_LOGIN = "torrserver_login"
        private const val KEY_PASSWORD = "torrserver_password"

        /**
         * The `(login, password)` guarding the local proxy. Generated once and persisted, so it is
         * stable across restarts.
         */
        fun credentials(context: Context): Pair<String, String> {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_PASSWORD, null)
            if (existing != null) {
                // A stored password with no stored login falls back to the default login.
                return (prefs.getString(KEY_LOGIN, "kosscinema") ?: "kosscinema") to existing
            }
            // 24 bytes encode to exactly 32 Base64 characters with no padding, because 24 is a
            // multiple of 3.
            val bytes = ByteArray(24)
            SecureRandom().nextBytes(bytes)
            // URL_SAFE uses '-' and '_' instead of '+' and '/'; NO_WRAP keeps the value on one
            // line.
            val password = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
            prefs.edit()
                .putString(KEY_LOGIN, "kosscinema")
                .putString(KEY_PASSWORD, password)
                .apply()
            return "kosscinema" to password
        }

        /** Starts the service; repeated calls spawn the binary only once. */
        fun start(context: Context) {
            val intent = Intent(context, TorrServerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, TorrServerService::class.java).setAction(ACTION_STOP),
            )
        }

        /** Cheap reachability probe. Blocking; run off the main thread. */
        fun isAlive(): Boolean {
            return try {
                val conn = (URL("$URL_BASE/echo").openConnection() as HttpURLConnection).apply {
                    // Connect and read each time out separately, so a probe can block for about
                    // 1.4 s.
                    connectTimeout = 700
                    readTimeout = 700
                    requestMethod = "GET"
                }
                // Only HTTP 200 counts as alive; timeouts and refused connections return false via
                // the catch.
                try {
                    conn.responseCode == 200
                } finally {
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                false
            }
        }
    }
}
