package sdk.network

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

/**
 * The !! turns a null result from getMainExecutor into a NullPointerException.
 */
inline val Context.mainExecutor: Executor
  get() = getMainExecutor()!!

object ContextExecutors {
  /** The main-thread executor; before API 28 a handler on the main looper. */
  fun getMainExecutor(context: Context): Executor =
    if (Build.VERSION.SDK_INT >= 28) context.mainExecutor
    else HandlerExecutor(Handler(Looper.getMainLooper()))
}
