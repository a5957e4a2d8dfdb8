/*
 * Checks that AdaptersActivity lists every discovered partner with its state, both before the core
 * starts and after consent starts the partners.
 */
package com.ixdatra

import android.widget.ListView
import android.widget.TextView
import com.drasario.AdvertisingApplication
import com.ixdatra.activities.AdaptersActivity
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class AdaptersActivityTest {

    /**
     * Builds the activity, takes the content view's first child as the ListView, and asks its
     * adapter for each row's name and status. Sorting by name keeps the result independent of
     * discovery order.
     */
    private fun rows(): List<Pair<String, String>> {
        val list = Robolectric.buildActivity(AdaptersActivity::class.java).setup().get().window.decorView
            .requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        return (0 until list.adapter.count).map { position ->
            val row = list.adapter.getView(position, null, list)
            row.requireViewById<TextView>(R.id.partner_name).text.toString() to
                row.requireViewById<TextView>(R.id.partner_status).text.toString()
        }.sortedBy { it.first }
    }

    @Test
    fun listsTheDiscoveredPartnersWithTheirState() {
        // Before the core starts, both partners show Idle.
        assertEquals(listOf("Recording" to "Idle", "Refusing" to "Idle"), rows())

        AdvertisingApplication.onCreate()
        awaitUntil { Ixdatra.isStarted }
        ConsentManager.set(RuntimeEnvironment.getApplication(), ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        awaitUntil { recording().isStarted }
        // Consent starts Recording, while Refusing failed its init and shows Stopped.
        assertEquals(listOf("Recording" to "Started", "Refusing" to "Stopped"), rows())
    }
}
