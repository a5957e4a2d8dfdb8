/*
 * Shows activity_account and puts one AccountFragment into flAccount on first creation.
 */
package com.drasario.kotlin.flow.account

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasario.wapa.R

/**
 * The own account on a screen of its own (AccountFragment).
 */
class AccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        // Skipped on restore, because the fragment manager puts back the saved fragment itself;
        // adding again would stack a second AccountFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.flAccount, AccountFragment()).commit()
        }
    }
}
