/*
 * Ties a presenter's view to the lifetime of the fragment's view rather than to the fragment
 * itself.
 */
package com.drasario.kotlin.mvp

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Fragment of a screen with a presenter: the presenter sees this fragment as its view while the
 * fragment's view exists.
 */
abstract class MvpFragment<V, P : MvpPresenter<V>> : Fragment() {

    abstract fun getPresenter(): P

    /** The host activity, or null once the fragment has left it. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unchecked cast: the subclass must implement V. The presenter is attached after super, so
        // the view hierarchy already exists when answers arrive.
        getPresenter().attachView(this as V)
    }

    override fun onDestroyView() {
        // Detached before the view goes away, so late answers do not touch destroyed widgets; the
        // next onViewCreated attaches again.
        getPresenter().detachView()
        super.onDestroyView()
    }
}
