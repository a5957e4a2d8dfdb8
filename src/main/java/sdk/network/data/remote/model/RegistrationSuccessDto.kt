/*
 * Wraps one success flag, which is true when no value is given.
 */
package sdk.network.data.remote.model

data class RegistrationSuccessDto(
    val success: Boolean = true
)
