/*
 * Static helpers that turn subscription and product data into display text and platform-icon
 * behaviour. The price helpers read amounts in cents and format them as units by dividing by 100
 * as floats. The platform helpers work together: setPlatformTint sets an icon's activated state,
 * and createContentDescription reads that state, together with the view id and the CrmProduct in
 * the view's tag, to build the text used both as content description and as popup text.
 */
package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.ChannelData;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.Device;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

/**
 * Static helpers for products/subscriptions: descriptive strings, platform icons and analytics.
 */
public abstract class SubscriptionsUtil {

    /**
     * Returns null for any view id outside the four platform icons, and both callers then do
     * nothing. The tag must hold a CrmProduct (or null), otherwise the cast throws. For isHbo
     * products, a fixed per-platform sentence is used whatever the activated state. For other
     * products, the platform name goes into either the watchable or the not-watchable template,
     * depending on isActivated.
     */
    private static String createContentDescription(View view) {
        int fmtResId;

        // Translate viewId to string resource
        switch (view.getId()) {
            case R.id.device_smarttv:
                fmtResId = R.string.with_smarttv;
                break;
            case R.id.device_mobile:
                fmtResId = R.string.with_mobile;
                break;
            case R.id.device_online:
                fmtResId = R.string.with_browser;
                break;
            case R.id.device_box:
                fmtResId = R.string.with_stb;
                break;
            default:
                return null;
        }
        ServiceProduct product = (CrmProduct) view.getTag();
        String platform = view.getResources().getString(fmtResId);
        String description;

        if (product != null && product.isHbo()) {
            int hboWatchableResId;

            switch (view.getId()) {
                case R.id.device_box:
                    hboWatchableResId = R.string.hbo_watchable_on_stb;
                    break;
                case R.id.device_mobile:
                    hboWatchableResId = R.string.hbo_watchable_on_mobile;
                    break;
                case R.id.device_online:
                    hboWatchableResId = R.string.hbo_watchable_on_online;
                    break;
                default: // Assuming anything else is a smarttv
                    hboWatchableResId = R.string.hbo_watchable_on_smarttv;
                    break;
            }
            description = view.getResources().getString(hboWatchableResId);
        } else {
            description = view.isActivated() ?
                view.getResources().getString(R.string.watchable_on_template, platform)
            :   view.getResources().getString(R.string.not_watchable_on_template, platform);
        }
        return description;
    }

    public static String getPriceDescriptionString(Context context, SubscribedCrmProduct value) {
        // Every description shows the base price, so a null price gives no description.
        if (value.getPrice() == null) {
            return null;
        }
        // Only the discount's end time matters for choosing a template. A discount without an end
        // time is treated as no discount here.
        Date discountEndDate = value.getDiscount() == null ? null : value.getDiscount().getEndTime();
        int numberOfStbChannels = value.getChannelData() == null ? 0 : value.getChannelData().getChargeableChannels().size();

        // The date is formatted with the app locale, for example "05.03.2024".
        DateFormat priceDescFormat = new SimpleDateFormat("dd.MM.yyyy", PrivirelApplication.getLocale());

        // Chooses among three templates, and returns null when there is neither a discount end
        // date nor any chargeable channel. For example, 3 channels at 250 cents each give a
        // stbTotal of 750, shown as 7.5, and a price of 1290 is shown as 12.9.
        if (discountEndDate != null && numberOfStbChannels > 0) { // Discount and chargeable STB channels
            long stbTotal = numberOfStbChannels *
                    value.getChannelData().getChargeableChannelPrice();

            return context.getString(
                    R.string.price_description_discount_and_channels_template,
                    ((float) value.getDiscount().getDiscountedPrice() / 100),
                    priceDescFormat.format(discountEndDate),
                    ((float) value.getPrice() / 100),
                    ((float) stbTotal) / 100
            );

        } else if (discountEndDate != null) {
            return context.getString(
                    R.string.price_description_discount_template,
                    priceDescFormat.format(discountEndDate),
                    ((float) value.getPrice() / 100)
            );

        } else if (numberOfStbChannels > 0) {
            long stbTotal = numberOfStbChannels *
                    value.getChannelData().getChargeableChannelPrice();

            return context.getString(
                    R.string.price_description_channels_template,
                    ((float) value.getPrice() / 100),
                    ((float) stbTotal) / 100
            );
        }
        return null;
    }

