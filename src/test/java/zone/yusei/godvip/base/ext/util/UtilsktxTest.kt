/*
 * Robolectric tests for utility extensions: a coroutine countdown, a throttled click listener, dp
 * and sp conversion, layout params built for a view's parent, view-model creation, and flow
 * helpers. Work posted to the main thread runs only when the shadow looper is idled, so tests
 * advance it by hand. waitFor polls by sleeping and then idling it. Each test builds its own
 * activity or views and shares only the looper shadow and application context.
 */
package zone.yusei.godvip.base.ext.util

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsktxTest {
    /**
     * Has only an Application constructor, so the factory must supply the application to build it.
     */
    class VM(app: Application) : AndroidViewModel(app)

    private val looper = shadowOf(Looper.getMainLooper())
    private val context = RuntimeEnvironment.getApplication()
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
    /**
     * The real-time sleep lets background coroutines advance between idles, and this loops forever
     * if ready never turns true.
     */
    private fun waitFor(ready: () -> Boolean) { while (!ready()) { Thread.sleep(10); looper.idle() } }

    @Test fun countDown() {
        val ticks = mutableListOf<Int>()
        val job = countDownCoroutines(5, { ticks += it }, {})
        waitFor { ticks.isNotEmpty() }
        job.cancel()
        // Any tick the cancelled job still sent would land in this second and break the exact list
        // below.
        Thread.sleep(1200)
        var done = false
        // A tick counts only when it arrives on the main looper, so the assertion also checks the
        // callback thread.
        countDownCoroutines(1, { if (Looper.myLooper() == Looper.getMainLooper()) ticks += it }, { done = true })
        waitFor { done }
        // Trace: 5 from the cancelled run, then 1 and 0 from the second run.
        assertEquals(listOf(5, 1, 0), ticks)
    }

    @Test fun throttle() {
        val activity = activity()
        val view = View(activity).also { activity.setContentView(it) }
        var clicks = 0
        view.setThrottleListener(500) { clicks++ }
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP, so each pair makes a click.
        val tap = {
            for (action in 0..1) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
            looper.idle()
        }
        // The second tap falls inside the window and is dropped, leaving clicks at 1.
        tap(); tap()
        looper.idleFor(Duration.ofMillis(499))
        assertFalse(view.isClickable)
        // At 500 ms the view takes clicks again, so the third tap makes clicks 2.
        looper.idleFor(Duration.ofMillis(1))
        tap()
        assertEquals(2, clicks)
    }

    @Config(qualifiers = "xxhdpi")
    @Test fun units() {
        RuntimeEnvironment.setFontScale(2f)
        // xxhdpi gives density 3, so 10 dp is 30, and font scale 2 makes 10 sp 60.
        assertEquals(listOf(30, 60, 6f, 12f), listOf(10.dp, 10.sp, 2f.dp, 2f.sp))
    }

    @Test fun layoutParams() {
        for (parent in listOf(LinearLayout(context), FrameLayout(context), ConstraintLayout(context))) {
            val params = View(context).also { parent.addView(it) }.generateLayoutParams(3, 4)!!
            // Each result must be the parent's nested LayoutParams class.
            assertEquals(parent.javaClass, params.javaClass.enclosingClass)
            assertEquals(listOf(3, 4), listOf(params.width, params.height))
        }
        assertEquals(7, View(context).generateLayoutParams(7, 8) { w, h -> FrameLayout.LayoutParams(w, h) }!!.width)
        // A view with no parent and no factory gives null.
        assertNull(View(context).generateLayoutParams(7, 8))
    }

    @Test fun viewModels() {
        val activity = activity()
        val fragment = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "f").commitNow() }
        val models = List(2) { listOf(fragment.createAndroidVM(VM::class.java), activity.createAndroidVM(VM::class.java)) }
        // Calling twice gives the same instances, while fragment and activity scopes stay
        // distinct.
        assertEquals(models[0], models[1])
        assertNotSame(models[0][0], models[0][1])
        assertThrows(Exception::class.java) { Fragment().createAndroidVM(VM::class.java) }
    }

    @Test fun next() = runBlocking {
        val got = mutableListOf<Int>()
        // Passes only if next does not rethrow the error that follows the two emissions.
        flow { emit(1); emit(2); error("x") }.next { got += it }
        assertEquals(listOf(1, 2), got)
    }

    @Test fun catchError() = runBlocking {
        val error = IllegalStateException()
        var caught: Throwable? = null
        flow<Int> { throw error }.catchError { caught = it }.collect {}
        assertSame(error, caught)
    }
}
