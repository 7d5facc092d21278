/*
 * Shows a full-screen promo dialog and records that it has appeared. onCreateDialog stores the
 * "smartv" flag in the "promos" preferences, and shouldShow reads that same flag. Before the first
 * draw, onViewCreated resizes the content to a 9:16 area that fits the screen. It also connects
 * the touch area and the favourite button. Both click handlers read "promo_link" from RemoteConfig
 * when tapped and do nothing if it is empty. The favourite path resolves the link's view
 * definition to its first WatchableInformationBlock and marks that watchable as a favourite.
 */
package com.welvofen.privirel.ng.ui.promo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.WatchableInformationBlock;

/**
 * Full screen promotional dialog that is shown only once.
 *
 * Tapping the promo opens the configured promo link; the favourite button adds the
 * linked watchable to the user's favourites.
 */
public class PromoDialogFragment extends DialogFragment {

    /**
     * Set to true only by openLink, just before the dialog dismisses itself to launch the link.
     */
    private boolean success = false;
    /**
     * The favourite button. It is assigned in onViewCreated and hidden after its first tap when a
     * promo link exists.
     */
    private View favorite;

    /**
     * Loads the view definition for the link, flattens its blocks, and takes the first
     * WatchableInformationBlock, failing if there is none. It then fetches that block's watchable
     * and saves it as a favourite by id and source type. Success and errors are both swallowed,
     * and the button stays hidden either way.
     */
    private void addToFavourites(View button) {
        String link = RemoteConfig.getInstance().getString("promo_link");

        if (TextUtils.isEmpty(link)) {
            return;
        }

        // The button is hidden before the request starts, so extra taps cannot start more
        // requests.
        favorite.setVisibility(View.GONE);

        PrivirelApplication.getInstance()
            .getViewDefinitionManager()
            .getView(link)
            .flatMap(ViewDefinition::getBlocks)
            .flattenAsObservable(blocks -> blocks)
            .filter(block -> block instanceof WatchableInformationBlock)
            .firstOrError()
            .cast(WatchableInformationBlock.class)
            .flatMap(block -> block.getWatchable())
            .flatMapCompletable(watchable -> PrivirelApplication.getInstance().getUserPrefsApi().setFavorite(watchable.getId(), watchable.getSourceType()))
            .subscribe( () -> {}, e -> {});
    }

    public static DialogFragment newInstance() {
        return new PromoDialogFragment();
    }

    /**
     * Launches LinkDispatcherActivity with the promo link as its data Uri. The dialog is dismissed
     * before the activity starts. With no link configured, the tap has no effect and the dialog
     * stays open.
     */
    private void openLink(View button) {
       String link = RemoteConfig.getInstance().getString("promo_link");
       if (TextUtils.isEmpty(link)) {
           return;
       }
       success = true;

       Intent launch = new Intent(requireContext(), LinkDispatcherActivity.class);
       launch.setData(Uri.parse(link));
       dismiss();
       startActivity(launch);
   }

    /**
     * The flag defaults to false, so this returns true until onCreateDialog has stored it.
     */
    public static boolean shouldShow(Context context) {
        boolean didShow = context.getSharedPreferences("promos", Context.MODE_PRIVATE)
            .getBoolean("smartv", false);
        return !didShow;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style has to be set before super.onCreateDialog builds the dialog, or the frameless
        // style does not apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, com.welvofen.privirel.R.style.fragmentDialog);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.CENTER;

        // Sets the window to fill the screen both ways, centred. The content view is sized
        // separately in onViewCreated.
        dialog.getWindow().setAttributes(wlp);

        // Mark the promo as shown
        requireContext().getSharedPreferences("promos", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("smartv", true)
            .apply();

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.welvofen.privirel.R.layout.promo_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // This listener runs once, then removes itself, so changing the layout params does not
        // cause it to run again.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                ViewGroup.LayoutParams params = view.getLayoutParams();

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Fit a 9:16 area on screen, leaving a 48dp margin
                float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                float aspect = (float)screenWidth / (float)screenHeight;
                float marketingAspect = 9.0f / 16.0f;

                // On screens wider than 9:16, the height is fitted and the width derived from it.
                // Otherwise the width is fitted. Example at 3x density, where the margin is 144px:
                // 1080x1920 has an aspect of exactly 0.5625, so width = 936 and height = 936 / 9 *
                // 16 = 1664. On 1920x1080, height = 936 and width = (936 / 16) * 9, where integer
                // division gives 58 * 9 = 522.
                if (aspect > marketingAspect) {
                    float height = screenHeight - margin;

                    params.height = (int)height;
                    params.width = (int)((params.height / 16) * 9.0f);
                } else {
                    float width = screenWidth - margin;

                    params.width = (int)width;
                    params.height = (int)((params.width / 9.0f) * 16.0f);
                }

                view.setLayoutParams(params);
                // Returning true lets the pending draw go ahead using the new size.
                return true;
            }
        });

        View touchArea = view.findViewById(com.welvofen.privirel.R.id.touch_area);
        touchArea.setOnClickListener(this::openLink);

        favorite = view.findViewById(com.welvofen.privirel.R.id.add_to_favorites);

        // mutate() gives this view its own drawable state, so the white filter does not tint other
        // views that share the same background resource.
        Drawable d = favorite.getBackground().mutate();
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        favorite.setOnClickListener(this::addToFavourites);
    }
}
