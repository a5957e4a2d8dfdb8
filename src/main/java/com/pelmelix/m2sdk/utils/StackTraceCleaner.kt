package com.pelmelix.m2sdk.utils

object StackTraceCleaner {
    // Class-name prefixes to exclude from stack traces,
    // matched with startsWith so inner classes are covered.
    val excludedPrefixes = listOf(
        "com.pelmelix.m2sdk.utils.M2ExceptionHandler",
        "com.pelmelix.m2sdk.utils.StackTraceFilter",
        "com.pelmelix.m2sdk.utils.SafeCallback",
        "com.pelmelix.m2sdk.external.M2SDK"
    )

    /**
     * Cleans the stack traces of the given [error] and its cause and suppressed exceptions.
     * Tracks visited throwables to avoid infinite recursion on cyclic throwable graphs.
     */
    fun cleanStackTrace(error: Throwable) {
        cleanStackTrace(error, excludedPrefixes, LinkedHashSet())
    }

    fun cleanStackTrace(
        error: Throwable,
        excludeList: List<String>,
        visited: LinkedHashSet<Throwable>
    ) {
        // Throwable keeps identity equality, so add() fails only for an object already visited.
        // This stops cycles and repeated causes.
        if (!visited.add(error)) return

        val stackTrace = error.stackTrace
        val newStackTrace = stackTrace.filterNot { ste ->
            excludeList.any { ste.className.startsWith(it) }
        }

        // The trace is replaced in place, so every holder of this throwable sees the filtered
        // frames.
        error.stackTrace = newStackTrace.toTypedArray()

        error.cause?.let { cleanStackTrace(it, excludeList, visited) }

        error.suppressed.forEach { cleanStackTrace(it, excludeList, visited) }
    }
}
