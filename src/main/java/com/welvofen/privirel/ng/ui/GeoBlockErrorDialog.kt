/*
 * Shows a frameless dialog whose title and description are resource ids carried in the fragment
 * arguments. newInstance writes the two ids and a boolean flag into a Bundle, the Serializable
 * Builder only stores those three values and forwards them to newInstance, and onCreateView reads
 * them back under the same keys. The flag chooses between a cancel plus verify pair, where verify
 * calls ActivityUtil.doTunnistus, and a single OK button. Every dismissal then either finishes the
 * host activity or tells the shared PurchaseModel, depending on the activity type.
 */
package com.welvofen.privirel.ng.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.ActivityUtil
import com.welvofen.privirel.ng.ui.controls.IconButton
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import java.io.Serializable

class GeoBlockErrorDialog : DialogFragment() {

    /**
     * Shared with the host activity, so onDismiss reports to the same model instance the activity
     * uses.
     */
    private val model: PurchaseModel by activityViewModels()

    class Builder(
            private val title: Int,
            private val description: Int,
            private val shouldUseInAppTunnistus: Boolean,
    ) : Serializable {
        fun createDialog(): GeoBlockErrorDialog {
            return newInstance(title, description, shouldUseInAppTunnistus)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialogView = inflater.inflate(R.layout.geoblock_dialog_layout, container, false)!!
        // Keys must match those written in newInstance; requireNotNull throws if the dialog was
        // created without arguments.
        val title = requireNotNull(arguments).getInt("key_title")
        val description = requireNotNull(arguments).getInt("key_description")
        val inAppTunnistus = requireNotNull(arguments).getBoolean("in_app_tunnistus")

        val titleTextView = dialogView.findViewById<TextView>(R.id.dialog_title)!!
        val descriptionTextView = dialogView.findViewById<TextView>(R.id.description)!!
        val cancelButton = dialogView.findViewById<IconButton>(R.id.cancel_button)!!
        val customButton = dialogView.findViewById<IconButton>(R.id.custom_button)!!

        titleTextView.setText(title)
        descriptionTextView.setText(description)

        val onClickListener: View.OnClickListener

        // Either way the custom button ends in dismiss, so onDismiss runs after both choices.
        if (inAppTunnistus) {
            cancelButton.setOnClickListener { dismiss() }

            customButton.setText(R.string.verify_button)
            onClickListener = View.OnClickListener {
                // Passes the activity's current intent and runs before dismiss, whose onDismiss
                // may finish that activity.
                ActivityUtil.doTunnistus(context, requireActivity().intent)
                dismiss()
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout.
            cancelButton.visibility = View.INVISIBLE

            customButton.setText(R.string.button_ok)
            onClickListener = View.OnClickListener { dismiss() }
        }

        customButton.setOnClickListener(onClickListener)

        return dialogView
    }

    /**
     * A player activity is finished, a purchase activity instead notifies the model, and any other
     * activity is left untouched.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        val activity = requireActivity()

        if (ActivityUtil.isPlayerActivity(activity)) {
            requireActivity().finish()
        } else if (ActivityUtil.isPurchaseActivity(activity)) {
            model.geoBlockErrorDismissed()
        }
    }

    companion object {
        val TAG = GeoBlockErrorDialog::class.java.simpleName

        fun newInstance(title: Int, description: Int, shouldUseInAppTunnistus: Boolean): GeoBlockErrorDialog {
            val dialog = GeoBlockErrorDialog()

            val arguments = Bundle()
            arguments.putInt("key_title", title)
            arguments.putInt("key_description", description)
            arguments.putBoolean("in_app_tunnistus", shouldUseInAppTunnistus)
            dialog.arguments = arguments

            return dialog
        }
    }
}
