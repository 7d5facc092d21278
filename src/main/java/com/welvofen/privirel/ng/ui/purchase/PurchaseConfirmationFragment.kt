/*
 * Shows the last step of a purchase: a list built from the current cart where the user picks a
 * payment method, accepts any required terms, enters a PIN or email if needed and then confirms.
 * onStart combines the model's cart, selected purchase option and email streams. Each combined
 * emission sets the titles and hands the cart's methods and terms to PaymentMethodAdapter. That
 * adapter groups the methods, lets an inner PaymentMethodSelectionAdapter pick one, and lays out
 * the term, email, selector, EST and method-specific rows. Every bound row stores its input
 * control and the chosen PaymentMethod as tags on the confirm button, and both the enable check
 * and confirmClicked read those tags back before the purchase goes to PurchaseModel.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.events.Purchase
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.model.ActivityUtil
import com.welvofen.privirel.ng.model.IntentHelper
import com.welvofen.privirel.ng.ui.InformationDialogFragment
import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.ng.ui.controls.IconButton
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ng.ui.vod.VodUtil
import com.welvofen.privirel.ui.PrivirelApplication
import io.noties.markwon.Markwon
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.Utility
import privirel.ng.mediamorph.data.Cart
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.ServiceProduct

/**
 * Shares PurchaseModel with its host activity through activityViewModels. cancel finishes that
 * activity, and identification results come back through a launcher registered in onCreate.
 */
class PurchaseConfirmationFragment : Fragment() {

    companion object {
        private val TAG = PurchaseConfirmationFragment::class.java.simpleName

        /**
         * Each value is both a RecyclerView view type in PaymentMethodAdapter and a possible
         * PaymentMethodHolder.type. METHODS, EST_TERMS, LEGAL, OMNIBUS and EMAIL_ADDRESS are page
         * rows; the others describe how the selected method is paid or why it is restricted.
         */
        private const val VIEW_TYPE_METHODS = 0
        private const val VIEW_TYPE_PIN_REQUIRED = 1
        private const val VIEW_TYPE_SINGLE_CLICK = 2
        private const val VIEW_TYPE_REDIRECT = 3
        private const val VIEW_TYPE_EST_TERMS = 4
        private const val VIEW_TYPE_LEGAL = 5
        private const val VIEW_TYPE_IDENTIFICATION = 6
        private const val VIEW_TYPE_CREDIBILITY_RESTRICTION_AGE = 7
        private const val VIEW_TYPE_CREDIBILITY_RESTRICTION_UNPAID_INVOICES = 8
        private const val VIEW_TYPE_CREDIBILITY_RESTRICTION_UNDER_SUPERVISION = 9
        private const val VIEW_TYPE_CREDIBILITY_RESTRICTION = 10
        private const val VIEW_TYPE_OMNIBUS = 11
        private const val VIEW_TYPE_EMAIL_ADDRESS = 12

        fun newInstance() = PurchaseConfirmationFragment()
    }

    /**
     * Card payment row that switches between paying with a saved card and entering a new one.
     * bindCreditHolder reads which state is showing from saveCard's visibility.
     */
    private class CreditHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title = itemView.findViewById<TextView>(R.id.title)!!
        val saveCard = itemView.findViewById<CheckBox>(R.id.save_card_checkbox)!!
        val switchMethod = itemView.findViewById<TextView>(R.id.change_type_text)!!
        private val description = itemView.findViewById<TextView>(R.id.description)!!
        private val cardIcon = itemView.findViewById<ImageView>(R.id.credit_card_icon)!!
        private val label = itemView.findViewById<TextView>(R.id.label)!!

        /**
         * Shows the checkbox for saving the new card; confirmClicked passes its checked state on
         * as the oneClick flag.
         */
        fun showNewCardState() {
            saveCard.visibility = View.VISIBLE
            cardIcon.visibility = View.GONE
            title.setText(R.string.pay_with_another_card)
            description.visibility = View.VISIBLE
            switchMethod.setText(R.string.pay_with_saved_card)
            label.setText(R.string.save_card)
            switchMethod.visibility = View.VISIBLE
        }

