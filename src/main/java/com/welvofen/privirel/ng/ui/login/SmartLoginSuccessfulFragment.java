/*
 * Shows the login-success screen: when its animated drawable finishes, it waits two seconds and
 * then finishes the host activity and removes its task.
 */
package com.welvofen.privirel.ng.ui.login;

import android.app.Activity;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;

public class SmartLoginSuccessfulFragment extends Fragment {

    private void finish() {
        Activity activity = getActivity();
        // By the time the delayed close runs, the fragment may be detached and getActivity may
        // return null, so the close is skipped in that case.
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_login_successful_fragment, container, false);
    }

    /**
     * registerAnimationCallback on AnimatedVectorDrawable needs API 23, which is why this method
     * carries the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ImageView lottieAnimation = view.findViewById(R.id.animation);
        Drawable animation = lottieAnimation.getDrawable();
        // If the image holds some other drawable, no animation starts and nothing closes the
        // screen.
        if (animation instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) animation;
            animatedVectorDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // Close after a short delay
                    view.postDelayed(() -> SmartLoginSuccessfulFragment.this.finish(), 2000);
                }
            });
            animatedVectorDrawable.start();
        }
    }
}
