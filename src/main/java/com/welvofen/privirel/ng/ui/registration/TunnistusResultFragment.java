/*
 * Shows the outcome of strong identification taken from the "status" argument: a success message
 * and animation for OK, and an error message and animation for every other case, including a
 * missing status. When the drawable is an AnimatedVectorDrawable, the screen waits for the
 * animation to end, then two more seconds, and then tells RegistrationActivity it is done. Any
 * other drawable is shown without ever finishing from here.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;

import privirel.ng.mediamorph.data.StrongIdentificationResult;

public class TunnistusResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tunnistus_result, container, false);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("identification-result-view");
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments or a missing key give null, which the switch below treats as FAIL.
        StrongIdentificationResult.Status status = args != null ? (StrongIdentificationResult.Status)args.getSerializable("status") : null;

        TextView message = view.findViewById(R.id.tunnistus_result);
        ImageView animation = view.findViewById(R.id.animation);
        // The 0 is only an initial value; both switch branches assign a drawable.
        @DrawableRes int icon = 0;

        switch (status != null ? status : StrongIdentificationResult.Status.FAIL) {
            case OK:
                message.setText(R.string.identification_result_successful);
                icon = R.drawable.success_drawable_animated;
                break;
            case FAIL:
            default:
                message.setText(R.string.identification_error);
                icon = R.drawable.error_drawable_animated;
                break;
        }

        Drawable drawable = ContextCompat.getDrawable(view.getContext(), icon);
        animation.setImageDrawable(drawable);
        // Without an animated drawable no callback is registered, so finish is never called from
        // this fragment.
        if (!(drawable instanceof AnimatedVectorDrawable)) {
            return;
        }

        AnimatedVectorDrawable d = (AnimatedVectorDrawable)drawable;
        d.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                // The delay gives the finished animation two seconds on screen before the activity
                // moves on.
                view.postDelayed(() -> {
                    finish();
                }, 2000);
            }
        });
        d.start();
    }

    private void finish() {
        // The activity may be gone when the delayed call runs; a null fails the instanceof test,
        // so nothing is called then.
        FragmentActivity activity = getActivity();
        if (activity instanceof RegistrationActivity) {
            ((RegistrationActivity)activity).tunnistusResultFinished();
        }
    }
}
