/*
 * A drawer row that the library binds as usual and that then paints its whole item view with a
 * colour resource set through the chainable withBackgroundColor.
 */
package com.drasario.kotlin.flow.menu

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

/**
 * A drawer row drawn on a background colour of its own.
 */
class UpgradeDrawerItem : PrimaryDrawerItem() {
    @ColorRes
    private var backgroundColorRes = 0

    fun withBackgroundColor(@ColorRes colorRes: Int): UpgradeDrawerItem {
        backgroundColorRes = colorRes
        return this
    }

    override fun bindView(viewHolder: AbstractBadgeableDrawerItem.ViewHolder, payloads: MutableList<Any?>) {
        super.bindView(viewHolder, payloads)
        // 0 is never a valid resource id, so the default leaves the library's own background
        // untouched. The colour is resolved against the item's context on every bind.
        if (backgroundColorRes != 0) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, backgroundColorRes))
        }
    }
}
