/*
 * Extension helpers for Android UI and coroutines: a one-second countdown that reports ticks and
 * completion on the main thread, a click listener that ignores taps for a while after each click,
 * dp/sp conversions from system display metrics, layout params matched to the parent's type,
 * AndroidViewModel lookup for fragments and activities, and flow collectors that swallow or
 * forward errors.
 */
package zone.yusei.godvip.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.iLIiililiLiLlILlLLiLllLIIiilLliliLLlilI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = GlobalScope
): Job {
    // Emits total down to 0, so total+1 ticks with a one-second delay after each, e.g. total=3
    // ticks 3,2,1,0 and finishes after about 4 s; a negative total finishes at once, and
    // cancelling the Job also runs onFinish.
    return flow {
//          倒计时
        for (i in total downTo 0) {
            emit(i)
            delay(1000)
        }
    }
        .flowOn(Dispatchers.Default)
        .onCompletion { onFinish() } //            onCompletion、onEach运行在main线程
        .onEach { onTick(it) }
        .flowOn(Dispatchers.Main)
        .launchIn(scope)
}

/**
 * 点击后在 delayMillis 内禁止再次点击
 */
fun View.setThrottleListener(delayMillis: Long = 1000, onClick: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Clickability is turned off before onClick runs so repeat taps are ignored until the
            // delayed post on this view turns it back on.
            this@setThrottleListener.isClickable = false
            onClick()
            this@setThrottleListener.postDelayed({
                this@setThrottleListener.isClickable = true
            }, delayMillis)
        }
    })
}

/**
 * Uses the system density, not any per-context override; Int results truncate, e.g. 3 dp at
 * density 2.75 gives 8.25, then 8.
 */
val Int.dp
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
val Int.sp
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
val Float.dp
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
val Float.sp
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics)

/**
 * view 重新生成指定宽、高的 params
 */
fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((width: Int, height: Int) -> ViewGroup.LayoutParams)? = null
): ViewGroup.LayoutParams? {
    // Specific layouts are checked before plain ViewGroup, so function is used only when the
    // parent is null or not a ViewGroup; the result is null when function is also null.
    return when (this.parent) {
        is LinearLayout -> {
            LinearLayout.LayoutParams(width, height)
        }
        is RelativeLayout -> {
            RelativeLayout.LayoutParams(width, height)
        }
        is FrameLayout -> {
            FrameLayout.LayoutParams(width, height)
        }
        is ConstraintLayout -> {
            ConstraintLayout.LayoutParams(width, height)
        }
        is ViewGroup -> {
            ViewGroup.LayoutParams(width, height)
        }
        else -> {
            function?.invoke(width, height)
        }
    }
}

@Throws(Exception::class)
fun <T : AndroidViewModel> androidx.fragment.app.Fragment.createAndroidVM(name: Class<T>): T {
    // Throws when the fragment has no activity; otherwise the model is scoped to the fragment's
    // own store.
    return if (this.activity == null) throw Exception(
        iLIiililiLiLlILlLLiLllLIIiilLliliLLlilI.LiliIlLLLllLlLliILILLLiLLIiiIiLliIIL(byteArrayOf(), byteArrayOf())
    )
    else ViewModelProvider(
        this.viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(this.activity!!.application)
    ).get(name)
}

fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T {
    return ViewModelProvider(
        this.viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
    ).get(name)
}

/**
 * Upstream errors are dropped and collection just ends, while errors thrown by bloc still
 * propagate.
 */
suspend fun <T> Flow<T>.next(bloc: suspend (T) -> Unit) {
    catch { }.collect {
        bloc(it)
    }
}

/**
 * Only upstream errors reach bloc; the flow then completes normally.
 */
fun <T> Flow<T>.catchError(bloc: (t: Throwable) -> Unit): Flow<T> {
    return catch {
        bloc(it)
    }
}
