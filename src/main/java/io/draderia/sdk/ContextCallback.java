package io.draderia.sdk;

import android.content.Context;

import kotlin.coroutines.Continuation;

/**
 * Callback in Kotlin suspend form: receives a Context plus the Continuation to resume.
 */
public interface ContextCallback {
   Object run(Context context, Continuation continuation);
}
