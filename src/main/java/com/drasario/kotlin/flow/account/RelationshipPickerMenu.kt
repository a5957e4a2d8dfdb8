/*
 * Fills a popup menu section with three relationship choices, and each callback writes both the
 * label shown in tvRelationshipValue and the fragment's relationshipStatus. The first two choices
 * set these at once. The third asks one or two yes/no dialogs in a row and picks one of three
 * statuses from the answers. Nothing changes on the fragment until an item or a dialog button is
 * chosen.
 */
package com.drasario.kotlin.flow.account

import android.content.Context
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import com.drasario.kotlin.data.models.AzureFunctionsGeneralNetworkerJsonModels.RelationshipStatus
import com.drasario.wapa.R

internal class RelationshipPickerMenu(private val context: Context, private val fragment: AccountFragment) {

    /**
     * Only adds items to the given builder; building and showing the popup happen elsewhere.
     */
    fun buildMenu(builder: MaterialPopupMenuBuilder) {
        builder.run {
            section {
                item {
                    label = fragment.getString(R.string.account_relationship_rather_not_say)
                    // This choice clears the label to an empty string rather than showing its own
                    // text, while the status still becomes RATHER_NOT_SAY.
                    callback = {
                        fragment.requireView().findViewById<TextView>(com.drasario.R.id.tvRelationshipValue).text = ""
                        fragment.relationshipStatus = RelationshipStatus.RATHER_NOT_SAY
                    }
                }
                item {
                    label = fragment.getString(R.string.account_relationship_single)
                    callback = {
                        fragment.requireView().findViewById<TextView>(com.drasario.R.id.tvRelationshipValue).text = fragment.getString(R.string.account_relationship_single)
                        fragment.relationshipStatus = RelationshipStatus.SINGLE
                    }
                }
                item {
                    label = fragment.getString(R.string.account_relationship_in_a_relationship)
                    callback = {
                        MaterialDialog(context).show {
                            message(R.string.account_relationship_are_you_using_the_app_as_a_couple)
                            // Answering no to the couple question ends here: the label reads the
                            // in-a-relationship text and the status is IN_A_RELATIONSHIP.
                            negativeButton(R.string.general_no) {
                                fragment.requireView().findViewById<TextView>(com.drasario.R.id.tvRelationshipValue).text = fragment.getString(R.string.account_relationship_in_a_relationship)
                                fragment.relationshipStatus = RelationshipStatus.IN_A_RELATIONSHIP
                            }
                            positiveButton(R.string.general_yes) {
                                MaterialDialog(context).show {
                                    message(R.string.account_relationship_are_either_of_you_male)
                                    // Yes then no (neither is male) gives the couple label and the
                                    // COUPLE status.
                                    negativeButton(R.string.general_no) {
                                        fragment.requireView().findViewById<TextView>(com.drasario.R.id.tvRelationshipValue).text = fragment.getString(R.string.account_relationship_couple)
                                        fragment.relationshipStatus = RelationshipStatus.COUPLE
                                    }
                                    // Yes then yes gives COUPLE_FM, and one more notice dialog
                                    // follows once the status is stored.
                                    positiveButton(R.string.general_yes) {
                                        fragment.requireView().findViewById<TextView>(com.drasario.R.id.tvRelationshipValue).text = fragment.getString(R.string.account_relationship_couple_male_female)
                                        fragment.relationshipStatus = RelationshipStatus.COUPLE_FM

                                        // This notice has only a positive button and changes no
                                        // state; the status is already COUPLE_FM whether or not it
                                        // is read.
                                        MaterialDialog(context).show {
                                            message(R.string.account_relationship_female_male_couples_may)
                                            positiveButton(R.string.banned_i_understand_caps)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
