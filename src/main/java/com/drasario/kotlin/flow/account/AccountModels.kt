/*
 * Groups the account screen's value types: the credentials sent to account/create and a bus event.
 */
package com.drasario.kotlin.flow.account

class AccountModels {
    /** A new Firebase user's uid and ID token, and the e-mail it signed up with. */
    data class AccountCredentials(val uid: String, val token: String, val email: String)

    /** Bus event: the backend no longer knows the account. */
    class AccountDeleted
}
