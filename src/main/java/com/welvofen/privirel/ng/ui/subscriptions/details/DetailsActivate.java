/*
 * Shows the activation call-to-action for a partner account in the subscription details list. bind
 * picks its texts by the runtime type of the account status and wires the button to pass that same
 * status object to the consumer given at construction. Any other status hides the title, the text
 * and the button.
 */
package com.welvofen.privirel.ng.ui.subscriptions.details;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import java.util.function.Consumer;

import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.data.partnerapi.MaxAccountStatus;

public class DetailsActivate extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView text;
    private final IconButton button;
    private final Consumer activateAction;

    public DetailsActivate(@NonNull View itemView, Consumer activateAction) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        text = itemView.findViewById(R.id.text);
        button = itemView.findViewById(R.id.button);
        this.activateAction = activateAction;
    }

    /**
     * Visibility is set on every path because holders are recycled. Without these resets, a view
     * hidden for one status would stay hidden, or shown, for the next item bound.
     */
    public void bind(AccountStatus accountStatus) {
        if (accountStatus instanceof MaxAccountStatus) {
            title.setText(R.string.max_details_activate_title);
            text.setText(R.string.max_details_activate_description);
            button.setText(R.string.create_max_account);
            button.setOnClickListener((view) -> activateAction.accept(accountStatus));

            title.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        } else if (accountStatus instanceof EvvAccountStatus) {
            button.setText(R.string.activation_link_viaplay);
            button.setOnClickListener((view) -> activateAction.accept(accountStatus));

            title.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            // Returning early skips the shared VISIBLE call below, so the button stays gone.
            return;
        }

        button.setVisibility(View.VISIBLE);
    }

}
