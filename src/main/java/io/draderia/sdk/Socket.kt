package io.draderia.sdk

import java.net.Socket

/**
 * Close errors are returned in the Result instead of being thrown.
 */
internal fun Socket.closeQuietly(): Result<Unit> = runCatching { close() }
