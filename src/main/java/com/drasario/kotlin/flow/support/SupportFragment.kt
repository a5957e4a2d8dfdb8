/*
 * Builds the support screen from app settings, account and subscription data, then asks a
 * presenter for a service announcement. onViewCreated fills the texts and wires the buttons: FAQ
 * in a browser, a prefilled email, live chat for premium users or an upgrade dialog for others,
 * and a settings shortcut when any of location, storage or notification access is missing. It then
 * starts the announcement load, whose result arrives through showAnnouncement to show or hide the
 * announcement card. Every view lookup goes through requireView, so this work relies on the view
 * existing.
 */
package com.drasario.kotlin.flow.support

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.AccountApplication
import com.drasario.AppSettingsApplication
import com.drasario.kotlin.NotificationsApplication
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.WapxApplication
import com.drasario.kotlin.flow.conversation.ConversationActivity
import com.drasario.kotlin.mvp.MvpFragment
import com.drasario.wapa.R
import de.cketti.mailto.EmailIntentBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SupportFragment : MvpFragment<SupportView, SupportPresenterBase>(), SupportView {

    /**
     * Created once per fragment instance and returned by getPresenter, which onViewCreated uses to
     * start the announcement load.
     */
    private var presenter: SupportPresenterBase = SupportPresenter()

    override fun getPresenter(): SupportPresenterBase {
        return presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call's result is discarded; the returned view is fragment_support inflated
        // without attaching, since the fragment manager adds it to the container.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The user id is put into the format string so the email hint shows it to the user.
        requireView().findViewById<TextView>(R.id.tvEmail).setText(
            getString(
                R.string.support_still_having_problems,
                AccountApplication.getUserId().toString()
            )
        )
        requireView().findViewById<TextView>(R.id.tvPrivacy).setText(
            AppSettingsApplication.formatForApp(
                getString(R.string.support_view_our_privacy_policy)
            )
        )

        requireView().findViewById<Button>(R.id.btnFAQ).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A null lifecycleActivity means there is no host to launch from, so the click
                    // does nothing.
                    var activity = lifecycleActivity
                    if (activity != null) {
                        // The variant check picks one of two FAQ hosts; both pass the user id as
                        // the thisUserId query parameter.
                        val faqUrl =
                            if (AppSettingsApplication.isWapo()) "https://dating-one.example/faq.aspx?thisUserId=" + AccountApplication.getUserId() else
                                "https://dating-two.example/faq.aspx?thisUserId=" + AccountApplication.getUserId()
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(faqUrl)
                        startActivity(browserIntent)
                    }
                }
            })
            requireView().findViewById<Button>(R.id.btnEmail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var activity = lifecycleActivity
                    if (activity != null) {
                        // Blank lines lead the body, leaving room for the user's text above the ID
                        // and UDID lines.
                        var body = "\n\n\nID: " + AccountApplication.getUserId().toString() + "\nUDID: " + AccountApplication.udid()
                        val premiumTag = if (SubscriptionsApplication.isPremium()) "#premium " else ""
                        var builder = EmailIntentBuilder.from(activity)
                        // The recipient's local part is the same help string used as the first
                        // subject tag, with the domain appended and the whole address passed
                        // through formatForApp.
                        builder.to(AppSettingsApplication.formatForApp(getString(R.string.general_help_for_email) + "@app.example"))
                        // For a premium user the subject reads "#<help> #<app name> #android
                        // #premium #id:<user id>"; for others the "#premium " tag is left out
                        // entirely.
                        builder.subject("#" + getString(R.string.general_help_for_email) + " #" + AppSettingsApplication.getAppName() + " #android "+premiumTag+"#id:" + AccountApplication.getUserId().toString())
                        builder.body(body)
                        builder.start()
                    }
                }
            })


        // The chat button is set visible in code whatever the layout's default is.
        requireView().findViewById<Button>(R.id.btnChatSupport).setVisibility(View.VISIBLE)
        requireView().findViewById<Button>(R.id.btnChatSupport).setOnClickListener {
            var activity = lifecycleActivity
            if (activity != null) {
                var subscriptions = SubscriptionsApplication
                // Only premium users reach the chat; everyone else gets the upgrade dialog
                // instead.
                if (subscriptions.isPremium()) {
                    // Each app variant has its own support chat account
                    var chatId = when {
                        // The app variant decides which support chat account the conversation
                        // opens with.
                        AppSettingsApplication.isWapo() -> 32203078
                        else -> 32203093
                    }
                    // Opens the conversation with the chosen chat id, titled with the app name.
                    startActivity(ConversationActivity.newIntent(activity, chatId, AppSettingsApplication.getAppName(), "https://media.app.example/photosthumbnailgrid300/170b575a-05d9-4209-9763-836e2c572311.jpg", "en", false, null))
                } else {
                    val materialDialog = MaterialDialog(activity)
                    val title = this@SupportFragment.getString(R.string.support_upgrade_for_live_chat)
                    // The upgrade string is a format pattern whose placeholder takes the premium
                    // label; String.format applies the default locale.
                    val subtitle = String.format(title, subscriptions.getPremiumLabel())
                    materialDialog.message(null, subtitle)
                    materialDialog.negativeButton(R.string.general_not_now)
                    // Only the positive button runs code, opening the upgrade info for the host
                    // activity.
                    materialDialog.positiveButton(R.string.general_upgrade_more_info) {
                        SubscriptionsApplication.showUpgradeInfo(activity)
                    }
                    materialDialog.show()
                }
            }
        }

        // The panel appears if any one of the three checks fails; inside it, each row below shows
        // only when its own access is missing, so granted location with notifications off shows
        // only the notifications row.
        if (!AppSettingsApplication.hasLocationPermission() || !AppSettingsApplication.hasStoragePermission() || !NotificationsApplication.areNotificationsEnabled()) {
            requireView().findViewById<LinearLayout>(R.id.llPermissionWarnings).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvPermissionWarningsSettingsButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    var intent: Intent = Intent()
                    intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                    // Builds a package: URI from the application's package name so the system
                    // opens this app's details page.
                    intent.data = Uri.fromParts("package", WapxApplication.application().packageName, null)
                    startActivity(intent)
                }
            })
            if (AppSettingsApplication.hasLocationPermission()) {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsLocation).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsLocation).visibility =
                    View.VISIBLE
            }
            if (AppSettingsApplication.hasStoragePermission()) {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsStorage).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsStorage).visibility =
                    View.VISIBLE
            }
            if (NotificationsApplication.areNotificationsEnabled()) {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsNotifications).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvPermissionWarningsNotifications).visibility =
                    View.VISIBLE
            }
        }  else {
            // With all three granted, the whole warning panel stays hidden.
            requireView().findViewById<LinearLayout>(R.id.llPermissionWarnings).visibility = View.GONE
        }


        // Runs after the rest of the view is set up; the presenter answers through
        // showAnnouncement.
        getPresenter().loadAnnouncement(SupportRequest())
    }

    override fun showAnnouncement(viewModel: AnnouncementViewModel) {
        // An empty message hides the card; any other text, including whitespace only, shows it.
        if (viewModel.message != "") {
            var cardView: View = requireView().findViewById<LinearLayout>(R.id.clIntro)
            cardView.setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tvServiceAnnouncementMessage)
                .setText(viewModel.message)
            // The date shown is the device's current date at display time, not a date from the
            // view model, written as zero-padded day/month followed by a four-digit year.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            requireView().findViewById<TextView>(R.id.tvServiceAnnouncementMessageDate)
                .setText(sdf.format(Calendar.getInstance().getTime()))
        } else {
            var cardView: View = requireView().findViewById<LinearLayout>(R.id.clIntro)
            cardView.setVisibility(View.GONE)
        }
    }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