    /**
     * Gives the monthly amount: the discounted price replaces the base price when there is one,
     * then the chargeable channels are added. For example, base 1290, discount 990 and 2 channels
     * at 300 give 990 + 600 = 1590, shown as 15.9.
     */
    public static String getPriceString(Context context, SubscribedCrmProduct value) {
        Long price = value.getPrice();
        if (value.getDiscount() != null && value.getDiscount().getDiscountedPrice() != null) {
            price = value.getDiscount().getDiscountedPrice();
        }

        // Add STB channels
        if (value.getChannelData() != null && value.getChannelData().getChargeableChannels().size() > 0) {
            ChannelData channelData = value.getChannelData();
            // STB channel price is in cents
            long stbChannelPrice = channelData.getChargeableChannelPrice();
            long stbTotal = channelData.getChargeableChannels().size() * stbChannelPrice;
            // A null price stays null here when the discount gave no price either.
            if (price != null) {
                price += stbTotal;
            }
        }
        return price != null ? context.getString(R.string.price_template, (float) price / 100) : null;
    }

    /**
     * Returns null when the device list is empty. Otherwise it builds a plural header chosen by
     * the device count, followed by one line per device of the form "- model name", with " (MAC:
     * ...)" appended only when the MAC is known.
     */
    public static String getSubscribedToDevicesString(Context context, SubscribedCrmProduct subscription) {
        List<Device> devices = subscription.getDevices();
        String result = null;

        if (!Utility.isEmpty(devices)) {
            StringBuilder devicesTextBuilder = new StringBuilder();

            devicesTextBuilder
                .append(context.getResources().getQuantityString(R.plurals.subscribed_for_device_plural, devices.size()));
            for (Device device : devices) {
                devicesTextBuilder.append('\n')
                    .append("- ")
                    .append(device.getModel().getName());

                if (device.getMac() != null) {
                    devicesTextBuilder.append(" (MAC: ").append(device.getMac()).append(')');
                }
            }
            result = devicesTextBuilder.toString();
        }
        return result;
    }

    /**
     * Does nothing for views that createContentDescription does not recognise. The popup is 80% as
     * wide as the icon's parent, so a 500 px parent gives a 400 px popup.
     */
    public static void onPlatformClicked(View view) {
        int[] location = new int[2];
        String description = createContentDescription(view);

        if (description == null) return;

        // Creates a new popup window
        PlatformInfoPopup popup = PlatformInfoPopup.create(
                view.getContext(),
                description,
                (int) (0.8f *((View)view.getParent()).getWidth()));

        // Set the location of the arrow to point at the relevant platform icon.
        view.getLocationOnScreen(location);
        // The array is reused. arrowX1 is the horizontal centre of the icon in screen coordinates,
        // and arrowRel is the same centre in window coordinates.
        int arrowX1 = location[0] + view.getWidth() / 2;
        view.getLocationInWindow(location);
        int arrowRel = location[0] + view.getWidth() / 2;
        // location[1] is read after getLocationInWindow, so the arrow's Y is the top of the icon
        // in window coordinates.
        int arrowY = location[1];

        popup.show(view, arrowX1, arrowY, arrowRel);
    }

    public static void sendSubscriptionEndedAnalytics(SubscribedCrmProduct subscribedCrmProduct) {
        String identifier = subscribedCrmProduct.getCrmProductId() != null
                ? subscribedCrmProduct.getCrmProductId().toString()
                : null;
    }

    /**
     * The content description is left unchanged for views that are not platform icons.
     */
    public static void setPlatformContentDescription(View view) {
        String tag = createContentDescription(view);
        if (tag != null) {
            view.setContentDescription(tag);
        }
    }

    public static void setPlatformTint(Context context, ImageView platformView, boolean active) {
        // The activated flag set here is what createContentDescription later reads to choose
        // between the watchable and not-watchable text.
        platformView.setActivated(active);
        // mutate() gives this icon its own drawable state, so tinting it does not change other
        // views that share the same drawable resource.
        Drawable platformImg = platformView.getDrawable().mutate();
        int colorResId;

        if (active) {
            platformImg.setTintMode(PorterDuff.Mode.SRC_ATOP);
            colorResId = R.color.secondary_blue_600;
        } else {
            platformImg.setTintMode(PorterDuff.Mode.SRC_ATOP);
            colorResId = R.color.neutral_500;
        }
        platformImg.setTint(ContextCompat.getColor(context, colorResId));
    }
}
