/*
 * Shows the support screen: installs the layout's toolbar as the titled action bar and puts a
 * SupportFragment into the fragment container.
 */
package com.drasario.kotlin.flow.support

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.drasario.wapa.R

class SupportActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_support)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setTitle(getString(R.string.menu_support))

    // Restored state already holds the fragment, so adding only on a fresh start keeps one copy.
    if (savedInstanceState == null) {
      val transaction = supportFragmentManager.beginTransaction()
      val supportFragment = Fragment.instantiate(this, SupportFragment::class.java.name)
      transaction.add(R.id.fragment, supportFragment)
      transaction.commit()
    }
  }
}
