/*
 * Sign-up reads the two fields, shows a non-cancellable progress dialog and hands the Firebase
 * result to SignUpCompleteListener with the trimmed e-mail. The dialog is kept here but closed
 * elsewhere through getProgressDialog and setProgressDialog, as AccountViewModel does once the
 * backend answers. Sign-out asks first, then passes the confirming dialog to SignOutAction.
 */
package com.drasario.kotlin.flow.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.kotlin.helpers.progressdialog.ProgressDialog
import com.drasario.wapa.R
import com.google.firebase.auth.FirebaseAuth

/**
 * The own account: sign up with e-mail and password, or sign out.
 */
class AccountFragment : Fragment() {

    private var progressDialog: ProgressDialog? = null
    /**
     * Built with this fragment at construction, so the view model can reach its dialog and context
     * later.
     */
    private val viewModel = AccountViewModel(this)

    /** The host activity, or null once the fragment has left it. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    fun getProgressDialog(): ProgressDialog? = progressDialog

    fun setProgressDialog(dialog: ProgressDialog?) {
        progressDialog = dialog
    }

    fun viewModel(): AccountViewModel = viewModel

    /** Forgets what this screen holds of the account: the typed e-mail and password. */
    fun clearLocalState() {
        // With no view, both lines do nothing, so this may run after the view is destroyed.
        view?.findViewById<EditText>(R.id.etAccountEmail)?.setText("")
        view?.findViewById<EditText>(R.id.etAccountPassword)?.setText("")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnAccountSignUp).setOnClickListener { signUp() }
        view.findViewById<Button>(R.id.btnAccountSignOut).setOnClickListener {
            MaterialDialog(requireContext()).show {
                message(R.string.account_sign_out_question)
                negativeButton(R.string.general_no)
                positiveButton(R.string.general_yes) { dialog ->
                    SignOutAction(requireContext(), this@AccountFragment).signOut(dialog)
                }
            }
        }
    }

    private fun signUp() {
        // The e-mail is trimmed but the password is not, so spaces in a password are kept.
        val email = requireView().findViewById<EditText>(R.id.etAccountEmail).text.toString().trim()
        val password = requireView().findViewById<EditText>(R.id.etAccountPassword).text.toString()
        progressDialog = ProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.account_creating_account))
            // Not cancellable, so the dialog stays until the code that gets the result dismisses
            // it.
            setCancelable(false)
            show()
        }
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(SignUpCompleteListener(this, email))
    }
}
