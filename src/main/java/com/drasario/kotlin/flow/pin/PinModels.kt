/*
 * Holds the PIN screen's modes; entering the PIN is the only one defined.
 */
package com.drasario.kotlin.flow.pin

class PinModels {
    enum class PinViewType {
        ENTER_PASS_MODE
    }
}
