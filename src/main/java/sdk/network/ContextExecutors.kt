package sdk.network

import android.content.Context

import java.util.concurrent.Executor

/**
 * The !! turns a null result from getMainExecutor into a NullPointerException.
 */
inline val Context.mainExecutor: Executor
  get() = getMainExecutor()!!
