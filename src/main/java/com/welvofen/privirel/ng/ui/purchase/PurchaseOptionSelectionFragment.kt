/*
 * Shows the purchase options from the activity-scoped PurchaseModel as one RecyclerView list, with
 * rows for section headers, rental and subscription buttons, coupons, a coupon entry field and an
 * upcoming release date. While started, the fragment combines the model's options, coupons and
 * upcoming dates, and hands each result with a non-empty option list to the adapter. The adapter's
 * setData flattens these into typed OptionHolder rows, and onBindViewHolder fills each view holder
 * from its row. Button taps and coupon entry go back to the model through the two callbacks given
 * when the adapter is built in onCreate.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.model.MetaFactory
import com.welvofen.privirel.ng.ui.GenericViewHolder
import com.welvofen.privirel.ng.ui.controls.IconButton
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ui.PrivirelApplication
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.text.DateFormat
import privirel.model.Utility.isEmpty
import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates

class PurchaseOptionSelectionFragment : Fragment() {
    /**
     * Gives header and new-coupon rows the large margin above and below, coupon footer rows the
     * large margin above and the small one below, and every other row only the small margin below.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            val hMargin = resources.getDimensionPixelSize(R.dimen.purchase_selection_margin_large)
            val vMargin = resources.getDimensionPixelSize(R.dimen.purchase_selection_margin_small)
            val holder = parent.getChildViewHolder(view)
            if (holder is HeaderViewHolder || holder is NewCouponViewHolder) {
                //noinspection SuspiciousNameCombination
                outRect.top = hMargin
                outRect.bottom = hMargin
            } else {
                if (holder is CouponFooterHolder) {
                    outRect.top = hMargin
                }
                outRect.bottom = vMargin
            }
        }
    }
    /**
     * Holds the onStart subscription so onStop can drop it; the same instance is reused on every
     * start.
     */
    private val disposables = CompositeDisposable()
    private var list: RecyclerView? = null
    private var loadingIndicator: View? = null
    private lateinit var adapter: PurchaseOptionsAdapter
    /**
     * Scoped to the activity, so this fragment shares its purchase state with whatever else in
     * that activity uses PurchaseModel.
     */
    private val model: PurchaseModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment rather than per view, so it survives view recreation and must be
        // detached in onDestroyView.
        adapter = PurchaseOptionsAdapter(model::purchaseOptionSelected, model::newCoupon)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.vod_purchase_item_select, container, false)
    }

    /**
     * Compares case-sensitively, so "film" and "episode" must be lowercase and "EVENT" uppercase
     * to match; null or any other value gives the generic description.
     */
    private fun getTypeString(typeString: String?): Int {
        return if ("film" == typeString) {
            R.string.vod_purchase_options_description_movie
        } else if ("episode" == typeString) {
            R.string.vod_purchase_options_description_episode
        } else if ("EVENT" == typeString) {
            R.string.vod_purchase_options_description_event
        } else {
            R.string.vod_purchase_options_description
        }
    }

    override fun onDestroyView() {
        // Detaching the adapter unregisters the old RecyclerView from it, since the adapter lives
        // longer than the view; removeAndRecycleExistingViews is false.
        list?.swapAdapter(null, false)
        list  = null
        loadingIndicator = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        PrivirelAnalytics.logScreenView("purchase-view")
    }

    override fun onStart() {
        super.onStart()
        // Shown on each start and hidden only when a non-empty option list arrives.
        loadingIndicator?.visibility = View.VISIBLE
        // combineLatest emits only after all three sources have emitted, and then again on any
        // change. Emissions with an empty or absent option list are filtered out, which leaves the
        // loading indicator showing.
        disposables.add(
            Observable.combineLatest(
                model.observePurchaseOptions(),
                model.observeAvailableCoupons(),
                model.observeUpcomingOfferReleaseDates()
            ) { a, b, c ->
                Triple(a, b, c)
            }
                .filter { (options) -> options.orElse(emptyList()).isNotEmpty() }
                .subscribe { (options, coupons, upcoming) ->
                    loadingIndicator?.visibility = View.GONE
                    // An absent upcoming value becomes null, which setData treats as no upcoming
                    // row.
                    adapter.setData(options.orElse(emptyList()), coupons.orElse(emptyList()), upcoming.orElse(null))
                }
        )
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes the subscription but keeps the composite usable, so the next onStart
        // can add to it again.
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        val partTitle = view.findViewById<TextView>(R.id.part_title)
        val title = view.findViewById<TextView>(R.id.title)
        val list = view.findViewById<RecyclerView>(R.id.options_list)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(list.context)
        // With a watchable URL the header names the product and shows a type-specific description;
        // without one it shows the service title and hides the second line.
        if (model.getWatchableUrl() != null) {
            partTitle.text = getString(
                R.string.vod_purchase_options,
                model.getAnalyticsProductProperties()?.name
            )
            title.setText(getTypeString(model.getAnalyticsProductProperties()?.type))
            title.visibility = View.VISIBLE
        } else {
            partTitle.setText(R.string.vod_purchase_options_service)
            title.visibility = View.GONE
        }
        // The decoration is added to each newly created RecyclerView, so it is not stacked on one
        // view.
        list.addItemDecoration(itemDecoration)
        this.list = list
    }

    private class PurchaseOptionsAdapter constructor(
        private val listener: Consumer<PurchaseOption>,
        private val createNewCoupon: Consumer<String>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Short date style in the application locale, used for coupon expiry dates.
         */
        private val dateFormat: DateFormat =
            DateFormat.getDateInstance(DateFormat.SHORT, PrivirelApplication.getLocale())
        private val data: MutableList<OptionHolder> = ArrayList()
        private fun getPurchasableText(context: Context, purchasable: PurchaseOption): CharSequence {
            return purchasable.getOptionText(context)
        }

        private fun inflate(parent: ViewGroup, layout: Int): View {
            return LayoutInflater.from(parent.context).inflate(layout, parent, false)
        }

        /**
         * The option is read from the view's tag at click time, so one listener serves every
         * recycled button; the model is told first, then analytics are sent.
         */
        private val clickListener = View.OnClickListener { v ->
            val purchasable = v.getTag(R.id.purchasable) as PurchaseOption
            listener.accept(purchasable)
            AnalyticsHelpers.sendSelectProductVariantAnalytics(purchasable)
        }
        /**
         * The tag is the coupon EditText, set when the new-coupon row is bound. The field is
         * cleared whatever was typed, and only text that isEmpty does not reject reaches the
         * model.
         */
        private val couponListener = View.OnClickListener { v ->
            val editText = v.tag as? EditText
            if (editText != null) {
                val coupon = editText.text.toString()
                editText.setText("")
                if (!isEmpty(coupon)) {
                    createNewCoupon.accept(coupon)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun getItemViewType(position: Int): Int {
            return data[position].type
        }

        /**
         * Button rows style themselves and return early; the coupon, header and upcoming branches
         * each pick a TextView and a string that the final line applies; the other types return
         * without touching text.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = data[position]
            val text: TextView
            var description: String?
            if (holder is SelectionViewHolder || holder is CouponFooterHolder) {
                // Both holder types extend ButtonViewHolder, and their rows always carry an
                // option, so the cast and the !! below hold.
                holder as ButtonViewHolder
                val purchasable = h.option!!
                val button = holder.button
                val context = button.context
                button.setText(getPurchasableText(context, purchasable))
                button.setTag(R.id.purchasable, h.option)
                val hasCoupon = holder is CouponFooterHolder
                if (hasCoupon) {
                    button.setTag(R.id.coupon, purchasable.coupon)
                }
                val textColor: Int
                // Subscription options and the coupon footer get the primary background with white
                // text; other options get the light background with primary text.
                if (purchasable.isSvod || hasCoupon) {
                    button.setBackgroundResource(R.drawable.button_background_primary)
                    textColor = R.color.white
                } else {
                    button.setBackgroundResource(R.drawable.button_background_light)
                    textColor = R.color.primary_text
                }
                button.setTextColor(ContextCompat.getColor(context, textColor))
                return
            } else if (holder is CouponViewHolder) {
                // Coupon rows are always created with a coupon, so validTo is formatted as "valid
                // to" text.
                description = holder.itemView.context.getString(
                    R.string.coupon_valid_to,
                    dateFormat.format(h.coupon!!.validTo)
                )
                text = holder.coupon
            } else if (holder is HeaderViewHolder) {
                // A header with an option heads a subscription service group; one without is the
                // single rental header.
                if (h.option != null) {
                    val context = holder.itemView.context
                    val pl = MetaFactory.serviceIdToProgramLibraryMetaData(h.option.entertainmentService)
                    val t = holder.title
                    // The title falls back from the option name to the program library name for
                    // its service, then to actionTitle.
                    if (!isEmpty(h.option.name)) {
                        t.text = h.option.name
                    } else if (pl != null) {
                        t.setText(pl.nameResId)
                    } else {
                        t.text = h.option.actionTitle
                    }
                    // For example, description "Watch all" with terms "Monthly" gives "Watch all
                    // Monthly"; with no description and no library entry, only the terms remain,
                    // with no leading space.
                    val sb = StringBuilder()
                    if (!isEmpty(h.option.description)) {
                        sb.append(h.option.description)
                    } else if (pl != null) {
                        sb.append(context.getString(pl.descriptionResId))
                    }
                    if (!isEmpty(h.option.terms)) {
                        if (sb.isNotEmpty()) {
                            sb.append(" ")
                        }
                        sb.append(h.option.terms)
                    }
                    description = sb.toString()
                    text = holder.description
                } else {
                    holder.title.setText(R.string.rental_options_title)
                    description = holder.description.resources.getString(R.string.rental_options_description)
                    text = holder.description
                }
            } else if (holder is UpcomingViewHolder) {
                description = h.upcomingText
                text = holder.text
            } else if (holder is NewCouponViewHolder) {
                // Links the apply button to this row's EditText so couponListener can read it.
                holder.applyButton.tag = holder.coupon
                return
            } else {
                // Reached by the coupon header row, whose layout is shown as inflated.
                return
            }
            text.text = description
        }

        /**
         * POI and any unknown view type fall through to a plain selection button.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                Type.HEADER -> HeaderViewHolder(inflate(parent, R.layout.vod_purchase_item_header))
                Type.NEW_COUPON -> NewCouponViewHolder(inflate(parent, R.layout.vod_purchase_new_coupon), couponListener)
                Type.COUPON -> CouponViewHolder(inflate(parent, R.layout.vod_purchase_coupon))
                Type.UPCOMING -> UpcomingViewHolder(inflate(parent, R.layout.vod_purchase_item_upcoming))
                Type.COUPON_HEADER -> GenericViewHolder(inflate(parent, R.layout.vod_purchase_coupon_header))
                Type.COUPON_FOOTER -> CouponFooterHolder(inflate(parent, R.layout.vod_purchase_item), clickListener)
                else -> SelectionViewHolder(inflate(parent, R.layout.vod_purchase_item), clickListener)
            }
        }

        /**
         * Rebuilds the rows from scratch on each call. For example, TVOD A (product 3, no coupon)
         * followed by SVOD B and C (both product 7) plus an upcoming date gives: header, A,
         * upcoming, new coupon, header B, B, C.
         */
        fun setData(
            options: List<PurchaseOption>,
            coupons: List<Coupon>,
            upcoming: UpcomingOfferReleaseDates?
        ) {
            data.clear()
            var firstSvod: Int? = null
            var firstVariantServiceId: Int? = null
            var hasTvod = false
            var hasTitle = false
            for (option in options) {
                val isSvod = option.isSvod
                // Only the first non-subscription option adds the generic rental header; later
                // ones reuse it.
                if (isSvod || hasTitle) {
                    // Set only for TVOD items
                } else {
                    data.add(OptionHolder(Type.HEADER))
                    hasTitle = true
                }
                // Records the row index where the first subscription option's rows begin; the
                // coupon and upcoming rows are inserted there later.
                if (isSvod && firstSvod == null) {
                    firstSvod = data.size
                }
                // A new service header is added whenever an SVOD option's product id differs from
                // the previous option's, so adjacent options from one product share a header.
                if (isSvod && firstVariantServiceId != option.serviceProduct.crmProductId) {
                    data.add(OptionHolder(Type.HEADER, option))
                }
                firstVariantServiceId = option.serviceProduct.crmProductId
                if (option.isTvod) {
                    hasTvod = true
                    if (option.coupon != null) {
                        // A TVOD option with a coupon does not become a normal row; instead a
                        // coupon header, every coupon and a footer button for that option are
                        // pushed to the top of the list.
                        data.add(0, OptionHolder(Type.COUPON_FOOTER, option))
                        // Inserting at index 0 in reverse order keeps the coupons in their
                        // original order between header and footer.
                        for (i in coupons.size - 1 downTo 0) {
                            data.add(0, OptionHolder(Type.COUPON, coupon = coupons[i]))
                        }
                        data.add(0, OptionHolder(Type.COUPON_HEADER))
                        continue
                    }
                }
                data.add(OptionHolder(Type.POI, option))
            }
            // Without any subscription option, the extra rows go at the end.
            val firstOption = firstSvod ?: data.size
            if (hasTvod) {
                data.add(firstOption, OptionHolder(Type.NEW_COUPON))
            }
            if (upcoming?.tvodReleaseDate != null) {
                // Inserted at the same index after the new-coupon row, so the upcoming date
                // appears above it.
                data.add(firstOption, OptionHolder(Type.UPCOMING, upcomingText = upcoming.tvodReleaseDate))
            }
            // Rebinds the whole list, since rows may have moved anywhere.
            notifyDataSetChanged()
        }

        /**
         * Each row sets only the field its type reads: option for button and service header rows,
         * coupon for coupon rows, upcomingText for the upcoming row.
         */
        private data class OptionHolder constructor(
            val type: Int, val option: PurchaseOption? = null,
            val upcomingText: String? = null, val coupon: Coupon? = null
        )

        /**
         * These values are the RecyclerView view types returned by getItemViewType.
         */
        private object Type {
            const val HEADER = 0
            const val POI = 1
            const val NEW_COUPON = 2
            const val COUPON = 3
            const val UPCOMING = 4
            const val COUPON_HEADER = 5
            const val COUPON_FOOTER = 6
        }
    }

    private class UpcomingViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes a missing text view fail at holder creation rather than at bind.
         */
        val text = itemView.findViewById<TextView>(R.id.text)!!
    }

    /**
     * The click listener is set once at creation; which option a click means comes from the
     * button's tag at bind time.
     */
    private abstract class ButtonViewHolder constructor(
        itemView: View,
        listener: View.OnClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        val button: IconButton = itemView.findViewById(R.id.button)

        init {
            button.setOnClickListener(listener)
        }
    }

    private class CouponFooterHolder constructor(
        itemView: View,
        listener: View.OnClickListener
    ) :
        ButtonViewHolder(itemView, listener)

    private class CouponViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The coupon layout's root view must itself be a TextView, or this cast throws.
         */
        val coupon = itemView as TextView
    }

    private class HeaderViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)!!
        val description = itemView.findViewById<TextView>(R.id.description)!!
    }

    private class NewCouponViewHolder constructor(
        itemView: View,
        listener: View.OnClickListener
    ) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The apply listener is set once here; onBindViewHolder supplies the EditText through the
         * button's tag.
         */
        val coupon: EditText
        val applyButton: IconButton

        init {
            coupon = itemView.findViewById(R.id.coupon)
            applyButton = itemView.findViewById(R.id.apply)
            applyButton.setOnClickListener(listener)
        }
    }

    private class SelectionViewHolder constructor(
        itemView: View,
        listener: View.OnClickListener
    ) :
        ButtonViewHolder(itemView, listener)

    companion object {
        private val TAG = PurchaseOptionSelectionFragment::class.java.simpleName

        /**
         * Takes no arguments, since the fragment reads all its state from the shared
         * PurchaseModel.
         */
        fun newInstance(): Fragment {
            return PurchaseOptionSelectionFragment()
        }
    }
}
