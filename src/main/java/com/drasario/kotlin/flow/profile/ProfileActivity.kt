/*
 * Hosts ProfileFragment in flProfile. newIntent packs the other user's id and the travel flag.
 * onCreate builds the fragment from these extras, or a plain fragment when no id is given. onStart
 * then marks the fragment visible once, which starts its loading.
 */
package com.drasario.kotlin.flow.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasario.wapa.R

/**
 * Shows one user's profile (ProfileFragment), visible as soon as its view exists.
 */
class ProfileActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OTHER_USER_ID = "otherUserId"
        const val EXTRA_FROM_TRAVEL = "fromTravel"

        fun newIntent(context: Context, otherUserId: Int, isFromTravel: Boolean): Intent {
            return Intent(context, ProfileActivity::class.java)
                .putExtra(EXTRA_OTHER_USER_ID, otherUserId)
                .putExtra(EXTRA_FROM_TRAVEL, isFromTravel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById(R.id.toolbar))
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            val fragment = if (intent.hasExtra(EXTRA_OTHER_USER_ID)) {
                // hasExtra already guards the id, so -1 and false are only defaults for a missing
                // value.
                ProfileFragment.newInstance(intent.getIntExtra(EXTRA_OTHER_USER_ID, -1), intent.getBooleanExtra(EXTRA_FROM_TRAVEL, false))
            } else {
                ProfileFragment()
            }
            supportFragmentManager.beginTransaction().add(R.id.flProfile, fragment).commit()
        }
    }

    // The fragment loads when it is shown to the user, once its view exists.
    override fun onStart() {
        super.onStart()
        if (!shown) {
            shown = true
            // The ?. skips the call when no fragment is found in flProfile.
            supportFragmentManager.findFragmentById(R.id.flProfile)?.setUserVisibleHint(true)
        }
    }

    /**
     * Kept per instance only, so a recreated activity sets the hint again on its first onStart.
     */
    private var shown = false
}
