package co.cytero.videoapp.ui.base

import androidx.fragment.app.DialogFragment

/** Base of the phone dialogs the router shows on top of the current screen. */
open class BaseDialogFragment : DialogFragment()
