/*
 * Checks that StackTraceCleaner removes SDK frames from a throwable, from its cause chain and from
 * its suppressed exceptions. It also checks that a cause chain looping back to the top error does
 * not stop the cleaning. A second test shows that a class list passed by the caller replaces the
 * default hidden frames.
 */
package com.pelmelix.m2sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class StackTraceCleanerTest {
    /**
     * Builds one frame per class name, with fixed method, file and line, so only the class
     * matters.
     */
    private fun frames(vararg classes: String) =
        classes.map { StackTraceElement(it, "run", "F.kt", 1) }.toTypedArray()

    private fun Throwable.classes() = stackTrace.map { it.className }

    @Test
    fun stripsSdkFramesFromErrorCausesAndSuppressed() {
        val cause = IllegalStateException("cause").apply {
            stackTrace = frames("com.pelmelix.m2sdk.utils.SafeCallback\$invoke\$1", "app.Worker")
        }
        val suppressed = RuntimeException("suppressed").apply {
            stackTrace = frames("com.pelmelix.m2sdk.external.M2SDK", "app.Closer")
        }
        val error = RuntimeException("top", cause).apply {
            stackTrace = frames("app.Main", "com.pelmelix.m2sdk.utils.M2ExceptionHandler",
                "com.pelmelix.m2sdk.utils.StackTraceFilter", "com.pelmelix.m2sdk.utils.Other")
            // Throwable's own method: Kotlin's extension would probe android.os.Build here.
            @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
            (this as java.lang.Throwable).addSuppressed(suppressed)
        }
        // A cycle: the cause's cause is the top error again.
        cause.initCause(error)

        // One call must reach the cause and the suppressed error through the top error and stop at
        // the cycle.
        StackTraceCleaner.cleanStackTrace(error)

        // com.pelmelix.m2sdk.utils.Other survives, so the defaults match particular SDK classes,
        // not the whole package.
        assertEquals(listOf("app.Main", "com.pelmelix.m2sdk.utils.Other"), error.classes())
        assertEquals(listOf("app.Worker"), cause.classes())
        assertEquals(listOf("app.Closer"), suppressed.classes())
    }

    @Test
    fun callersListReplacesTheDefaults() {
        val error = RuntimeException().apply {
            stackTrace = frames("com.pelmelix.m2sdk.external.M2SDK", "lib.Hidden", "lib.HiddenToo")
        }
        // The list entry lib.Hidden also removes lib.HiddenToo, so entries match by prefix, while
        // the M2SDK frame dropped by the defaults in the other test stays.
        StackTraceCleaner.cleanStackTrace(error, listOf("lib.Hidden"), LinkedHashSet())
        assertEquals(listOf("com.pelmelix.m2sdk.external.M2SDK"), error.classes())
    }
}
