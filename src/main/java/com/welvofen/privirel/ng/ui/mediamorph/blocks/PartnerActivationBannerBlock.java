/*
 * Shows a single dismissible banner row that invites the user to activate a partner service, and
 * shows it only while the account status says activation applies. Visibility is fetched
 * asynchronously at construction and again after dismissal, and each fetch caches the sign-up URL
 * as a side effect. The OK button opens that URL in a web view, or for the wbd service a freshly
 * fetched one, after a confirmation dialog when its texts are present. Every subscription goes
 * into one CompositeDisposable, which stop clears.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.PartnerActivationUtil;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.PartnerActivationBanner;
import privirel.ng.mediamorph.data.Service;
import privirel.ng.mediamorph.data.ThemeDefinition;

public class PartnerActivationBannerBlock extends SectionAdapter.Section {

    private final Context context;
    private final PartnerActivationBanner banner;
    private final CompositeDisposable disposable;
    private final ThemeDefinition theme;
    /**
     * Drives the row count. It stays false until the first status result arrives, so a new block
     * shows nothing at first.
     */
    private boolean showing = false;
    /**
     * Sign-up URL from the latest status check, reset to null when a check fails.
     */
    private String activationUrl = null;

    public PartnerActivationBannerBlock(@NonNull Context context, @NonNull PartnerActivationBanner banner, ThemeDefinition theme) {

        this.context = context;
        this.banner = banner;
        this.theme = theme;
        this.disposable = new CompositeDisposable();

        refreshVisibility();
    }

    @Override
    public int getItemCount() {
        return showing ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.partner_activation_banner, parent, false);
        BannerHolder holder = new BannerHolder(view);
        // All content is bound here because the section has at most one row and the banner data it
        // reads is fixed at construction.
        holder.text.setText(banner.getDescription());
        holder.okButton.setText(banner.getButtonText());
        holder.cancelButton.setText(banner.getCancelButtonText());

        Link marketingImage = banner.getMarketingImageLink();
        if (marketingImage != null && marketingImage.getHref() != null) {
            holder.icon.setVisibility(View.VISIBLE);
            Glide.with(view).load(marketingImage.getHref()).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // The background colour falls back in order: the banner's own colour, then the theme's
        // NEUTRAL_200, then the bundled neutral_200 resource. If parsing throws, e.g. for a
        // missing or malformed string, the next source is tried.
        Integer color = null;
        try {
            color = Color.parseColor(banner.getBannerColor());
        } catch (Exception ignore) {}
        try {
            color = (color != null) ? color : Color.parseColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_200));
        } catch (Exception ignore) {}
        color = (color != null) ? color : view.getResources().getColor(R.color.neutral_200);
        holder.itemView.setBackgroundColor(color);

        holder.cancelButton.setOnClickListener(btn -> dismiss());
        holder.okButton.setOnClickListener(btn -> clickAction());
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // banner content is set up in onCreateViewHolder, nothing to rebind
    }

    private void clickAction() {
        // For wbd the activation URL is fetched at click time instead of using the cached one. An
        // empty result does nothing.
        if (banner.getService() == Service.wbd) {
            disposable.add(PartnerActivationUtil.getActivationUrlFor(banner.getService())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    if (Utility.isEmpty(url)) {
                        return;
                    }
                    confirmAndOpenUrl(url);
                })
            );
        } else if (!Utility.isEmpty(activationUrl)) {
            // Other services reuse the URL from the last status check. Without one the click does
            // nothing.
            confirmAndOpenUrl(activationUrl);
        }
    }

    private void confirmAndOpenUrl(String url) {
        String confirmationTitle = banner.getDialogTitle();
        String confirmationMessage = banner.getConfirmationDialogDescription();
        // If either dialog text is missing, confirmation is skipped entirely.
        if (Utility.isEmpty(confirmationTitle) || Utility.isEmpty(confirmationMessage)) {
            // display no dialog, skip straight to the chase
            doActivate(url);
        } else {
            // Line breaks become <br> because HTML parsing collapses raw newlines. CRLF is
            // replaced first so it turns into one break with no stray carriage return left over.
            confirmationMessage = confirmationMessage.replace("\r\n", "<br>");
            confirmationMessage = confirmationMessage.replace("\n", "<br>");
            Spannable styledConfirmationMessage = SpannableString.valueOf(HtmlCompat.fromHtml(confirmationMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
            styledConfirmationMessage = AppUtility.stripUnderline(styledConfirmationMessage);
            new ConfirmationDialog.Builder(context)
                .setTitle(confirmationTitle)
                .setText(styledConfirmationMessage)
                .setOkButtonText(banner.getButtonText())
                .setCancelButtonText(banner.getCancelButtonText())
                .setData(url)
                .setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onUserCanceled() {
                        // do nothing
                    }
                    @Override
                    public void onUserConfirmed(Object key) {
                        // The URL passed through setData comes back as the key, so the opened URL
                        // is the one the dialog was built for.
                        doActivate((String) key);
                    }
                })
                .build()
                .show();
        }
    }

    private void doActivate(@NonNull String url) {
        ActivityUtil.openUrlToWebView(context, url);
    }

    private void dismiss() {
        // After the dismissal is recorded the status is queried again, and the banner hides only
        // if the new result says so.
        PartnerActivationUtil.dismissFor(context, banner.getService());
        refreshVisibility();
    }

    public void refreshVisibility() {
        Disposable beadyEyeOnUser = PartnerActivationUtil.getActivationStatusFor(context, banner.getService(), false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    // onSuccess
                (AccountStatus account) -> {
                    // a subscribed but not yet activated wbd account shows the banner even without a sign-up URL
                    boolean isValid = banner.getService() == Service.wbd && account.isSubscribedButNotActivated();

                    // The banner shows when there is a non-empty sign-up URL or in the wbd
                    // subscribed-but-not-activated case. The URL is cached either way for the OK
                    // button.
                    String url = account.getSignUpUrl();
                    activationUrl = url;
                    setShowing(!Utility.isEmpty(url) || isValid);
                },
                    // error
                err -> {
                    // Any error hides the banner and clears the cached URL, so the non-wbd click
                    // path then finds nothing to open.
                    activationUrl = null;
                    setShowing(false);
                }
            );
        // Each refresh adds a new subscription to the composite, and it stays there until stop
        // clears it.
        disposable.add(beadyEyeOnUser);
    }

    public void setShowing(boolean show) {
        showing = show;
        // A full data-set change is reported because the count moves between 0 and 1.
        notifyDataSetChanged();
    }

    @Override
    public void stop() {
        super.stop();
        // clear disposes pending subscriptions but, unlike dispose, lets the composite accept new
        // ones, so refreshVisibility still works after stop.
        disposable.clear();
    }

    private static final class BannerHolder extends RecyclerView.ViewHolder {

        private final TextView text;
        private final ImageView icon;
        private final IconButton cancelButton;
        private final IconButton okButton;

        public BannerHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            cancelButton = itemView.findViewById(R.id.cancel);
            okButton = itemView.findViewById(R.id.ok);
        }
    }
}
