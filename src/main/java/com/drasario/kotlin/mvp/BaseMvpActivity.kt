/*
 * Ties a presenter's view to the activity's lifetime, from onCreate to onDestroy.
 */
package com.drasario.kotlin.mvp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity of a screen with a presenter: the presenter sees this activity as its view from
 * onCreate to onDestroy.
 */
abstract class BaseMvpActivity<V, P : MvpPresenter<V>> : AppCompatActivity() {

    protected abstract fun getPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unchecked cast: a subclass must implement V itself, or a ClassCastException appears when
        // the presenter calls the view.
        getPresenter().attachView(this as V)
    }

    override fun onDestroy() {
        // Detached before super.onDestroy, so presenter answers stop reaching an activity that is
        // being destroyed.
        getPresenter().detachView()
        super.onDestroy()
    }
}