        /**
         * Hides the save option and fills the label with the saved card's issuer and masked card
         * number.
         */
        fun showSavedCardState(method: PaymentMethod) {
            this.saveCard.visibility = View.GONE
            this.cardIcon.visibility = View.VISIBLE
            this.title.setText(R.string.pay_with_saved_card)
            this.description.visibility = View.GONE
            this.switchMethod.setText(R.string.pay_with_another_card)
            this.label.text = itemView.resources.getString(
                R.string.saved_credit_card,
                method.creditCardInfo.issuer,
                method.creditCardInfo.maskedPan
            )
            this.switchMethod.visibility = View.VISIBLE
        }

    }

    private class PinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pinLost = itemView.findViewById<View>(R.id.pin_code_lost)!!
        val pinCode = itemView.findViewById<EditText>(R.id.pin_code)!!
    }

    private class IdentificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val identificationButton = itemView.findViewById<IconButton>(R.id.identification_button)!!
    }

    private class CredibilityHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text = itemView.findViewById<TextView>(R.id.credibility_text)!!
    }

    private class EstTermsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val agreeEst = itemView.findViewById<CheckBox>(R.id.agree_est)!!
        val agreeText = itemView.findViewById<TextView>(R.id.agree_est_text)!!
    }

    private class LegalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val legalText = itemView.findViewById<TextView>(R.id.legal_text)!!
        val legalAgree = itemView.findViewById<CheckBox>(R.id.legal_agree)!!
    }

    private class OmnibusHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val omnibusText = itemView.findViewById<TextView>(R.id.omnibus_text)!!
        val omnibusAgree = itemView.findViewById<CheckBox>(R.id.omnibus_agree)!!
    }

    private class EmailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emailAddress = itemView.findViewById<EditText>(R.id.purchase_email_address)!!
    }

    private class SingleClickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val info = itemView.findViewById<TextView>(R.id.title)!!
        val title = itemView.findViewById<View>(R.id.card_info)!!
    }

    private class MethodTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedCheck = itemView.findViewById<View>(R.id.selected)!!
        val title = itemView.findViewById<TextView>(R.id.title)!!
        val icon = itemView.findViewById<ImageView>(R.id.icon)!!
    }

    /**
     * Horizontal list of payment method groups shown inside the methods row. It tracks one
     * selected position and reports taps to selectionChangedListener, which PaymentMethodAdapter
     * uses to change the rows below the selector.
     */
    private class PaymentMethodSelectionAdapter(private val selectionChangedListener: Consumer<PaymentMethodHolder>) :
        RecyclerView.Adapter<MethodTypeHolder>() {

        private val methods = ArrayList<PaymentMethodHolder>()
        /**
         * Index into methods. setMethods points it at the first group with a usable method, and
         * the selectedMethod getter pulls it back to 0 when it falls out of range.
         */
        private var selected = 0

        /**
         * Both card payment types map to one label because all card methods are shown as a single
         * grouped entry.
         */
        private fun getMethodName(type: PaymentMethod.PaymentType): Int {
            return when (type) {
                PaymentMethod.PaymentType.invoice -> R.string.vod_payment_method_invoice
                PaymentMethod.PaymentType.creditCard,
                PaymentMethod.PaymentType.creditCardAgreement -> R.string.vod_payment_method_credit_card
                PaymentMethod.PaymentType.admin -> R.string.vod_payment_method_admin
                PaymentMethod.PaymentType.free -> R.string.purchase_payment_method_free
            }
        }

        private fun getMethodIcon(type: PaymentMethod.PaymentMethodType): Int {
            return when (type) {
                PaymentMethod.PaymentMethodType.pinCode -> R.drawable.ic_invoice
                PaymentMethod.PaymentMethodType.oneClick,
                PaymentMethod.PaymentMethodType.redirect -> R.drawable.credit_card_regular
            }
        }

        override fun getItemCount(): Int = methods.size

        /**
         * Returns null only for an empty list. Example: with 2 groups and selected at 3, selected
         * is reset to 0 and group 0 is returned.
         */
        val selectedMethod: PaymentMethodHolder?
            get() = if (selected < methods.size && methods.size > 0)
                methods[selected]
            else if (methods.size > 0) {
                selected = 0
                methods[0]
            } else
                null

        /**
         * Name and icon come from the first method of each group, so a card group shows whichever
         * card type came first in the cart.
         */
        override fun onBindViewHolder(holder: MethodTypeHolder, position: Int) {
            val method = methods[position]
            holder.title.setText(getMethodName(method.methods[0].paymentType))
            holder.icon.setImageResource(getMethodIcon(method.methods[0].paymentMethodType))
            // The selected row is marked selected and enabled only if one of its methods passes
            // ableToUse. Otherwise it is disabled with no checkmark, which also stops it from
            // taking clicks. Rows that are not selected stay enabled so they can be picked.
            if (position == selected) {
                val isEnabled = method.methods.any { m -> m.ableToUse() }
                holder.itemView.isSelected = isEnabled
                holder.itemView.isEnabled = isEnabled
                holder.selectedCheck.visibility = if (isEnabled) View.VISIBLE else View.GONE
            } else {
                holder.itemView.isSelected = false
                holder.itemView.isEnabled = true
                holder.selectedCheck.visibility = View.GONE
            }
            // The shared click listener reads this tag to learn which position was tapped.
            holder.itemView.tag = position
        }

        /**
         * Rebinds every row to move the checkmark, then reports the newly selected group to the
         * owning adapter.
         */
        private val clickListener = View.OnClickListener { v ->
            selected = v.tag as Int
            notifyDataSetChanged()
            selectionChangedListener.accept(methods[selected])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MethodTypeHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vod_purchase_method_selector, parent, false)
            val holder = MethodTypeHolder(view)
            holder.itemView.setOnClickListener(clickListener)
            return holder
        }

        /**
         * Falls back to index 0 when no group is usable. Example: groups [invoice unusable, card
         * usable] select index 1.
         */
        fun setMethods(methods: List<PaymentMethodHolder>) {
            this.methods.clear()
            this.methods.addAll(methods)
            selected = 0
            for ((index, value) in methods.withIndex()) {
                if (value.methods.any { method -> method.ableToUse() }) {
                    selected = index
                    break
                }
            }
            notifyDataSetChanged()
        }

    }

    /**
     * Groups one or more payment methods under a single entry. The row view type is fixed from the
     * first method only, so methods added to the group later do not change it.
     */
    private class PaymentMethodHolder(method: PaymentMethod) {
        val methods = mutableListOf(method)
        val type: Int

        init {
            val requirements = method.paymentRequirements ?: emptyList()
            // Requirements are checked in a fixed priority, so a method with both AGE_ADULT and
            // STRONG_IDENTIFICATION gets the identification row. Only methods with no listed
            // requirement fall through to a type based on how they are paid.
            type = when {
                requirements.contains(PaymentMethod.PaymentRequirement.STRONG_IDENTIFICATION) ->
                    PurchaseConfirmationFragment.VIEW_TYPE_IDENTIFICATION
                requirements.contains(PaymentMethod.PaymentRequirement.AGE_ADULT) ->
                    PurchaseConfirmationFragment.VIEW_TYPE_CREDIBILITY_RESTRICTION_AGE
                requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY_UNPAID_INVOICES) ->
                    PurchaseConfirmationFragment.VIEW_TYPE_CREDIBILITY_RESTRICTION_UNPAID_INVOICES
                requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY_UNDER_SUPERVISION) ->
                    PurchaseConfirmationFragment.VIEW_TYPE_CREDIBILITY_RESTRICTION_UNDER_SUPERVISION
                requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY) ->
                    PurchaseConfirmationFragment.VIEW_TYPE_CREDIBILITY_RESTRICTION
                else -> when (method.paymentMethodType) {
                    PaymentMethod.PaymentMethodType.pinCode -> PurchaseConfirmationFragment.VIEW_TYPE_PIN_REQUIRED
                    PaymentMethod.PaymentMethodType.oneClick -> PurchaseConfirmationFragment.VIEW_TYPE_SINGLE_CLICK
                    PaymentMethod.PaymentMethodType.redirect -> PurchaseConfirmationFragment.VIEW_TYPE_REDIRECT
                    else -> throw IllegalArgumentException()
                }
            }
        }

    }

    internal class MethodsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val methods = itemView.findViewById<RecyclerView>(R.id.recycler)!!
    }

    /**
     * Vertical list of the confirmation page. It keeps the grouped methods and the currently
     * selected group, and decides which rows exist from the terms, email and EST values given to
     * setMethods. It also keeps the shared confirm button's enabled state and tags in step with
     * the bound rows.
     */
    internal class PaymentMethodAdapter(
        private val confirm: View,
        private val openEstAgreementListener: View.OnClickListener,
        private val identificationListener: View.OnClickListener,
        private val model: PurchaseModel
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val methods = ArrayList<PaymentMethodHolder>()
        /**
         * Picking a group replaces selected and rebinds the whole list, because the rows after the
         * selector depend on the selected group's type.
         */
        private val selectionAdapter = PaymentMethodSelectionAdapter { method ->
            selected = method
            notifyDataSetChanged()
        }
        private var requireEstTerms: Boolean = false
        private var legalInformation: String? = null
        private var omnibusTerms: String? = null
        /**
         * Null until setMethods finds a group; onBindViewHolder binds nothing while it is null.
         */
        private var selected: PaymentMethodHolder? = null
        /**
         * Exposed so confirmClicked knows whether the email row was shown and its field must be
         * read.
         */
        var userEmailAddress: String? = null
            private set

        /**
         * The count is zero unless at least one method passes ableToUse, and a zero count makes
         * the fragment show its empty views. Otherwise it is the selector row plus the selected
         * method's row, plus one each for EST terms, legal text, omnibus terms and email. Example:
         * usable methods with EST and legal text only give 2 + 1 + 1 = 4 rows.
         */
        override fun getItemCount(): Int {
            return if (Utility.isEmpty(methods)) 0 else {
                val paymentMethods = mutableListOf<PaymentMethod>()
                for (method in methods) {
                    paymentMethods.addAll(method.methods)
                }
                when {
                    paymentMethods.isEmpty() -> 0
                    else -> {
                        var count = if (paymentMethods.any { it.ableToUse() }) 2 else 0
                        if (requireEstTerms && count > 0) count++
                        if (!Utility.isEmpty(legalInformation) && count > 0) count++
                        if (!omnibusTerms.isNullOrEmpty() && count > 0) count++
                        if (!userEmailAddress.isNullOrEmpty() && count > 0) count++
                        count
                    }
                }
            }
        }

        /**
         * Leading rows come in the fixed order omnibus, legal, email, then the method selector,
         * and absent ones are skipped. Each branch below spells out one combination. Example:
         * legal and email only give legal at 0, email at 1 and the selector at 2.
         */
        override fun getItemViewType(position: Int): Int {
            val hasOmnibus = !omnibusTerms.isNullOrEmpty()
            val hasLegal = !legalInformation.isNullOrEmpty()
            val hasEmail = !userEmailAddress.isNullOrEmpty()

            val type = if (hasOmnibus && hasLegal && hasEmail) {
                when (position) {
                    0 -> VIEW_TYPE_OMNIBUS
                    1 -> VIEW_TYPE_LEGAL
                    2 -> VIEW_TYPE_EMAIL_ADDRESS
                    3 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasOmnibus && hasLegal) {
                when (position) {
                    0 -> VIEW_TYPE_OMNIBUS
                    1 -> VIEW_TYPE_LEGAL
                    2 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasOmnibus && hasEmail) {
                when (position) {
                    0 -> VIEW_TYPE_OMNIBUS
                    1 -> VIEW_TYPE_EMAIL_ADDRESS
                    2 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasOmnibus) {
                when (position) {
                    0 -> VIEW_TYPE_OMNIBUS
                    1 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasLegal && hasEmail) {
                when (position) {
                    0 -> VIEW_TYPE_LEGAL
                    1 -> VIEW_TYPE_EMAIL_ADDRESS
                    2 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasLegal) {
                when (position) {
                    0 -> VIEW_TYPE_LEGAL
                    1 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else if (hasEmail) {
                when (position) {
                    0 -> VIEW_TYPE_EMAIL_ADDRESS
                    1 -> VIEW_TYPE_METHODS
                    else -> null
                }
            } else {
                when (position) {
                    0 -> VIEW_TYPE_METHODS
                    else -> null
                }
            }

            // Remaining positions show the EST terms right after the method selector, otherwise the selected method
            val estPosition = listOf(hasOmnibus, hasLegal, hasEmail).count { it } + 1
            // Example: with only legal text and EST required, estPosition is 2, so position 2
            // shows the EST terms and position 3 takes the selected group's type. The !! holds
            // because methods become non-empty only in setMethods, which also sets selected from a
            // non-empty selector.
            return type ?: if (requireEstTerms && position == estPosition) VIEW_TYPE_EST_TERMS else selected!!.type
        }

        /**
         * Decides whether Confirm may be pressed. It reads the controls that bound rows stored as
         * tags on the button, and the method in the button's plain tag. A row must have set that
         * plain tag first, because the cast to PaymentMethod is not nullable. Confirm is enabled
         * only when every shown condition is met and the method has no payment requirements left,
         * so identification and credibility rows never enable it.
         */
        private fun updateConfirmButtonState(): Boolean {
            val method = confirm.tag as PaymentMethod
            val agreeEst = confirm.getTag(R.id.agree_est) as? CheckBox
            val legalAgree = confirm.getTag(R.id.legal_agree) as? CheckBox
            val omnibusAgree = confirm.getTag(R.id.omnibus_agree) as? CheckBox
            val pinCode = confirm.getTag(R.id.pin_code) as? EditText
            val emailAddress = confirm.getTag(R.id.purchase_email_address) as? EditText

            // user email address is optional value, but if provided, we need to check if it's valid
            var validEmailAddress = true
            // If the email row has not been bound, the nullable chain yields the text "null",
            // which fails the pattern and keeps Confirm disabled.
            if (!userEmailAddress.isNullOrEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailAddress?.text.toString()).matches()) {
                validEmailAddress = false
            }

            // True means the PIN condition is met. Non-PIN methods always meet it; PIN methods
            // meet it once the field holds non-blank text.
            var pinNeeded = true
            if (method.paymentMethodType == PaymentMethod.PaymentMethodType.pinCode) {
                pinNeeded = !pinCode?.text?.trim().isNullOrEmpty()
            }

            // EST, legal and omnibus checks count as passed when their terms are absent; when
            // present, the matching checkbox must be bound and checked.
            val estTermsOk =
                !requireEstTerms || (agreeEst != null && agreeEst.isChecked)
            val needTermsAccept = !Utility.isEmpty(legalInformation)
            val legalAccept = !needTermsAccept ||
                    (legalAgree != null && legalAgree.isChecked)

            val needOmnibusAccept = !omnibusTerms.isNullOrEmpty()
            val omnibusAccept = !needOmnibusAccept || (omnibusAgree != null && omnibusAgree.isChecked)

            confirm.isEnabled = pinNeeded
                    && estTermsOk
                    && legalAccept
                    && omnibusAccept
                    && Utility.isEmpty(method.paymentRequirements)
                    && validEmailAddress

            return confirm.isEnabled
        }

        /**
         * Shared by the PIN and email fields. Done with non-blank text hides the keyboard and
         * consumes the action. Any other action refreshes the button state and returns false, so
         * the default handling still runs.
         */
        private fun onEditorAction(v: TextView, actionId: Int): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editable = v.text
                if (editable.trim().length > 0) {
                    UiUtility.hideSoftInput(v)
                    return true
                }
            }
            updateConfirmButtonState()
            return false
        }

        /**
         * Also attached to the email field, so every edit in either field re-evaluates Confirm.
         */
        private val pinChangeWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                updateConfirmButtonState()
            }
        }

        private fun inflate(parent: ViewGroup, layout: Int) =
            LayoutInflater.from(parent.context).inflate(layout, parent, false)

        /**
         * One holder type per view type. Listeners that affect the confirm state are attached here
         * once, while per-bind data is set in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_METHODS -> {
                    val holder = MethodsHolder(inflate(parent, R.layout.vod_purchase_payment_method_list))
                    // Every methods row this adapter creates uses the same selectionAdapter
                    // instance, so the selection survives rebinding.
                    holder.methods.adapter = selectionAdapter
                    holder.methods.layoutManager = LinearLayoutManager(
                        parent.context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    holder.methods.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // The anonymous decoration overrides nothing, so it adds no offsets or
                    // drawing.
                    holder.methods.addItemDecoration(object : RecyclerView.ItemDecoration() {})
                    holder
                }
                VIEW_TYPE_SINGLE_CLICK -> SingleClickViewHolder(
                    inflate(
                        parent,
                        R.layout.vod_purchase_credit_card
                    )
                )
                VIEW_TYPE_PIN_REQUIRED -> {
                    val holder = PinViewHolder(inflate(parent, R.layout.vod_purchase_pin_confirm))
                    holder.pinCode.setOnEditorActionListener { v, actionId, _ -> onEditorAction(v, actionId) }
                    holder.pinCode.addTextChangedListener(pinChangeWatcher)
                    holder.pinLost.setOnClickListener { v -> ActivityUtil.showPinHintPopup(v.context, v) }
                    holder
                }
                VIEW_TYPE_EST_TERMS -> {
                    val holder = EstTermsHolder(inflate(parent, R.layout.vod_purchase_est_terms))
                    holder.agreeText.setOnClickListener(openEstAgreementListener)
                    holder.agreeEst.setOnCheckedChangeListener { _, _ -> updateConfirmButtonState() }
                    holder
                }
                VIEW_TYPE_REDIRECT -> CreditHolder(inflate(parent, R.layout.vod_purchase_credit_header))
                VIEW_TYPE_LEGAL -> {
                    val holder = LegalHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_legal_information
                        )
                    )

                    // Each check or uncheck updates Confirm and also logs a terms-acceptance event
                    // built from the model's payment dimensions and product properties.
                    holder.legalAgree.setOnCheckedChangeListener { _, _ ->
                        updateConfirmButtonState()
                        PrivirelAnalytics.purchase.logAcceptPurchaseTerms(
                            "EUR", null, "Vuokraamo-android", "purchase-confirm-view",
                            AnalyticsHelpers.createPrivirelContainer(model.getPaymentDimensions()),
                            AnalyticsHelpers.createPrivirelContent(model.getPaymentDimensions()),
                            Purchase.Item(
                                0L, model.getAnalyticsProductProperties()?.id,
                                model.getAnalyticsProductProperties()?.name, null, "Nordvale",
                                model.getAnalyticsProductProperties()?.type, null, null, null, 1L, null, null
                            )
                        )
                    }

                    holder
                }
                VIEW_TYPE_IDENTIFICATION -> {
                    val holder = IdentificationHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_identification_required
                        )
                    )
                    holder.identificationButton.setOnClickListener(identificationListener)
                    holder
                }
                VIEW_TYPE_CREDIBILITY_RESTRICTION -> {
                    val holder = CredibilityHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_credibility_restriction
                        )
                    )
                    holder.text.setText(R.string.purchase_restricted_general_credibility)
                    // LinkMovementMethod lets links in the restriction text respond to taps.
                    holder.text.movementMethod = LinkMovementMethod.getInstance()
                    holder
                }
                VIEW_TYPE_CREDIBILITY_RESTRICTION_UNPAID_INVOICES -> {
                    val holder = CredibilityHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_credibility_restriction
                        )
                    )
                    holder.text.setText(R.string.purchase_restricted_unpaid_invoices)
                    holder.text.movementMethod = LinkMovementMethod.getInstance()
                    holder
                }
                VIEW_TYPE_CREDIBILITY_RESTRICTION_UNDER_SUPERVISION -> {
                    val holder = CredibilityHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_credibility_restriction
                        )
                    )
                    holder.text.setText(R.string.purchase_restricted_under_supervision)
                    holder.text.movementMethod = LinkMovementMethod.getInstance()
                    holder
                }
                VIEW_TYPE_CREDIBILITY_RESTRICTION_AGE -> {
                    val holder = CredibilityHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_credibility_restriction
                        )
                    )
                    holder.text.setText(R.string.purchase_restricted_age)
                    holder.text.movementMethod = LinkMovementMethod.getInstance()
                    holder
                }
                VIEW_TYPE_OMNIBUS -> {
                    val holder = OmnibusHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_omnibus_information
                        )
                    )
                    holder.omnibusAgree.setOnCheckedChangeListener { _, _ ->
                        updateConfirmButtonState()
                    }

                    holder
                }
                VIEW_TYPE_EMAIL_ADDRESS -> {
                    val holder = EmailViewHolder(
                        inflate(
                            parent,
                            R.layout.vod_purchase_email_address
                        )
                    )

                    holder.emailAddress.setOnEditorActionListener { v, actionId, _ -> onEditorAction(v, actionId) }
                    holder.emailAddress.addTextChangedListener(pinChangeWatcher)
                    holder
                }
                else -> throw IndexOutOfBoundsException()
            }
        }

        /**
         * Each bind points confirm.tag at a method and registers the row's control under a
         * resource-id tag on the button, so the most recently bound row decides what Confirm
         * submits. Binding ends by recomputing the button state against the updated tags.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val method = selected ?: return
            when (holder) {
                is PinViewHolder -> {
                    // The PIN row and the card row each clear the other's tag on confirm, so the
                    // checks and confirmClicked see only the control of whichever of the two was
                    // bound last.
                    holder.pinCode.setTag(R.id.pin_code, holder.pinCode)
                    holder.pinCode.tag = method.methods[0]
                    confirm.setTag(R.id.save_card_checkbox, null)
                    confirm.setTag(R.id.pin_code, holder.pinCode)
                    confirm.tag = method.methods[0]
                }
                is CreditHolder -> {
                    confirm.setTag(R.id.pin_code, null)
                    confirm.setTag(R.id.save_card_checkbox, holder.saveCard)
                    bindCreditHolder(holder, method.methods)
                }
                is EstTermsHolder -> {
                    confirm.setTag(R.id.agree_est, holder.agreeEst)
                    confirm.tag = method.methods[0]
                    val text = holder.itemView.context.getString(R.string.est_agreement_label)
                    // fromHtml may return a value that is not Spannable; in that case ssb is null
                    // and no spans are recoloured.
                    val ssb = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) as? Spannable
                    if (ssb != null) {
                        // A new link-coloured span is set over the range of each existing colour
                        // span from the HTML; the original spans are not removed.
                        val spans = ssb.getSpans(0, ssb.length, ForegroundColorSpan::class.java)
                        spans.forEach { span ->
                            val start = ssb.getSpanStart(span)
                            val end = ssb.getSpanEnd(span)
                            ssb.setSpan(
                                ForegroundColorSpan(
                                    ResourcesCompat.getColor(
                                        holder.itemView.resources,
                                        R.color.link_color,
                                        null
                                    )
                                ),
                                start,
                                end,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    holder.agreeText.text = ssb
                }
                is SingleClickViewHolder -> {
                    // This row shows no card details: its text is cleared and the card_info view
                    // is hidden.
                    holder.info.text = null
                    holder.title.visibility = View.GONE
                    confirm.tag = method.methods[0]
                }
                is LegalHolder -> {
                    // Legal and omnibus text are rendered as Markdown. The !! rely on
                    // getItemViewType creating these rows only when the strings are non-empty.
                    val markwon = Markwon.create(holder.itemView.context)
                    markwon.setMarkdown(holder.legalText, legalInformation!!)
                    confirm.setTag(R.id.legal_agree, holder.legalAgree)
                    confirm.tag = method.methods[0]
                }
                is OmnibusHolder -> {
                    val markwon = Markwon.create(holder.itemView.context)
                    markwon.setMarkdown(holder.omnibusText, omnibusTerms!!)
                    confirm.setTag(R.id.omnibus_agree, holder.omnibusAgree)
                    confirm.tag = method.methods[0]
                }
                is EmailViewHolder -> {
                    holder.emailAddress.setTag(R.id.purchase_email_address, holder.emailAddress)
                    // Refills the field with the address passed to setMethods on every bind, so a
                    // rebind replaces whatever the user typed.
                    holder.emailAddress.setText(userEmailAddress)
                    holder.emailAddress.tag = method.methods[0]
                    confirm.setTag(R.id.purchase_email_address, holder.emailAddress)

                    confirm.tag = method.methods[0]
                }
                else -> confirm.tag = method.methods[0]
            }
            updateConfirmButtonState()
        }

        /**
         * Sets up the card row from the group's methods, where creditCard means a new card and
         * creditCardAgreement a saved one. A single method shows its own state with no switch. A
         * saved card plus a new card start on the saved card, and the switch toggles between them,
         * each time pointing confirm.tag at the matching method. Any other mix, such as two
         * new-card methods, throws.
         */
        private fun bindCreditHolder(holder: CreditHolder, methods: List<PaymentMethod>) {
            val newCard = methods.firstOrNull { method ->
                method.paymentType == PaymentMethod.PaymentType.creditCard
            }
            val oldCard = methods.firstOrNull { method ->
                method.paymentType == PaymentMethod.PaymentType.creditCardAgreement
            }
            if (methods.size == 1) {
                val method = methods[0]
                if (method.paymentType == PaymentMethod.PaymentType.creditCardAgreement) {
                    holder.showSavedCardState(method)
                } else {
                    holder.showNewCardState()
                    holder.title.setText(R.string.pay_with_card)
                }
                holder.switchMethod.visibility = View.GONE
                confirm.tag = method
            } else if (oldCard != null && newCard != null) {
                confirm.tag = oldCard
                holder.showSavedCardState(oldCard)
                holder.switchMethod.setOnClickListener {
                    // A visible save checkbox means the new-card state is showing, so this tap
                    // goes back to the saved card.
                    if (holder.saveCard.visibility == View.VISIBLE) {
                        holder.showSavedCardState(oldCard)
                        confirm.tag = oldCard
                    } else {
                        holder.showNewCardState()
                        confirm.tag = newCard
                    }
                }
            } else {
                throw IllegalArgumentException("Payment method missing: ${oldCard == null}, ${newCard == null}")
            }
        }

        /**
         * Replaces everything the list shows and resets the selection. Example: invoice, saved
         * card and new card in that order give two groups, [invoice] and [saved card, new card].
         */
        fun setMethods(
            methods: List<PaymentMethod>,
            requireEstTerms: Boolean,
            legalInformation: String?,
            omnibusTerms: String?,
            userEmailAddress: String?
        ) {
            this.requireEstTerms = requireEstTerms
            this.legalInformation = legalInformation
            this.omnibusTerms = omnibusTerms
            this.userEmailAddress = userEmailAddress
            this.methods.clear()
            var replacementHeader: PaymentMethodHolder? = null
            selected = null
            methods.forEach { method ->
                val holder = PaymentMethodHolder(method)
                val type = method.paymentType
                try {
                    // The first card method becomes the card group and decides its row type; later
                    // card methods only join its list.
                    if (replacementHeader == null &&
                        (type == PaymentMethod.PaymentType.creditCardAgreement || type == PaymentMethod.PaymentType.creditCard)
                    ) {
                        replacementHeader = holder
                        this.methods.add(holder)
                    } else if (type == PaymentMethod.PaymentType.creditCardAgreement || type == PaymentMethod.PaymentType.creditCard) {
                        replacementHeader?.methods?.add(method)
                    } else {
                        this.methods.add(holder)
                    }
                } catch (e: IllegalArgumentException) {
                }
            }

            // The selector picks the first group with a usable method, and this adapter adopts
            // that choice as its selected group before rebinding.
            selectionAdapter.setMethods(this.methods)
            selected = selectionAdapter.selectedMethod
            notifyDataSetChanged()
        }

    }

    private lateinit var subTitle: TextView
    private lateinit var title: TextView
    private lateinit var list: RecyclerView
    private lateinit var loadingIndicator: View
    private lateinit var emptyViews: Group
    private lateinit var confirm: View

    /**
     * Latest address from the model's email stream. It is set before cartChanged runs, so the
     * adapter receives it with the same emission.
     */
    private var email: String? = null
    private lateinit var methodAdapter: PaymentMethodAdapter
    private lateinit var identificationActivityResultLauncher: ActivityResultLauncher<Intent>
    private val model: PurchaseModel by activityViewModels()
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vod_purchase_confirm, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, so each return to this screen is counted again.
        PrivirelAnalytics.logScreenView("purchase-confirm-view")
    }

    override fun onStart() {
        super.onStart()
        // The loading indicator shows and the empty views hide until the first usable cart
        // arrives.
        loadingIndicator.visibility = View.VISIBLE
        emptyViews.visibility = View.GONE
        // combineLatest emits only after each of the three streams has emitted once, and again on
        // any later change. The filter drops carts that are absent or have no payment method list,
        // which leaves the loading indicator up.
        disposables.add(
            Observable.combineLatest(
                model.observeCart(),
                model.observeSelectedPurchaseOption(),
                model.observeEmailAddress(),
                { cart, option, emailAddress -> Triple(cart.orElse(null), option.orElse(null), emailAddress.orElse(null)) }
            ).filter { (cart, _, _) -> cart?.paymentMethods != null }
                .subscribe { input ->
                    selectedOptionUpdated(input.second)
                    this.email = input.third
                    cartChanged(input.first, input.second)
                }
        )
    }

    override fun onStop() {
        super.onStop()
        // clear disposes the subscription but keeps the container usable, so the next onStart can
        // subscribe again.
        disposables.clear()
    }

    /**
     * Builds the subtitle from the product type. Purchasable SVOD items show the VAT-inclusive
     * price. Other Purchasables show action title, quality and the cart total, or actionSubTitle
     * when the total is null. CrmProducts with a selected option show that option's price. When
     * terms exist they follow the price on their own line.
     */
    private fun getPurchasableText(
        selected: ServiceProduct,
        option: CrmProduct.PaymentOption?,
        total: Double?
    ): CharSequence {
        return when {
            selected is Purchasable -> {
                if (selected.type == Purchasable.Type.SVOD) {
                    val totalText = VodUtil.convertDoubleToPrice(selected.priceEurWithVat)
                    // trimIndent runs after interpolation, so the terms' own lines also count
                    // toward the indent it strips.
                    if (Utility.isEmpty(selected.terms))
                        totalText
                    else
                        StringBuilder()
                            .append(totalText)
                            .append(
                                """
                            
                            ${selected.terms}
                            """.trimIndent()
                            )
                            .toString()
                } else {
                    val prefix = "${selected.actionTitle} ${selected.quality} "
                    StringBuilder()
                        .append(prefix)
                        .append(if (total != null) VodUtil.convertDoubleToPrice(total) else selected.actionSubTitle)
                        .toString()
                }
            }
            // A CrmProduct takes this branch only when a payment option is given; otherwise the
            // generic name-and-price text below is used.
            option != null && selected is CrmProduct -> {
                val price = selected.getPrice(requireContext(), option)
                if (Utility.isEmpty(option.terms))
                    price
                else
                    StringBuilder()
                        .append(price)
                        .append(
                            """
                            
                            ${option.terms}
                            """.trimIndent()
                        )
                        .toString()
            }
            else -> "${selected.name} ${selected.getPrice(requireContext())}"
        }
    }

    /**
     * Feeds one cart and selected option into the page. When the cart offers a free method, only
     * that method is passed on, so no paid method is listed. EST terms are required only for EST
     * options whose latest terms the customer has not accepted.
     */
    private fun cartChanged(cart: Cart, selected: PurchaseOption) {
        subTitle.text = getPurchasableText(selected.serviceProduct, selected.paymentOption, cart.price)
        val requireEst = selected.isEst && !cart.isCustomerAcceptedLatestEstTerms
        val paymentMethod = cart.paymentMethods.firstOrNull { method -> method.paymentType == PaymentMethod.PaymentType.free }
        methodAdapter.setMethods(
            paymentMethod?.let { listOf(it) } ?: cart.paymentMethods,
            requireEst,
            cart.legalInformation,
            cart.omnibusTerms,
            email
        )
        // notifyDataSetChanged binds rows on the next layout pass, and those binds re-evaluate
        // Confirm, so it stays disabled until the new rows are bound.
        confirm.isEnabled = false
        loadingIndicator.visibility = View.GONE
        // A zero item count means no usable method, so the empty views replace the list.
        if (methodAdapter.itemCount == 0) {
            list.visibility = View.GONE
            emptyViews.visibility = View.VISIBLE
        } else {
            list.visibility = View.VISIBLE
            emptyViews.visibility = View.GONE
        }
    }

    private val itemDecoration = object : RecyclerView.ItemDecoration() {}

    /**
     * Looks up the views and creates the adapter with the confirm button, which the adapter then
     * drives. onStart relies on these lateinit fields being set here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = view.findViewById(R.id.part_title)
        subTitle = view.findViewById(R.id.title)
        emptyViews = view.findViewById(R.id.empty_views)
        confirm = view.findViewById(R.id.confirm_button)
        confirm.setOnClickListener(this::confirmClicked)
        view.findViewById<View>(R.id.cancel_button).setOnClickListener { cancel() }
        list = view.findViewById(R.id.options_list)
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        methodAdapter = PaymentMethodAdapter(
            confirm,
            { openEstAgreement() },
            { openIdentification() },
            model
        )
        list.adapter = methodAdapter
        list.layoutManager = LinearLayoutManager(list.context)
        list.addItemDecoration(itemDecoration)
    }

    private fun cancel() {
        requireActivity().finish()
    }

    /**
     * Reads everything back from the button's tags: the method to pay with, plus either the PIN
     * text or the save-card checkbox as the oneClick flag, depending on the method type. The
     * button is disabled first so repeated taps do not send another purchase.
     */
    private fun confirmClicked(view: View) {
        confirm.isEnabled = false
        val method = view.tag as PaymentMethod
        var pinCode: String? = null
        var oneClick = false
        var emailAddress: String? = null
        if (method.paymentMethodType == PaymentMethod.PaymentMethodType.pinCode) {
            pinCode = (view.getTag(R.id.pin_code) as EditText).text.toString()
        } else if (method.paymentMethodType == PaymentMethod.PaymentMethodType.redirect) {
            oneClick = (view.getTag(R.id.save_card_checkbox) as CheckBox).isChecked
        }

        // The email field is read whenever a non-empty address was given to the adapter, even if
        // the user has cleared it.
        if (!methodAdapter.userEmailAddress.isNullOrEmpty()) {
            emailAddress = (view.getTag(R.id.purchase_email_address) as EditText).text.toString()
        }

        doPurchase(method, pinCode, oneClick, emailAddress)
    }

    /**
     * Clears any earlier error in the model before passing the activity and the inputs to
     * model.doPurchase.
     */
    private fun doPurchase(method: PaymentMethod, pinCode: String?, oneClick: Boolean, emailAddress: String?) {
        model.clearError()
        val logged = requireActivity()
        model.doPurchase(logged, method, pinCode, oneClick, emailAddress)
    }

    /**
     * Only a successful identification rebuilds the cart. Any new cart then emitted by observeCart
     * flows back into cartChanged through the onStart subscription.
     */
    private fun onIdentificationResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK)
            model.recreateCart()
    }

    /**
     * Shows the EST terms from the application's cart manager as Markdown in a dialog; nothing
     * opens when those terms are null.
     */
    private fun openEstAgreement() {
        val text = PrivirelApplication.getInstance().cartManager.estTerms
        if (text != null) {
            val markdown = Markwon.create(requireContext()).toMarkdown(text)
            InformationDialogFragment.createDialog(
                getString(R.string.est_agreement_topic),
                markdown
            )
                .show(parentFragmentManager, null)
        }
    }

    /**
     * Starts the registration flow with the no_desc extra; its result arrives in
     * onIdentificationResult.
     */
    private fun openIdentification() {
        val intent = IntentHelper.newRegistrationIntent(requireContext(), false)
        intent.putExtra("no_desc", true)
        identificationActivityResultLauncher.launch(intent)
    }

    /**
     * The launcher is registered here because the Activity Result API requires registration before
     * the fragment is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        identificationActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { this.onIdentificationResult(it) }
        super.onCreate(savedInstanceState)
    }

    private fun selectedOptionUpdated(selected: PurchaseOption) {
        title.text = selected.name
        title.visibility = View.VISIBLE
    }

}
