/*
 * Runnable that, when run, has Glide load a fixed drawable resource into the ivPlaceholder
 * ImageView of the fragment's view; none of the other constructor arguments are used.
 */
package com.drasario.kotlin.flow.account

import android.content.Context
import android.os.Handler
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.drasario.wapa.R

internal class PlaceholderImageLoader(private val context: Context, private val fragment: AccountFragment, placeholderImage: String, responseHandler: Handler, url: String): Runnable {

    /**
     * requireView throws if the fragment has no view yet or any more, and Glide's into needs the
     * main thread, so post this where both hold.
     */
    override fun run() {
        val glide = Glide.with(context)

        glide.load(R.drawable.ic_placeholder_account_new)
                .apply(RequestOptions.k0())
                .into(fragment.requireView().findViewById<ImageView>(com.drasario.R.id.ivPlaceholder))
    }
}
