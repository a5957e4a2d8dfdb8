/*
 * The presenter side of the screen pair, with a base class that keeps one view reference.
 */
package com.drasario.kotlin.mvp

/**
 * Presenter side of a screen. The screen's base class attaches and detaches it; a second attach
 * only replaces the view.
 */
interface MvpPresenter<V> {
    fun attachView(view: V)
    fun detachView()
}

/**
 * Holds the attached view; answers are dropped once it is detached.
 */
open class BaseMvpPresenter<V> : MvpPresenter<V> {
    /**
     * Volatile, so a callback reading it on another thread sees the latest attach or detach.
     */
    @Volatile
    protected var view: V? = null

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }
}
