/*
 * Shows a user's contract in a subscription card. The title is the product name, and a description
 * is built from the price, username, customer and contract ids and a validity line. Two fixed
 * texts carry clickable links, and the card's background draws a blue subscribed ribbon.
 */
package com.welvofen.privirel.ng.ui.subscriptions.cards;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.subscriptions.CardBackground;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;

import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.ServiceContract;

public class ContractCard extends RecyclerView.ViewHolder {
    private final SimpleDateFormat format;
    private TextView title;
    private ImageView logo;
    private TextView field1;
    private TextView field2;
    private TextView field3;

    public ContractCard(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.logo = itemView.findViewById(R.id.logo);
        this.field1 = itemView.findViewById(R.id.field_1);
        this.field2 = itemView.findViewById(R.id.field_2);
        this.field3 = itemView.findViewById(R.id.field_3);

        // The two info texts do not depend on the contract, so they are set once per holder;
        // LinkMovementMethod makes the links in them respond to taps.
        field2.setText(AppUtility.stripUnderline(new SpannableString(itemView.getResources().getText(R.string.contract_managing_info))));
        field2.setMovementMethod(LinkMovementMethod.getInstance());
        field3.setText(AppUtility.stripUnderline(new SpannableString(itemView.getResources().getText(R.string.contract_managing_extra_info))));
        field3.setMovementMethod(LinkMovementMethod.getInstance());
        // Used only for the closing date; the agreement end date further down is shown as its raw
        // string.
        this.format = new SimpleDateFormat("dd.MM.yyyy", PrivirelApplication.getLocale());
    }

    public void bind(Contract contract) {
        // The PrivirelContract is used first, with the PrivirelApplication as the fallback. If both
        // are null, the next line throws.
        ServiceContract con = contract.getPrivirelContract() != null ? contract.getPrivirelContract() : contract.getPrivirelApplication();
        this.title.setText(con.getProductName());

        Double productPrice = con.getPrice();
        String validityString = "";

        // Validity takes the first case that applies: a closing date, then the end date of a fixed
        // agreement period, then a generic open-ended text. A fixed period without an end date
        // falls through to the generic text.
        if (con.getClosingDate() != null) {
            String closingDateText = format.format(con.getClosingDate());
            validityString = itemView.getResources().getString(R.string.contract_closes_automatically_template,
                    closingDateText);
        } else if (con.getAgreementPeriod() != null && con.getAgreementPeriod().isFixed() && con.getAgreementPeriod().getEndDate() != null) {
            String endDateString = con.getAgreementPeriod().getEndDate();
            validityString = itemView.getResources().getString(R.string.contract_valid_until, endDateString);
        } else {
            validityString = itemView.getResources().getString(R.string.contract_valid_for_now);
        }

        // The template arguments are positional: price, username, customer id, contract id,
        // validity.
        field1.setText(itemView.getResources().getString(R.string.contract_description_template,
                productPrice, contract.getUsername(), con.getCustomerId(), con.getId(), validityString));

        // The item layout must use a CardBackground as its background, or this cast fails.
        CardBackground bg = ((CardBackground)itemView.getBackground());

        String text = itemView.getResources().getString(R.string.ribbon_text_subscribed);
        bg.setText(text);
        bg.setRibbonColor(ContextCompat.getColor(itemView.getContext(), R.color.subscription_ribbon_blue));
    }
}
