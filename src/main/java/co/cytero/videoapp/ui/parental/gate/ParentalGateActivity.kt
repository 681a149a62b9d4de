package co.cytero.videoapp.ui.parental.gate

import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import co.cytero.core.BaseActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.fragment.subscriptions.ConfirmSubscriptionFragment
import co.cytero.videoapp.ui.util.AlertHelper
import kotlin.random.Random

/**
 * A screen that can put up the parental gate: a sum an adult must solve before a link leaves the
 * app. The right answer hands the request code to the confirm screen shown in this activity.
 */
open class ParentalGateActivity : BaseActivity() {

    fun openParentalGateScreen(requestCode: Int) {
        val a = Random.nextInt(11, 20)
        val b = Random.nextInt(11, 20)
        val answer = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_gate_title)
            .setMessage(getString(R.string.parental_gate_question, a, b))
            .setView(answer)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (answer.text.toString().trim() == (a + b).toString()) {
                    supportFragmentManager.fragments.filterIsInstance<ConfirmSubscriptionFragment>()
                        .forEach { it.onParentalGateCompleted(requestCode) }
                } else {
                    AlertHelper.toast(this, R.string.parental_gate_wrong)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
