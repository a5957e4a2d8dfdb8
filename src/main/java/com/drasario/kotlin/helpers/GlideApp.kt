/*
 * Routes image loading to Glide. GlideApp.with gives a RequestManager for an activity.
 * GlideDrawerImageLoader lets the drawer library load url icons through Glide and cancel them.
 */
package com.drasario.kotlin.helpers

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader

/** Glide's entry point (no generated API here). */
object GlideApp {
    fun with(activity: Activity): RequestManager = Glide.with(activity)
}

/** MaterialDrawer's images (URL icons) through Glide. */
object GlideDrawerImageLoader : AbstractDrawerImageLoader() {
    override fun set(imageView: ImageView, uri: Uri, placeholder: Drawable?, tag: String?) {
        // Glide.with(imageView) ties the request to the lifecycle of the view's host, with the
        // drawer's placeholder shown until the image loads.
        Glide.with(imageView).load(uri).placeholder(placeholder).into(imageView)
    }

    override fun cancel(imageView: ImageView) {
        // Clearing cancels the view's pending request, so a recycled row shows no stale image.
        Glide.with(imageView).clear(imageView)
    }
}
