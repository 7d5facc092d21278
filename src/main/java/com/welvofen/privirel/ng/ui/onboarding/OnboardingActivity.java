package com.welvofen.privirel.ng.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import privirel.model.CredentialManager;
import privirel.ng.mediamorph.data.OnboardingBlock;
import privirel.ng.mediamorph.data.OnboardingCollectionBlock;

public class OnboardingActivity extends AppCompatActivity {
    /**
     * Created with the activity, so it posts to that thread's looper; it is used only to hide the
     * splash after a delay.
     */
    private final Handler handler = new Handler();
    private ViewPager2 pager;
    /**
     * Stays null until the load succeeds; the page callback indexes this same list by pager
     * position.
     */
    private List blocks;
    private FragmentStateAdapter adapter;
    private Disposable disposable;
    private View splash;

    static void finishOnboarding(Activity activity) {
        SettingsUtil.setOnboardingCompleted(activity);

        Intent intent = IntentHelper.newHomeIntent(activity);
        // CLEAR_TASK together with NEW_TASK removes onboarding from the back stack, so Back on the
        // home screen cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean shouldShow(Context context) {
        // Show onboarding if:
        //  1) this is not already a logged-in user (onboarding should do nothing for logged-in users)
        //  2) this user hasn't already run through the onboarding flow

        boolean isAnonymous = !CredentialManager.getInstance(context).hasCredentials();
        boolean onboardingAlreadyCompleted = SettingsUtil.isOnboardingCompleted(context);
        // Example: a user with stored credentials gets false even if onboarding was never
        // completed.
        return isAnonymous && !onboardingAlreadyCompleted;
    }

    public void nextPage() {
        // ViewPager2 clamps out-of-range indexes, so calling this on the last page leaves the
        // pager where it is.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);

        pager = findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so neighbouring page fragments
        // are not rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);

        splash = findViewById(R.id.splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so the callback is attached only while the
        // activity is started.
        pager.registerOnPageChangeCallback(pageListener);

        PrivirelAnalytics.INSTANCE.logScreenView("onboarding-view");

        // adapter is still null on the first start, and also when onStop disposed a load before it
        // finished, so the next onStart retries the load and posts the splash timer again.
        if (adapter == null) {
            // Applies the device language before the view definition is requested.
            PrivirelApplication.getInstance().changeLanguage(Locale.getDefault().getLanguage());

            // The first chain picks the first OnboardingCollectionBlock among the view's blocks,
            // erroring if there is none; the second keeps only its OnboardingBlock children and
            // collects them into a list. Any error ends onboarding through finishOnboarding.
            disposable = PrivirelApplication.getInstance().getViewDefinitionManager().getView("static://onboarding")
                    .flatMap(view -> view.getBlocks())
                    .flattenAsObservable(blocks -> blocks)
                    .filter(block -> block instanceof OnboardingCollectionBlock)
                    .firstOrError()
                    .cast(OnboardingCollectionBlock.class)
                    .flatMap(collection -> collection.getBlocks())
                    .flattenAsObservable(blocks -> blocks)
                    .filter(block -> block instanceof OnboardingBlock)
                    .cast(OnboardingBlock.class)
                    .toList()
                    .subscribe(blocks -> {
                        // Stored before the adapter is attached, because attaching it can select a
                        // page and the page callback reads this list.
                        this.blocks = blocks;
                        adapter = new OnboardingAdapter(OnboardingActivity.this, blocks);
                        pager.setAdapter(adapter);
                    }, error -> finishOnboarding(this));

            // Hides the splash after 3000 ms whether or not the blocks have loaded.
            handler.postDelayed(() -> splash.setVisibility(View.GONE), 3000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pager.unregisterOnPageChangeCallback(pageListener);

        // Null when onStart never started a load.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void previousPage() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    private final ViewPager2.OnPageChangeCallback pageListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // position matches an index in blocks, the same list the adapter was given.
            OnboardingBlock block = (OnboardingBlock) blocks.get(position);
            // Reports the page as "tutorial" content, identified by the block's title and id.
            PrivirelContent content = new PrivirelContent("tutorial", block.getTitle(), block.getBlockId(),
                    null, null, null, null);
            PrivirelAnalytics.INSTANCE.getUsageGuide().logUsageGuideView(
                    "onboarding-view",
                    null,
                    content);
        }
    };

    /**
     * Creates a fresh fragment for each position and passes its block, its index and the page
     * count as arguments.
     */
    private static class OnboardingAdapter extends FragmentStateAdapter {
        private final List onboardingBlocks;

        public OnboardingAdapter(FragmentActivity fa, List onboardingBlocks) {
            super(fa);
            this.onboardingBlocks = onboardingBlocks;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = new OnboardingPageFragment();
            Bundle args = new Bundle();
            // The cast needs each block to be Serializable; otherwise it throws
            // ClassCastException.
            args.putSerializable("block", (Serializable) onboardingBlocks.get(position));
            args.putInt("page_index", position);
            args.putInt("page_count", onboardingBlocks.size());
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemCount() {
            // A null list gives zero pages.
            return onboardingBlocks != null ? onboardingBlocks.size() : 0;
        }
    }
}
