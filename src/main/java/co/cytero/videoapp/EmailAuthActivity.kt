/*
 * Builds a sign-in form in code, passes the typed address to the AuthService and reports the
 * outcome to the caller through the activity result. The result intent always carries back the
 * caller's extra_from value. It starts as RESULT_CANCELED, so leaving with Back also counts as
 * cancelled, and becomes RESULT_OK only after the auth state reads Authorized.
 */
package co.cytero.videoapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.cytero.core.BaseActivity
import co.cytero.core.data.auth.AuthService
import co.cytero.videoapp.ui.util.AlertHelper

/**
 * Sign-in with an e-mail address (a stand-in for the account service's screen). Returns RESULT_OK
 * once signed in; the skip button, shown on EXTRA_SHOW_SKIP_BUTTON, returns EXTRA_SKIP_BUTTON_CLICKED.
 */
class EmailAuthActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val authService = CyteroApplication.getInstance().appComponent.authService
        val result = Intent().putExtra("extra_from", intent.getStringExtra("extra_from"))
        setResult(Activity.RESULT_CANCELED, result)

        val email = EditText(this).apply {
            setHint(R.string.sign_in_email_hint)
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        }
        val signIn = Button(this).apply { setText(R.string.sign_in) }
        val skip = Button(this).apply {
            setText(R.string.sign_in_skip)
            // The button is hidden unless the caller asks for it, and GONE also removes its space
            // from the column.
            visibility = if (intent.getBooleanExtra("EXTRA_SHOW_SKIP_BUTTON", false)) View.VISIBLE else View.GONE
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // This converts 24 dp to pixels; at a density of 2.0 it gives 48 px on each side.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@EmailAuthActivity).apply { setText(R.string.sign_in) })
            addView(email)
            addView(signIn)
            addView(skip)
        })

        signIn.setOnClickListener {
            // The address is trimmed before signIn, and the state is then read with blockingFirst,
            // which waits on the click thread for the first value of authState.
            authService.signIn(email.text.toString().trim())
            if (authService.authState.blockingFirst() == AuthService.AuthState.Authorized) {
                setResult(Activity.RESULT_OK, result)
                finish()
            } else {
                AlertHelper.toast(this, R.string.sign_in_invalid_email)
            }
        }
        skip.setOnClickListener {
            // A skip still counts as a cancel; the caller tells it apart from Back by this extra,
            // which is set to true.
            setResult(Activity.RESULT_CANCELED, result.putExtra("EXTRA_SKIP_BUTTON_CLICKED", true))
            finish()
        }
    }
}
