/*
 * Acts as a () -> String whose every call returns UuidHelper.generateUuid(), so callers can take
 * the ID source as a function.
 */
package io.draderia.sdk

internal object StringSupplier : () -> String {
    override fun invoke(): String {
        return UuidHelper.generateUuid()
    }
}
