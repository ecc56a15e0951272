/*
 * Runs the app's activity on top of AudioServiceActivity and adds two lifecycle behaviours. Each
 * resume takes a partial wake lock unless one is still held, and destroy releases it before the
 * superclass runs. Pause and stop both walk the view tree and resume every WebView they find.
 */
package com.velravio.velravio

import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.ryanheise.audioservice.AudioServiceActivity

class MainActivity : AudioServiceActivity() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onResume() {
        super.onResume()
        acquireWakeLockIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        resumeAllWebViews(window.decorView.rootView)
    }

    override fun onStop() {
        super.onStop()
        resumeAllWebViews(window.decorView.rootView)
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    private fun acquireWakeLockIfNeeded() {
        if (wakeLock?.isHeld == true) return
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Velravio:WebViewAudio"
            ).apply {
                // Not reference counted, so a single release call frees the lock.
                setReferenceCounted(false)
                // 15 * 60 * 1000 = 900000 ms; once the lock lapses, isHeld is false and the next
                // onResume creates a new lock.
                acquire(15 * 60 * 1000L)
            }
        } catch (_: Throwable) {
            // Wake lock-ul este best-effort; erorile sunt ignorate.
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Throwable) {
        }
        wakeLock = null
    }

    /**
     * Depth-first walk: views that are neither a WebView nor a ViewGroup are skipped, and errors
     * from a WebView are swallowed.
     */
    private fun resumeAllWebViews(view: View) {
        when (view) {
            is WebView -> {
                try {
                    view.onResume()
                    view.resumeTimers()
                } catch (_: Throwable) {
                }
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    resumeAllWebViews(view.getChildAt(i))
                }
            }
        }
    }
}
