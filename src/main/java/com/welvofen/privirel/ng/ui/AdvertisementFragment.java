/*
 * Shows the advertisement screen, with an order button that opens the default purchase flow and a
 * login prompt. The order button is shown only while credentials are stored, and this is rechecked
 * on every resume. While the fragment is started it listens to the application's cart manager.
 * When the cart reports a present value, it resets the cart and opens the recording wizard. The
 * LifeCycleDisposable is added as an observer of this fragment's lifecycle in onCreate, so the
 * subscription made in onStart is held by that observer.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ui.LifeCycleDisposable;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import privirel.model.CredentialManager;

public class AdvertisementFragment extends Fragment {
    private final LifeCycleDisposable disposable = new LifeCycleDisposable();
    private LoginPromptHelper loginPrompt;
    private View orderButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(disposable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The title is set unless the arguments carry in_search as true; a fragment with no
        // arguments also sets the title.
        if (args == null || !args.getBoolean("in_search", false)) {
            AppUtility.setActionBarTitle(this, R.string.tab_recordings);
        }

        View view = inflater.inflate(R.layout.advertisement, container, false);
        orderButton = view.findViewById(R.id.order_button);
        orderButton.setOnClickListener(view1 -> ActivityUtil.openDefaultPurchase(view.getContext()));
        ((TextView) view.findViewById(R.id.order_button_title)).setText(DialogUtil.getRegisterButtonMessageId());
        loginPrompt = new LoginPromptHelper(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, so the prompt and the order button follow the current
        // credentials state when the user returns to the fragment.
        loginPrompt.updateVisibility(getContext());
        orderButton.setVisibility(CredentialManager.getInstance(getContext()).hasCredentials() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        disposable.add(PrivirelApplication.getInstance().getCartManager().listen().observeOn(AndroidSchedulers.mainThread()).subscribe(notification -> {
            // Only onNext notifications that carry a present value act; error and completion
            // notifications, and empty values, are ignored.
            if (notification.isOnNext() && notification.getValue().isPresent()) {
                PrivirelApplication.getInstance().getCartManager().reset();
                Intent intent = IntentHelper.newRecordingWizardIntent(getContext());
                intent.putExtra("key_return_page", 3);
                startActivity(intent);
            }
        }));
    }
}
