/*
 * Runs an embedded CPython server on one daemon thread and mirrors its status into observable
 * flows. start() sets STARTING, then on the queue prepares the interpreter once (assets,
 * environment, sys.path, log pipe, ws_boot import), exports the ports, calls configure_tunnel and
 * start, and polls status_json every 500 ms until the server settles. stop, revive, refresh and
 * the certificate call also go through the queue, so boot and logPipeOpen are only touched from
 * that thread. readStatus is the one place that turns Python's JSON status into ServerState and
 * error text.
 */
package com.eldaro.launcher.server

import android.content.Context
import android.os.ParcelFileDescriptor
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Boots CPython (via Chaquopy) and drives ws_boot.
 *
 * All Python work runs on one dedicated single-threaded queue. The UI observes the server through
 * the state and error flows.
 */
object PythonServer {

    /**
     * Every Python call is serialised on this single thread, and as a daemon it does not keep the
     * JVM alive on its own.
     */
    private val queue: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "eldaro-python").apply { isDaemon = true }
    }

    /**
     * State and error are always written together through set, so moving to a new state without an
     * error clears the old message.
     */
    private val _state = MutableStateFlow(ServerState.STOPPED)
    val state: StateFlow<ServerState> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    @Volatile var port: Int = 8443
        private set

    /**
     * Non-null only after ws_boot imported, so it doubles as the "prepared" flag that lets prepare
     * return early.
     */
    private var boot: PyObject? = null
    /**
     * Set only after the reader thread has started, so at most one pipe and reader exist per
     * process.
     */
    private var logPipeOpen = false
    // The tunnel the server was last started for; a different tunnel forces a new start.
    @Volatile private var runningTunnel: String? = null

    private fun set(state: ServerState, error: String? = null) {
        _state.value = state
        _error.value = error
    }

    /** Prepare the interpreter. Returns false if it can't be done. */
    private fun prepare(context: Context): Boolean {
        if (boot != null) return true

        if (!ServerAssets.ensure(context)) return false

        val serverDir = Paths.pythonServerDir
        if (!File(serverDir, "server.py").exists()) {
            WSLog("server", "PythonServer/server.py missing -- run tools/stage_server.sh")
            return false
        }
        Paths.dataDir.mkdirs()

        // Python.start may only run once per process, hence the guard.
        if (!Python.isStarted()) {
            ServerAssets.resetPythonRuntimeIfStale(context)
            // Marks the span in which Python.start() runs.
            ServerAssets.pythonStarting(true)
            Python.start(AndroidPlatform(context.applicationContext))
            ServerAssets.pythonStarting(false)
        }

        // These variables are set before ws_boot is imported, so its import-time code already sees
        // them.
        val os = Python.getInstance().getModule("os")
        val environ = os["environ"]!!
        environ.setEnv("WS_SERVER_DIR", serverDir.absolutePath)
        environ.setEnv("WS_DATA_DIR", Paths.dataDir.absolutePath)
        environ.setEnv("CERT_DIR", File(serverDir, "certs").absolutePath)
        environ.setEnv("BIND", "127.0.0.1")
        environ.setEnv("PYTHONUNBUFFERED", "1")
        val fd = openLogPipe()
        // When no new fd comes back, WS_LOG_FD keeps any earlier value or stays unset.
        if (fd != null) environ.setEnv("WS_LOG_FD", fd.toString())

        // Put the server directory first on sys.path, followed by its vendor directory.
        val sys = Python.getInstance().getModule("sys")
        val path = sys["path"]!!
        // Both inserts go to index 0, so the final order is serverDir, then vendor, then the
        // existing entries.
        path.callAttr("insert", 0, File(serverDir, "vendor").absolutePath)
        path.callAttr("insert", 0, serverDir.absolutePath)

        // Stops Python from writing .pyc files.
        sys.put("dont_write_bytecode", true)

        // A failed import leaves boot null, so the next start runs prepare again.
        return try {
            boot = Python.getInstance().getModule("ws_boot")
            WSLog("server", "CPython ${sys["version"]} ready")
            true
        } catch (e: Exception) {
            WSLog("server", "import ws_boot raised: ${e.message}")
            false
        }
    }

    private fun PyObject.setEnv(key: String, value: String) {
        callAttr("__setitem__", key, value)
    }

    /**
     * Opens a pipe whose write end is handed to Python as WS_LOG_FD; every non-empty line read
     * from it is forwarded to WSLog.
     */
    private fun openLogPipe(): Int? {
        // A second call returns null rather than a new fd.
        if (logPipeOpen) return null
        return try {
            val pipe = ParcelFileDescriptor.createPipe()
            val read = pipe[0]
            val write = pipe[1]
            // The reader stops at end of stream, which happens only once every copy of the write
            // end is closed.
            Thread({
                // use{} closes the reader; the fd is read through it.
                ParcelFileDescriptor.AutoCloseInputStream(read).bufferedReader().use { reader ->
                    reader.lineSequence().forEach { line ->
                        if (line.isNotEmpty()) WSLog("server", line)
                    }
                }
            }, "eldaro-server-log").apply { isDaemon = true }.start()
            logPipeOpen = true
            // detachFd hands over the raw int, and the ParcelFileDescriptor no longer closes it.
            write.detachFd()   // Python now owns it
        } catch (e: Exception) {
            WSLog("server", "no log pipe: ${e.message}")
            null
        }
    }

    /** Start (or restart) for [port]. Skipped if already running or starting for the same tunnel. */
    fun start(context: Context, port: Int, plainPort: Int, adminPort: Int, tunnel: String = "") {
        val current = _state.value
        // Only a live or starting server for the same tunnel is skipped; e.g. RUNNING with ""
        // followed by start(tunnel = "abc") restarts, and FAILED or STOPPED always restart.
        if ((current == ServerState.RUNNING || current == ServerState.STARTING) && runningTunnel == tunnel) return
        // Recorded before the queued job runs, so a quick repeat call for the same tunnel is
        // dropped.
        runningTunnel = tunnel
        set(ServerState.STARTING)
        queue.execute {
            if (!prepare(context)) {
                set(ServerState.FAILED, "Could not start the Python runtime. See the log.")
                return@execute
            }
            this.port = port
            Python.getInstance().getModule("os")["environ"]!!.setEnv("PORT", port.toString())
            Python.getInstance().getModule("os")["environ"]!!.setEnv("WS_HTTP_PORT", plainPort.toString())
            Python.getInstance().getModule("os")["environ"]!!.setEnv("WS_ADMIN_PORT", adminPort.toString())
            // A failure here means the server files lack configure_tunnel, so it is not retried.
            try {
                boot?.callAttr("configure_tunnel", tunnel)
            } catch (e: Exception) {
                WSLog("server", "configure_tunnel raised: ${e.message}")
                set(ServerState.FAILED, "This build's server files are too old for Eldaro Online.")
                return@execute
            }
            // call returns null if start raised or boot is null.
            if (call("start") == null) {
                set(ServerState.FAILED, "ws_boot.start() failed.")
                return@execute
            }
            pollUntilSettled(0)
        }
    }

    private fun pollUntilSettled(attempt: Int) {
        // Each poll schedules the next one instead of recursing on the stack; attempts 0 to 60
        // give 61 reads, about 30.5 s.
        queue.schedule({
            readStatus()
            // 60 polls at 500 ms: about 30 s before giving up.
            if (_state.value == ServerState.STARTING && attempt < 60) {
                pollUntilSettled(attempt + 1)
            } else if (_state.value == ServerState.STARTING) {
                set(ServerState.FAILED, "The server did not come up. See the log.")
            }
        }, 500, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        queue.execute {
            if (boot == null) return@execute
            call("stop")
            // forceStopped lets a not-running status end in STOPPED even while the state is still
            // STARTING.
            queue.schedule({ readStatus(forceStopped = true) }, 600, TimeUnit.MILLISECONDS)
        }
    }

    fun forgetOnlineCertificate() {
        queue.execute { if (boot != null) call("forget_online_certificate") }
    }

    fun refresh() {
        queue.execute { if (boot != null) readStatus() }
    }

    fun revive() {
        queue.execute {
            if (boot == null) return@execute
            call("revive")
            readStatus()
        }
    }

    /** Blocks until the server settles or [timeoutMs] passes. Never from the UI thread. */
    fun awaitRunning(timeoutMs: Long): Boolean {
        // Checks the state every 100 ms against a wall-clock deadline; no work is done here, only
        // waiting on the queue thread.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            when (_state.value) {
                ServerState.RUNNING -> return true
                ServerState.FAILED, ServerState.STOPPED -> return false
                else -> Thread.sleep(100)
            }
        }
        // A final check covers a state that changed during the last sleep.
        return _state.value == ServerState.RUNNING
    }

    /**
     * Exceptions are logged and turned into null, so callers only see success or null.
     */
    private fun call(name: String): PyObject? {
        return try {
            boot?.callAttr(name)
        } catch (e: Exception) {
            WSLog("server", "$name raised: ${e.message}")
            null
        }
    }

    private fun readStatus(forceStopped: Boolean = false) {
        // A missing or unparseable status leaves the state as it is.
        val json = call("status_json")?.toString() ?: return
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        val running = obj.optBoolean("running")
        // isNull is also true for a missing key, so both cases give no error instead of the text
        // "null".
        val err = if (obj.isNull("error")) null else obj.optString("error")
        when {
            running -> set(ServerState.RUNNING)
            err != null -> set(ServerState.FAILED, err)
            // Not running and no error means STOPPED, unless a start is still being polled.
            forceStopped || _state.value != ServerState.STARTING -> set(ServerState.STOPPED)
            else -> { /* still STARTING -- pollUntilSettled owns this */ }
        }
    }
}
