package ai.lanromex.openbot

import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until condition holds; the backend stand-in answers on other threads. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * AndroidViewModelFactory keeps the first Application it is given in a static field; each
 * Robolectric test has an Application of its own, which its view models must get.
 */
fun forgetApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
