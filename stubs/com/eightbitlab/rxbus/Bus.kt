// Small replacement of the RxBus library (com.eightbitlab:rxbus, not served on Maven Central): an
// event bus over an RxJava 2 subject. Subscriptions registered for a subscriber end with
// unregister(subscriber).
package com.eightbitlab.rxbus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object Bus {
    val bus: PublishSubject<Any> = PublishSubject.create<Any>()
    private val subscriptions = HashMap<Any, CompositeDisposable>()

    /** Delivers event to the current observers of its type, on the caller's thread. */
    fun send(event: Any) {
        bus.onNext(event)
    }

    inline fun <reified T : Any> observe(): Observable<T> = bus.ofType(T::class.java)

    @Synchronized
    fun register(subscriber: Any, subscription: Disposable) {
        subscriptions.getOrPut(subscriber) { CompositeDisposable() }.add(subscription)
    }

    @Synchronized
    fun unregister(subscriber: Any) {
        subscriptions.remove(subscriber)?.dispose()
    }
}

fun Disposable.registerInBus(subscriber: Any) {
    Bus.register(subscriber, this)
}
