package ru.melvelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import ru.melvelix.app.core.ui.theme.MelvelixTheme

/**
 * The compose rule of every test. A screen's effects resume on the test's main thread, as on a phone: ui-test's default
 * dispatcher resumes them on whichever thread ends their wait (a socket's reader), and a state written there while a
 * new window composes can be missed for good. Their queued work runs each time the test waits for idle.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
inline fun <reified A : ComponentActivity> appRule() = StandardTestDispatcher().let { effects ->
    MainThreadEffects.scheduler = effects.scheduler
    createAndroidComposeRule<A>(effects)
}

/**
 * Does between frames what a phone's main thread does, whenever Espresso (which ui-test asks under Robolectric) waits
 * for idle: applies state written on other threads, as the global snapshot manager would (under Robolectric its
 * consumer does not outlive the first test's main looper), and runs the current test's queued effects.
 */
object MainThreadEffects : IdlingResource {
    @Volatile var scheduler: TestCoroutineScheduler? = null
    init { IdlingRegistry.getInstance().register(this) }
    override fun getName() = "effects"
    override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications(); scheduler?.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/** One route of the app's graph, registered as AppNav registers it, with the routes it may go on to as plain marks. */
class Route(
    val pattern: String,
    val args: List<NamedNavArgument> = emptyList(),
    val screen: @Composable AnimatedContentScope.(NavHostController, NavBackStackEntry) -> Unit,
)

/** Shows [start] in a NavHost under the app's theme, as AppNav does; returns the controller. */
fun AndroidComposeTestRule<*, ComponentActivity>.showApp(start: String, vararg routes: Route): NavHostController {
    lateinit var nav: NavHostController
    setContent {
        nav = rememberNavController()
        MelvelixTheme {
            NavHost(nav, startDestination = start) {
                for (r in routes) composable(r.pattern, r.args) { r.screen(this, nav, it) }
            }
        }
    }
    waitForIdle()
    return nav
}

/** Draws the activity's window (or [view], a dialog's) into target/screens/[name].png, to be looked at as a person would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.saveScreen(name: String, view: View = activity.window.decorView) {
    waitForIdle()
    val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Whether some node's text holds [text]. */
fun AndroidComposeTestRule<*, out ComponentActivity>.shows(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Lets [ms] of real time pass with the screen drawing (main clock advanced by hand); stops early once [until] holds. */
fun AndroidComposeTestRule<*, out ComponentActivity>.runFrames(ms: Long, until: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // State written off the main thread (a socket's listener) is applied as a device's global snapshot manager
        // would; under Robolectric that manager's consumer does not outlive the first test's main looper.
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeByFrame()
        if (until()) return true
        Thread.sleep(10)
    }
    return false
}
