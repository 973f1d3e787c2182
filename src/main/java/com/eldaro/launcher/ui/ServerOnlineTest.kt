package com.eldaro.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldaro.launcher.LauncherPrefs
import com.eldaro.launcher.OnlineEndpoint
import com.eldaro.launcher.WSLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Test reachability of an online endpoint on the IO dispatcher and record the result. */
internal suspend fun runOnlineTest(
  e: OnlineEndpoint,
  prefs: State<LauncherPrefs>,
  result: MutableState<Pair<Boolean, String>?>,
  testing: MutableState<Boolean>,
) {
  // The network test runs off the calling thread, and the port is read once, when the test starts.
  val (ok, status) = withContext(Dispatchers.IO) { testOnline(e, prefs.value.serverPlainPort) }
  WSLog("net", "online test ${e.display}: $status")
  // The result is stored before the testing flag clears, so anything reacting to the flag already
  // sees it.
  result.value = ok to status
  testing.value = false
}
