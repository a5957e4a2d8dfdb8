/*
 * The reasons a user can be reported for; each one is handed to ReportActivity as an extra.
 */
package com.drasario.kotlin.flow.report

class ReportModels {
    enum class ReportType {
        FAKE, ABUSIVE, OFFENSIVE_PHOTO, DRUGS, UNDERAGE, ESCORT, MY_PHOTOS, MY_OLD_PROFILE, OTHER
    }
}
