/*
 * Wraps the fused provider's lastLocation task as an Observable. Every subscription asks the
 * client again. The Observable then emits the location if there is one and completes, or it
 * signals an error when the task fails.
 */
package com.drasario.kotlin.helpers

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

/**
 * Emits the client's last location, if it knows one, and completes.
 */
class BaseLocationObserver(private val client: FusedLocationProviderClient) : Observable<Location>() {

    override fun subscribeActual(observer: Observer<in Location>) {
        // Disposables.empty only records disposal and cannot cancel the task, so the listener
        // checks it before emitting anything.
        val disposable = Disposables.empty()
        observer.onSubscribe(disposable)
        client.lastLocation.addOnCompleteListener { task ->
            if (disposable.isDisposed) return@addOnCompleteListener
            val location = if (task.isSuccessful) task.result else null
            if (task.isSuccessful) {
                // A successful task may still give no location; then only onComplete is sent.
                location?.let { observer.onNext(it) }
                observer.onComplete()
            } else {
                // onError needs a throwable, so an IllegalStateException is used when the failed
                // task carries none.
                observer.onError(task.exception ?: IllegalStateException("no location"))
            }
        }
    }
}
