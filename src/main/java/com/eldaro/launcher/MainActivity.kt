/*
 * Hosts the launcher's Compose UI and covers its first frame with a full-screen splash view.
 * setContent runs before fadeInFromSplash, so the splash is added above the Compose view and hides
 * it until the fade ends.
 */
package com.eldaro.launcher

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { EldaroLauncherTheme { Root() } }
        fadeInFromSplash()
    }

    private fun fadeInFromSplash() {
        // Lay the splash artwork over the first Compose frame, hold it briefly,
        // then fade it out and drop the view.
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        val splash = View(this).apply {
            setBackgroundResource(R.drawable.splash)
        }
        addContentView(splash, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The fade waits 150 ms and lasts 350 ms, so the splash is gone about half a second in.
        // The end action then detaches the view; if it has no parent by then, the cast fails and
        // nothing happens.
        splash.animate()
            .alpha(0f)
            .setStartDelay(150)
            .setDuration(350)
            .withEndAction { (splash.parent as? ViewGroup)?.removeView(splash) }
    }
}
