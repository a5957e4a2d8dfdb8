/*
 * Shows a full-screen list of PartnerRegistry's adapters, one row per adapter with its name and a
 * status word computed when the row is bound.
 */
package com.ixdatra.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ixdatra.core.databinding.PartnerItemBinding
import com.ixdatra.partners.PartnerAdapter
import com.ixdatra.partners.PartnerRegistry

class AdaptersActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val listView = ListView(this)
        listView.adapter = PartnerArrayAdapter(this)
        listView.fitsSystemWindows = true
        setContentView(listView)
    }

    /**
     * Layout resource 0 is passed because getView inflates each row through PartnerItemBinding
     * instead of using the ArrayAdapter default.
     */
    private class PartnerArrayAdapter(context: Context) : ArrayAdapter<PartnerAdapter>(context, 0, PartnerRegistry.adapters) {
        private val inflater : LayoutInflater by lazy { LayoutInflater.from(context) }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val partner = getItem(position) ?: throw IllegalArgumentException("Required value was null.")
            // A recycled row is rebound in place; otherwise a new one is inflated against the
            // parent but not attached, since ListView adds it.
            val binding = (convertView?.let { PartnerItemBinding.bind(it) }) ?: PartnerItemBinding.inflate(inflater, parent, false)
            binding.partnerName.text = partner.name
            binding.partnerStatus.text = describeStatus(partner)
            return binding.root
        }

        /**
         * Stopped is checked first, so a partner that is both stopped and started reads Stopped.
         */
        private fun describeStatus(partner: PartnerAdapter): String {
            return when {
                partner.isStopped -> "Stopped"
                partner.isStarted -> "Started"
                !partner.isStarted -> "Idle"
                else -> "Unknown"
            }
        }
    }
}
