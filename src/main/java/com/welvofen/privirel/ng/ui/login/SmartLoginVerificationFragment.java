/*
 * Collects a six-letter smart-login code through six one-character fields and sends it to the user
 * account API for verification. A key listener on every field drives input: letters are
 * upper-cased and move focus forward, delete clears the current or previous field, enter submits,
 * and back finishes the activity. Before a code is submitted, stored credentials must exist and
 * all six characters must be filled; otherwise the empty fields are marked as activated. Only one
 * verification request is kept alive at a time through the shared disposable, which is also
 * disposed in onStop. Field texts and view hierarchy state are saved in the bundle and reapplied
 * after the views are recreated.
 */
package com.welvofen.privirel.ng.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import privirel.model.CredentialManager;
import privirel.model.Utility;

public class SmartLoginVerificationFragment extends Fragment {

    /**
     * Filled in onViewCreated in on-screen order; the key handler relies on that order to move
     * focus forward and back.
     */
    private ArrayList<TextView> inputFields;

    private ViewGroup root;
    private TextView errorView;
    private Disposable disposable;
    private InputMethodManager inputMethodManager;

    private static final String TAG = "SmartLoginVerificationFragment";

    public SmartLoginVerificationFragment() {

        this.inputFields = new ArrayList<>();
    }

    /**
     * Collects the current inputFields and creates and returns the full code.
     *
     * @return the code entered by the user, or null if the user has not entered enough characters
     */
    private String getCodeFromInput() {

        // Joins every field's text, e.g. fields A, B, C, empty, E, F give "ABCEF", five
        // characters, so null is returned.
        final String enteredCode = this.inputFields.stream()
                .map(TextView::getText)
                .filter(Objects::nonNull)
                .collect(Collectors.joining());

        return enteredCode.length() >= 6 ? enteredCode : null;
    }

    private void handleClick(View clicked) {

        // A first tap only focuses the field, and onInputFocused then shows the keyboard; a tap on
        // an already focused field asks for the keyboard again.
        if (!clicked.isFocused()) {
            clicked.requestFocus();
        } else if (this.inputMethodManager != null) {
            this.inputMethodManager.showSoftInput(clicked, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void handleErrorResponse(Throwable throwable) {

        Utility.Log.e(TAG, "Code verification failed", throwable);
        this.errorView.setVisibility(View.VISIBLE);
    }

    private boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {

        // Only key-down events are handled; key-up events and non-TextView sources return false
        // and get default handling.
        if (view instanceof TextView && event.getAction() == KeyEvent.ACTION_DOWN) {

            // getUnicodeChar gives 0 for keys without a character, such as delete or enter, which
            // is not a letter, so those keys reach the keycode checks below.
            final char c = Character.toUpperCase((char) event.getUnicodeChar());
            final int index = this.inputFields.indexOf(view);

            TextView nextView;

            if (Character.isLetter(c)) {

                ((TextView) view).setText(Character.toString(c));

                // Focus moves to the next field; on the last field the letter is set but focus
                // stays where it is.
                if (index < this.inputFields.size() - 1) {

                    nextView = this.inputFields.get(index + 1);
                } else {

                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                this.handleLogin(view);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_DEL) {

                final TextView textView = (TextView) view;
                final CharSequence text = textView.getText();

                // Delete on a filled field clears it and keeps focus; on an empty field it clears
                // the previous field and moves there, so repeated deletes walk back to the first
                // field.
                if (text != null && text.length() > 0) {

                    textView.setText(null);
                    return true;
                } else if (index > 0) {

                    nextView = this.inputFields.get(index - 1);
                    nextView.setText(null);
                } else {

                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {

                Activity activity = this.getActivity();
                if (activity != null) {
                    activity.finish();
                    return true;
                }

                return true;
            } else {

                // Every other key, digits included, is consumed without touching any field, so
                // only letters can be typed.
                return true;
            }

            nextView.requestFocus();
            return true;
        }

        return false;
    }

    private void handleLogin(View view) {

        if (this.inputMethodManager != null) {
            this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        final CredentialManager credentialManager = CredentialManager.getInstance(view.getContext());

        // Without stored credentials no code is sent; a login prompt built with the activation
        // intent is shown instead.
        if (!credentialManager.hasCredentials()) {

            final Context context = view.getContext();

            DialogUtil.displayLoginPromptDialog(context, IntentHelper.newActivationActivityIntent(context), true);
            return;
        }

        // Pulls focus off the input fields onto the root, which onViewCreated made focusable.
        this.root.requestFocus();

        final String code = this.getCodeFromInput();
        if (code == null) {

            this.highlightEmptyFields();
        } else {

            // Cancels any earlier request still running so its callbacks can't fire once the new
            // one starts.
            if (this.disposable != null && !this.disposable.isDisposed()) {

                this.disposable.dispose();
            }

            this.disposable = PrivirelApplication.getInstance().getUserAccountApi()
                    .verifySmartLoginCode(code.toUpperCase())
                    .subscribe(this::handleLoginSuccess, this::handleErrorResponse);
        }
    }

    private void handleLoginSuccess() {

        Utility.Log.d(TAG, "Smart login successful");

        final Activity parentActivity = this.getActivity();
        // Under the dedicated host activity the success screen is shown; under any other activity
        // the whole task is finished.
        if (parentActivity instanceof SmartLoginVerificationActivity) {

            ((SmartLoginVerificationActivity) parentActivity).showSuccessFragment();
        } else if (parentActivity != null) {

            parentActivity.finishAndRemoveTask();
        }
    }

    private void highlightEmptyFields() {

        // Marks each empty field as activated; onInputFocused clears the mark when the user
        // focuses that field.
        this.inputFields.stream()
                .filter(textView -> textView.getText() == null || textView.getText().length() == 0)
                .forEach((textView) -> textView.setActivated(true));
    }

    private void onInputFocused(View view, boolean hasFocus) {

        if (hasFocus) {

            view.setActivated(false);
        }

        if (hasFocus && this.inputMethodManager != null) {

            this.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.smart_login_verification_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("smart-login-verification");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        SparseArray<Parcelable> childStates = new SparseArray<>();
        // The root's hierarchy state and then each direct child's go into the same SparseArray,
        // keyed by view id.
        this.root.saveHierarchyState(childStates);

        IntStream.range(0, this.root.getChildCount())
                .mapToObj(this.root::getChildAt)
                .forEach((child) -> child.saveHierarchyState(childStates));

        // Texts are saved separately in field order; onViewStateRestored applies them back by
        // index.
        outState.putCharSequenceArrayList("input_state", this.inputFields.stream()
                .map(TextView::getText)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));

        outState.putSparseParcelableArray("layout_state", childStates);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disposing on stop keeps the success and error handlers from reaching the views or
        // activity after the fragment stops; null marks that no request is pending.
        if (this.disposable != null && !this.disposable.isDisposed()) {

            this.disposable.dispose();
            this.disposable = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        view.findViewById(R.id.confirm_button).setOnClickListener(this::handleLogin);

        this.root = view.findViewById(R.id.root);
        // The root must accept focus, in touch mode too, for handleLogin's requestFocus to take
        // focus off the fields.
        this.root.setFocusable(true);
        this.root.setFocusableInTouchMode(true);

        this.errorView = view.findViewById(R.id.error_text);

        this.inputFields.add((TextView) view.findViewById(R.id.input_1));
        this.inputFields.add((TextView) view.findViewById(R.id.input_2));
        this.inputFields.add((TextView) view.findViewById(R.id.input_3));
        this.inputFields.add((TextView) view.findViewById(R.id.input_4));
        this.inputFields.add((TextView) view.findViewById(R.id.input_5));
        this.inputFields.add((TextView) view.findViewById(R.id.input_6));

        this.inputFields.stream().forEach(inputField -> {

            inputField.setOnClickListener(this::handleClick);
            inputField.setOnFocusChangeListener(this::onInputFocused);
            inputField.setFocusable(true);
            inputField.setFocusableInTouchMode(true);
            inputField.setOnKeyListener(this::handleKeyEvent);
        });

        if (savedInstanceState == null || !savedInstanceState.containsKey("layout_state")) {

            // Only a fresh start focuses the first field; after a restore the saved focus is left
            // in place.
            this.inputFields.get(0).requestFocus();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        final SparseArray<Parcelable> savedLayoutState = savedInstanceState.getSparseParcelableArray("layout_state");

        if (savedLayoutState != null) {

            // Children are restored before the root and field texts last, so the saved texts
            // overwrite whatever the hierarchy restore put in the fields.
            IntStream.range(0, this.root.getChildCount())
                    .mapToObj(this.root::getChildAt)
                    .forEach((child) -> child.restoreHierarchyState(savedLayoutState));

            this.root.restoreHierarchyState(savedLayoutState);
        }

        final ArrayList<CharSequence> savedInputState = savedInstanceState.getCharSequenceArrayList("input_state");
        if (savedInputState != null) {

            // Reads the saved list by field position; it was written from the same six fields, so
            // the sizes match.
            IntStream.range(0, this.inputFields.size())
                    .forEach((index) -> this.inputFields.get(index).setText(savedInputState.get(index)));
        }
    }
}
