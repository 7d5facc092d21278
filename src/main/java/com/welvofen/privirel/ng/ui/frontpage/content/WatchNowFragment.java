/*
 * Builds the home "watch now" screen as one two-column RecyclerView driven by a SectionAdapter.
 * The section objects are built in createSections, and loadView then adds them to the adapter in
 * the order of the front-page view definition's blocks. Each block may also supply data to its
 * section. Other sections are fed by the live EPG listener, the newest-recordings and bulletin
 * callbacks and EventBus events, which are registered in onStart/onResume and removed in
 * onStop/onPause. Scroll position is kept in layoutState and reapplied once loading completes, and
 * scrolling sends an analytics event the first time each section is fully visible.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelProgramList;
import com.welvofen.privirel.ng.model.FeedbackManager;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.NewestRecordingsManager;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.ProgramLibraryAccessManager;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SimpleRecordingsManager;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ActionHeroViewBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.HeroBlockCarousel;
import com.welvofen.privirel.ng.ui.promo.PromoDialogFragment;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.recordings.RecordingNotFoundForProgramActionEvent;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.ng.ui.recordingwizard.RecordingWizardActivity;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.BaseFragment;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.WatchableStripeBlock;

/**
 * Receives newest-recordings changes through SimpleRecordingsListener, because onStart registers
 * it with the NewestRecordingsManager. It receives bulletin updates through BulletinListener.
 */
public class WatchNowFragment extends BaseFragment implements SimpleRecordingsManager.SimpleRecordingsListener, BulletinManager.BulletinListener {
    private static final String TAG = WatchNowFragment.class.getName();

    /**
     * Assigned in onViewCreated. onStop and the anonymous listeners assume the view has been
     * created.
     */
    private RecyclerView recyclerView;

    /**
     * createAdapter returns this while it is non-null. loadView sets it to null so that a fresh
     * adapter and fresh sections are built for each successful load.
     */
    private SectionAdapter adapter;
    /**
     * The section fields below are replaced by every createSections call. titleClickListener
     * compares adapters against them by identity, so it always checks the current instances.
     */
    private LiveSectionAdapter liveNowSection;
    private RecordingSectionAdapter recordingSection;
    private ContinueWatchingSectionAdapter continueWatchingSection;
    private SectionAdapter.Section bannerSection;
    private ActionHeroViewBlock actionHeroSection;

    /**
     * Holds one recommendation section per VodListType, all four filled by createSections.
     * addSection and updateBlock look sections up here by type.
     */
    private Map<FrontpageRecommendationAdapter.VodListType, SectionAdapter.Section> vodAdapters = new HashMap<>();
    /**
     * Scroll state to reapply after blocks load. It is captured in onStop or read from the saved
     * bundle, and cleared once it has been applied after a completed load.
     */
    private Parcelable layoutState;
    private NewestRecordingsManager newestRecordingsManager;
    private NPSSectionAdapter npsSection;
    private NewsSectionAdapter newsSection;

    /**
     * Upper bound on how many watchables a recommendation stripe shows; see
     * updateMediamorphSection.
     */
    private int vodRecommendationCount;
    /**
     * When true, recording items after the section's first item take one column each instead of
     * the full width.
     */
    private boolean smallScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched in onCreate because onStart, onStop and createSections all use it, and onCreate
        // runs before each of them.
        newestRecordingsManager = PrivirelApplication.getInstance().getNewestRecordingsManager();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each registration here is paired with an unregistration in onStop. This keeps callbacks
        // limited to the started state.
        newestRecordingsManager.addListener(this);
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);
        EventBus.getDefault().register(this);
        // The cast-offset decoration is registered with the same bus as the fragment and follows
        // the same start/stop lifetime.
        EventBus.getDefault().register(castOffsetItemDecoration);
    }

    @Override
    public void onStop() {
        super.onStop();

        newestRecordingsManager.removeListener(this);
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(castOffsetItemDecoration);

        // Saved here so that a later loadView, for example after the view is recreated, can put
        // the list back at the same scroll position.
        layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = getContext();

        // Both values come from resources, so they can differ per screen configuration.
        vodRecommendationCount = context.getResources().getInteger(R.integer.nfp_vod_recommendation_count);
        smallScreen = context.getResources().getBoolean(R.bool.small_screen);

        LinearLayoutManager layoutManager;
        GridLayoutManager gridLayoutManager;

        // Uses two spans. Most items return 2 from the lookup and fill a whole row.
        layoutManager = gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the end of the adapter get span 0 rather than being looked up in
                // a section.
                if (position >= adapter.getItemCount()) {
                    return 0;
                }
                SectionAdapter.Section section = adapter.getSectionAt(position);
                int sectionPosition = adapter.getSectionPosition(position);
                // For example, on a small screen a recording section with items at section
                // positions 0..4 lays out as: item 0 full width, items 1 and 2 sharing a row, then
                // items 3 and 4.
                if (smallScreen && section instanceof RecordingSectionAdapter && sectionPosition > 0) {
                    return 1;
                }
                return 2;
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(layoutManager);
        // The first createAdapter call builds all sections and an empty SectionAdapter. Sections
        // are only added later by loadView.
        recyclerView.setAdapter(createAdapter());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first item of every TitleArrowSectionAdapter gets top, left and right
                // padding. The last item of the whole list gets bottom padding.
                int adapterPosition = parent.getChildAdapterPosition(view);
                SectionAdapter.Section section = adapter.getSectionAt(adapterPosition);
                int posWithinSection = adapter.getSectionPosition(adapterPosition);
                Resources res = parent.getContext().getResources();

                if (section instanceof TitleArrowSectionAdapter && posWithinSection == 0) {
                    outRect.top = res.getDimensionPixelSize(R.dimen.nfp_section_top_padding);
                    outRect.left = res.getDimensionPixelSize(R.dimen.nfp_section_title_left_padding);
                    outRect.right = res.getDimensionPixelSize(R.dimen.nfp_section_title_right_padding);
                }

                if (adapterPosition == adapter.getItemCount() - 1) {
                    outRect.bottom = res.getDimensionPixelOffset(R.dimen.nfp_section_bottom_padding);
                }
            }
        });

        // Added after the padding decoration, so both sets of offsets apply to each child.
        recyclerView.addItemDecoration(castOffsetItemDecoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scoped to this listener, which is created per view. A section name is therefore
            // reported at most once per view creation. Sections whose getSectionName is null share
            // the single null entry.
            private Set<String> sectionsSeen = new HashSet<>();

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

                // Only completely visible items count, so a partly scrolled-in section is not
                // reported yet.
                int firstVisibleAdapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisibleAdapterPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                if (firstVisibleAdapterPosition == RecyclerView.NO_POSITION || lastVisibleAdapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // Steps one section at a time. The jump adds the items left in the current
                // section: for example, pos 5 as item 1 of a 4-item section advances by 3 to pos
                // 8, the next section's first item.
                for (int pos = firstVisibleAdapterPosition; pos <= lastVisibleAdapterPosition;) {
                    final SectionAdapter sections = WatchNowFragment.this.adapter;
                    final SectionAdapter.Section section = sections.getSectionAt(pos);
                    final int posWithinSection = sections.getSectionPosition(pos);

                    String sectionName = getSectionName(section);
                    if (!sectionsSeen.contains(sectionName)) {
                        // Sent once per newly seen section, with the section name as the label.
                        Analytics.Event event = Analytics.event("Home_now", "view content");
                        event.label(sectionName);
                        event.send();

                        sectionsSeen.add(sectionName);
                    }

                    pos += section.getItemCount() - posWithinSection;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Visibility is reported only when scrolling settles, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateSectionVisibilities(recyclerView);
                }
            }
        });

        // Loading is asynchronous, so the adapter stays empty until the block stream arrives on
        // the main thread.
        loadView();

        // The restored layout is applied now and also kept in layoutState so it can be reapplied
        // after the blocks load. The section states below go to the sections built by
        // createAdapter above, which must run first or these fields are still null.
        if (savedInstanceState != null) {
            layoutState = savedInstanceState.getParcelable("layout_state");
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);

            bannerSection.restoreState(savedInstanceState.getBundle("banner_section_state"));
            recordingSection.restoreState(savedInstanceState.getBundle("recording_section_state"));
            continueWatchingSection.restoreState(savedInstanceState.getBundle("continue_watching_section_state"));
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Streams the front-page blocks. On success it swaps in a new adapter, adds one section per
     * block in order, pushes block data into those sections, then refreshes the list and restores
     * scroll on completion.
     */
    private void loadView() {
        ViewDefinitionManager viewDefinitionManager = PrivirelApplication.getInstance().getViewDefinitionManager();
        // Hard coded handling for one views (front page).
        Single<ViewDefinition> viewObject = viewDefinitionManager.getView(ViewDefinitionManager.VIEW_FRONT_PAGE);
        // With no front-page view definition, the empty adapter set in onViewCreated stays in
        // place.
        if (viewObject != null) {

            // The subscription is handed to BaseFragment's manageDisposables.
            manageDisposables(viewObject
                    .flatMap(ViewDefinition::getBlocks)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(blocks -> {
                        // Reset adapter.
                        adapter = null;
                        // Because adapter was just set to null, createAdapter runs createSections
                        // again. Every section is new and empty, and the adapter holds no sections
                        // until addSection runs for each block.
                        recyclerView.setAdapter(createAdapter());
                        // Applied immediately so the new adapter starts near the saved position.
                        // It is applied again after completion, once every section is present.
                        if (layoutState != null) {
                            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
                        }
                    })
                    .flattenAsObservable(blocks -> blocks)
                    .doOnNext(WatchNowFragment.this::addSection)
                    .subscribe(
                            block -> {
                                // ViewCodeBlock has no branch here because its sections are filled
                                // from other sources: EPG data, newest recordings, bulletins and
                                // the NPS section's own refresh.
                                if (block instanceof WatchableStripeBlock) {
                                    updateBlock((WatchableStripeBlock)block);
                                } else if (block instanceof HeroViewBlockCarousel) {
                                    updateBlock((HeroViewBlockCarousel)block);
                                } else if (block instanceof ActionHeroBlock) {
                                    updateBlock((ActionHeroBlock)block);
                                }
                            }, error -> {
                                // TODO: proper error handling?.
                            },
                            () -> {
                                // A single full notify once all sections are added. The restore is
                                // posted so it runs after the resulting layout pass, and
                                // layoutState is then cleared so later loads do not jump back.
                                adapter.notifyDataSetChanged();
                                recyclerView.post(() -> {
                                    if (layoutState != null) {
                                        recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
                                        layoutState = null;
                                    }
                                });
                            }));
        }
    }

    /**
     * Maps a block to the section it shows. Blocks with an unknown code, origin or UI context add
     * nothing, so the front page only shows sections its view definition lists.
     */
    private void addSection(Block block) {
        if (block instanceof ActionHeroBlock) {
            adapter.addSection(actionHeroSection);
        } else if (block instanceof HeroViewBlockCarousel) {
            adapter.addSection(bannerSection);
        } else if (block instanceof ViewCodeBlock) {
            String code = ((ViewCodeBlock) block).getCodeIdentifier();
            switch (code) {
                case "liveNow":
                    adapter.addSection(liveNowSection);
                    break;
                case "news":
                    adapter.addSection(newsSection);
                    break;
                case "nps":
                    adapter.addSection(npsSection);
                    break;
                case "newestRecordings":
                    adapter.addSection(recordingSection);
                    break;
            }
        } else if (block instanceof WatchableStripeBlock) {
            WatchableStripeBlock watchableStripeBlock = (WatchableStripeBlock) block;
            // The content origin is checked before the UI context, in the same order as
            // updateBlock. A lately-watched stripe is therefore never treated as a store stripe.
            if ("LATELYWATCHED".equals(watchableStripeBlock.getContentOrigin())) {
                // TODO: check for permissions to get the lately watched list?
                adapter.addSection(continueWatchingSection);
            } else if ("STORE".equals(watchableStripeBlock.getUiContext())) {
                // These lookups always find a section, because createSections puts all four
                // VodListTypes into vodAdapters.
                adapter.addSection(vodAdapters.get(FrontpageRecommendationAdapter.VodListType.VUOKRAAMO_RECOMMENDED));
            } else if ("AITIO".equals(watchableStripeBlock.getUiContext())) {
                adapter.addSection(vodAdapters.get(FrontpageRecommendationAdapter.VodListType.AITIO_RECOMMENDED));
            } else if ("HBO".equals(watchableStripeBlock.getUiContext())) {
                adapter.addSection(vodAdapters.get(FrontpageRecommendationAdapter.VodListType.HBO_RECOMMENDED));
            } else if ("SFKIDS".equals(watchableStripeBlock.getUiContext())) {
                adapter.addSection(vodAdapters.get(FrontpageRecommendationAdapter.VodListType.SFKIDS_RECOMMENDED));
            }
        }
    }


    /**
     * Gives the action hero section its block definition. The section is the instance addSection
     * just placed in the adapter.
     */
    private void updateBlock(ActionHeroBlock block) {
        actionHeroSection.setBlockDefinition(block);
    }

    /**
     * The cast holds because createSections always assigns a HeroBlockCarousel to bannerSection.
     */
    private void updateBlock(HeroViewBlockCarousel block) {
        ((HeroBlockCarousel)bannerSection).setBlockDefinition(block);
    }

    private void updateBlock(WatchableStripeBlock block) {
        if ("LATELYWATCHED".equals(block.getContentOrigin())) {
            // The block's content is handed to LatelyWatchedManager first, so the following query
            // for unfinished playables can draw on it.
            LatelyWatchedManager.getInstance().setLatelyWatchedContent(block.getContent());
            updateContinueWatchingSection(getContext());
        } else {
            // Look up adapter to update.
            FrontpageRecommendationAdapter nfpAdapter = null;
            // A null or unrecognised UI context leaves nfpAdapter null, and the block is skipped.
            if (block.getUiContext() != null) {
                switch (block.getUiContext()) {
                    case "STORE":
                        nfpAdapter = (FrontpageRecommendationAdapter) vodAdapters.get(FrontpageRecommendationAdapter.VodListType.VUOKRAAMO_RECOMMENDED);
                        break;
                    case "AITIO":
                        nfpAdapter = (FrontpageRecommendationAdapter) vodAdapters.get(FrontpageRecommendationAdapter.VodListType.AITIO_RECOMMENDED);
                        break;
                    case "HBO":
                        nfpAdapter = (FrontpageRecommendationAdapter) vodAdapters.get(FrontpageRecommendationAdapter.VodListType.HBO_RECOMMENDED);
                        break;
                    case "SFKIDS":
                        nfpAdapter = (FrontpageRecommendationAdapter) vodAdapters.get(FrontpageRecommendationAdapter.VodListType.SFKIDS_RECOMMENDED);
                        break;
                }
            }

            // Update adapter data.
            if (nfpAdapter != null) {
                updateMediamorphSection(block, nfpAdapter);
            }
        }
    }

    /**
     * Loads the stripe's watchables and trims them to vodRecommendationCount. For example, a limit
     * of 8 with 20 watchables keeps the first 8, and with 3 it keeps all 3. setData then runs on
     * the main thread. The parameter shadows the adapter field.
     */
    private void updateMediamorphSection(WatchableStripeBlock block, final FrontpageRecommendationAdapter adapter) {
        manageDisposables(block.getContent()
                .flatMap(Content::getWatchables)
                .map(watchables -> watchables.subList(0, Math.min(vodRecommendationCount, watchables.size())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setData, t -> {
                    // TODO: Add error handling.
                }));
    }


    @Subscribe
    public void onRecordingsRemovedActionEvent(RecordingsRemovedActionEvent event) {
        // Removing recordings can affect both the newest-recordings list and unfinished playables,
        // so both are refreshed.
        updateRecordingsSection();
        updateContinueWatchingSection(getContext());
    }

    @Subscribe
    public void onRecordingNotFoundForProgramActionEvent(RecordingNotFoundForProgramActionEvent event) {
        updateRecordingsSection();
        updateContinueWatchingSection(getContext());
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        // A bookmark change only affects resume positions, so only continue-watching is reloaded.
        updateContinueWatchingSection(getContext());
    }

    @Subscribe
    public void onSessionSuccessfulEvent(FeedbackManager.SessionSuccessfulEvent e) {
        // npsSection is null until createSections runs, so events arriving before the view exists
        // are ignored.
        if (npsSection != null) {
            npsSection.refresh();
        }
    }

    @Subscribe
    public void onRemoteConfigChangedEvent(RemoteConfig.RemoteConfigChangedEvent e) {
        if (npsSection != null) {
            npsSection.refresh();
        }
        // The promo check reads remote config, so a config change is a reason to re-evaluate it.
        showPromo();
    }

    /**
     * Shows the promo dialog once every check passes. The checks are: a signed-in account, a
     * "smartv" promo_current value, the dialog's own shouldShow rule, no recent recording wizard,
     * no devices on the account, and all three front-page tutorials already shown.
     */
    private void showPromo() {
        CredentialManager credentialManager = CredentialManager.getInstance(requireContext());
        AccountInformation account = credentialManager.getAccountV2Information();
        // Without account information the device check cannot run, so nothing is shown.
        if (account == null) {
            return;
        }
        if ("smartv".equals(RemoteConfig.getInstance().getString("promo_current")) &&
                PromoDialogFragment.shouldShow(requireContext()) &&
                !RecordingWizardActivity.wasShownRecently(requireContext()) &&
                Utility.isEmpty(account.getDevices()) &&
                TutorialManager.hasShown(requireContext(), TutorialManager.TutorialId.FrontPageAitio, TutorialManager.TutorialId.FrontPageLiveTv, TutorialManager.TutorialId.FrontPageUpcoming)) {
            // The "promo" tag lookup keeps repeated calls from onResume and the event handlers
            // from stacking several dialogs.
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.findFragmentByTag("promo") == null) {
                PromoDialogFragment.newInstance().show(fragmentManager, "promo");
            }
        }
    }

    @Subscribe
    public void onProgramLibraryAccessChangedEvent(ProgramLibraryAccessManager.ProgramLibraryAccessChangedEvent e) {
        // Library access changes can alter the outcome of the promo checks, so they are run again.
        showPromo();
    }

    /**
     * Calls onSectionVisible once for each section that has a completely visible item. It passes
     * the holder of the first completely visible position, which for every section after the first
     * is that section's first item. findViewHolderForAdapterPosition can return null if that
     * position is not laid out.
     */
    private void updateSectionVisibilities(RecyclerView recyclerView) {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        int firstVisibleAdapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleAdapterPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        if (firstVisibleAdapterPosition == RecyclerView.NO_POSITION || lastVisibleAdapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // Uses the same section-skipping step as the analytics loop in onScrolled.
        for (int pos = firstVisibleAdapterPosition; pos <= lastVisibleAdapterPosition;) {
            final SectionAdapter sections = WatchNowFragment.this.adapter;
            final SectionAdapter.Section section = sections.getSectionAt(pos);
            final int posWithinSection = sections.getSectionPosition(pos);

            section.onSectionVisible(recyclerView.findViewHolderForAdapterPosition(pos));

            pos += section.getItemCount() - posWithinSection;
        }
    }

    /** Name of the section used as the analytics label. */
    static String getSectionName(SectionAdapter.Section section) {
        if (section instanceof RecordingSectionAdapter) {
            return "Latest recordings";
        } else if (section instanceof ContinueWatchingSectionAdapter) {
            return "Continue watching";
        } else if (section instanceof HeroBlockCarousel) {
            return "VOD banner";
        } else if (section instanceof FrontpageRecommendationAdapter) {
            FrontpageRecommendationAdapter recoAdapter = (FrontpageRecommendationAdapter) section;
            if (recoAdapter.getType() == FrontpageRecommendationAdapter.VodListType.AITIO_RECOMMENDED) {
                return "Aitio";
            } else if (recoAdapter.getType() == FrontpageRecommendationAdapter.VodListType.VUOKRAAMO_RECOMMENDED) {
                return "Vuokraamo";
            } else if (recoAdapter.getType() == FrontpageRecommendationAdapter.VodListType.HBO_RECOMMENDED) {
                return "HBO";
            } else if (recoAdapter.getType() == FrontpageRecommendationAdapter.VodListType.SFKIDS_RECOMMENDED) {
                return "sfkids";
            }
        } else if (section instanceof NPSSectionAdapter) {
            return "nps";
        }

        // Sections matched by no branch get null, as do recommendation sections of any other type.
        // The shown code creates live now, news and action hero sections, which all fall here.
        return null;
    }

    /**
     * Sections are built before the SectionAdapter that will hold them. The adapter starts with no
     * sections.
     */
    private SectionAdapter createAdapter() {
        if (adapter != null) {
            return adapter;
        }
        createSections();
        adapter = new SectionAdapter();
        return adapter;
    }

    /**
     * Builds new instances of every section on each call, discarding the previous ones along with
     * any state restored into them.
     */
    private void createSections() {
        bannerSection = new HeroBlockCarousel();

        actionHeroSection = new ActionHeroViewBlock(requireContext());

        npsSection = new NPSSectionAdapter();

        continueWatchingSection = new ContinueWatchingSectionAdapter(R.drawable.continue_watching, R.color.title_text_home, R.id.frontpage_continue_watching_title);

        newsSection = new NewsSectionAdapter(R.drawable.ic_news, R.color.title_text_news, R.id.frontpage_news_title, getChildFragmentManager());
        // News titles use their own listener, which opens NewsFragment, rather than the shared
        // titleClickListener.
        newsSection.setOnTitleClickedListener((context, titleAdapter) -> NewsFragment.showNews(null, getActivity(), getChildFragmentManager()));

        // The news listener is added in onStart and removed in onStop.
        newsSection.setData(PrivirelApplication.getInstance().getBulletinManager().getAllBulletins());

        liveNowSection = new LiveSectionAdapter(getResources(), R.drawable.ic_livetv, R.color.title_text_livetv, R.id.frontpage_live_now_title);
        liveNowSection.setOnTitleClickedListener(titleClickListener);

        // The EPG listener writes into liveNowSection, so the section is assigned before this data
        // request.
        updateLiveNowSection();

        recordingSection = new RecordingSectionAdapter(R.drawable.ic_recordings, R.color.title_text_recordings, R.id.frontpage_latest_recordings_title, !smallScreen);
        recordingSection.setData(newestRecordingsManager.getRecordings());
        recordingSection.setOnTitleClickedListener(titleClickListener);

        // Cleared so the map holds only the four instances created below.
        vodAdapters.clear();
        // Only the Vuokraamo section gets a title string resource. The other three pass -1 as
        // stated.
        createMediamorphSection(FrontpageRecommendationAdapter.VodListType.AITIO_RECOMMENDED, R.drawable.aitio_logo, R.color.title_text_aitio, -1, R.id.frontpage_aitio_title);

        createMediamorphSection(FrontpageRecommendationAdapter.VodListType.VUOKRAAMO_RECOMMENDED, R.drawable.ic_rental, R.color.title_text_rentals, R.string.tab_vods, R.id.frontpage_vuokraamo_title);
        createMediamorphSection(FrontpageRecommendationAdapter.VodListType.HBO_RECOMMENDED, R.drawable.hbo, R.color.title_text_hbo, -1, R.id.frontpage_hbo_title);
        createMediamorphSection(FrontpageRecommendationAdapter.VodListType.SFKIDS_RECOMMENDED, R.drawable.sfkids, R.color.title_text_sfkids, -1, R.id.frontpage_sfkids_title);
    }

    private void createMediamorphSection(FrontpageRecommendationAdapter.VodListType type, int iconResId, int titleTextColorResId, int titleResId, int ownerViewId) {
        // The constructor takes ownerViewId before titleResId, the reverse of this method's
        // parameter order.
        TitleArrowSectionAdapter adapter = new FrontpageRecommendationAdapter(type, iconResId, titleTextColorResId, ownerViewId, titleResId);
        adapter.setOnTitleClickedListener(titleClickListener);
        vodAdapters.put(type, adapter);
    }

    /**
     * Field initializers such as this run at construction, so this listener exists before
     * createSections attaches it. It routes title taps to MainActivity with a "goto_tab" extra.
     * Recommendation types map to tabs 4, 5, 10 and 9. The recording section maps to tab 3 with
     * folder_id -2, the live section to tab 2, and any other adapter to 4.
     */
    private TitleArrowSectionAdapter.OnTitleClickListener titleClickListener = new TitleArrowSectionAdapter.OnTitleClickListener() {
        @Override
        public void onTitleClicked(Context context, TitleArrowSectionAdapter adapter) {
            Intent intent;
            if (adapter instanceof FrontpageRecommendationAdapter) {
                FrontpageRecommendationAdapter.VodListType type = ((FrontpageRecommendationAdapter) adapter).getType();
                Utility.Log.d(TAG, type + " clicked");
                intent = new Intent(context.getApplicationContext(), MainActivity.class);
                if (type == FrontpageRecommendationAdapter.VodListType.VUOKRAAMO_RECOMMENDED) {
                    intent.putExtra("goto_tab", 4);
                } else if (type == FrontpageRecommendationAdapter.VodListType.AITIO_RECOMMENDED) {
                    intent.putExtra("goto_tab", 5);
                } else if (type == FrontpageRecommendationAdapter.VodListType.HBO_RECOMMENDED) {
                    intent.putExtra("goto_tab", 10);
                } else if (type == FrontpageRecommendationAdapter.VodListType.SFKIDS_RECOMMENDED) {
                    intent.putExtra("goto_tab", 9);
                }
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and removes
                // activities above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(context.getApplicationContext(), MainActivity.class);
                int tab = 4;
                if (adapter == recordingSection) {
                    tab = 3;
                    intent.putExtra("folder_id", -2L);
                } else if (adapter == liveNowSection) {
                    tab = 2;
                }

                intent.putExtra("goto_tab", tab);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(intent);
        }
    };

    /**
     * RecyclerView.Adapter throws IllegalStateException when an observer that is already
     * registered is registered again. The catch lets repeated onResume calls pass.
     */
    private void registerLiveAdapterDataObserver() {
        try {
            if (liveNowSection != null) {
                liveNowSection.registerAdapterDataObserver(liveAdapterDataObserver);
            }
        } catch (IllegalStateException ise) {
            // Noop.
        }
    }

    /**
     * Unregistering an observer that is not registered throws IllegalStateException. The catch
     * makes onPause safe to run without a prior registration.
     */
    private void unregisterLiveAdapterDataObserver() {
        try {
            if (liveNowSection != null) {
                liveNowSection.unregisterAdapterDataObserver(liveAdapterDataObserver);
            }
        } catch (IllegalStateException ise) {
            // Noop.
        }
    }

    /**
     * Reports section visibility after the live section gets non-empty data, so it is notified
     * without waiting for the user to scroll. The check runs 500 ms after the change, and only
     * while the fragment is visible.
     */
    private RecyclerView.AdapterDataObserver liveAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (liveNowSection == null || recyclerView == null) {
                return;
            }

            List<Channel> tmpChannels = liveNowSection.getData();
            if (tmpChannels != null && !tmpChannels.isEmpty()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            updateSectionVisibilities(recyclerView);
                        }
                    }
                };
                recyclerView.postDelayed(runnable, 500);
            }
        }
    };

    /**
     * One instance serves both as the list's item decoration and as an EventBus subscriber object.
     */
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    /**
     * Keeps only channels that have a logo URL and live TV access. A null list, or a fragment that
     * is not attached, yields an empty list, since getResources needs an attached fragment.
     */
    private List<Channel> getChannels(List<Channel> allChannels) {
        List<Channel> channelsForLiveTV = new ArrayList<>();
        if (allChannels == null || !isAdded()) {
            return channelsForLiveTV;
        }

        for (Channel channel : allChannels) {
            if (AppUtility.getChannelLogoUrl(channel, getResources()) != null && channel.hasLiveTvAccess()) {
                channelsForLiveTV.add(channel);
            }
        }

        return channelsForLiveTV;
    }

    @Override
    public void onSimpleRecordingsChanged(String mainFolderId, List<Recording> recordings) {
        // The wizard starts with NEW_TASK and CLEAR_TASK, which replaces the whole task. The
        // recordings are still handed to the section afterwards.
        if (RecordingWizardActivity.shouldShow(getContext())) {
            Intent intent = new Intent(getContext(), RecordingWizardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        recordingSection.setData(recordings);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so live updates only reach a resumed fragment.
        // updateData below then requests fresh EPG data through the same listener.
        registerLiveAdapterDataObserver();
        LiveEPGDataManager.getInstance().registerListener(liveEpgDataListener);

        updateData(getContext());

        // npsSection is non-null here because onViewCreated, which builds the sections, runs
        // before onResume.
        npsSection.refresh();
        showPromo();
    }
    @Override
    public void onPause() {
        super.onPause();
        unregisterLiveAdapterDataObserver();
        LiveEPGDataManager.getInstance().unregisterListener(liveEpgDataListener);

        // The live section is stopped after its data observer and EPG listener have been detached.
        liveNowSection.stop();
    }

    /**
     * Refreshes every data-backed section that does not come from view-definition blocks.
     */
    private void updateData(Context context) {
        updateRecordingsSection();
        updateContinueWatchingSection(context);
        LiveEPGDataManager.getInstance().refreshIfNeeded();
        updateLiveNowSection();
        // The return value is discarded here. The news section is filled in createSections and in
        // bulletinsReceived.
        PrivirelApplication.getInstance().getBulletinManager().getAllBulletins();
    }

    private void updateContinueWatchingSection(Context context) {
        List<Playable.ContentType> contentTypes = getCacheContentTypes();
        // Queries the four content types from getCacheContentTypes. The result is applied on the
        // main thread.
        LatelyWatchedManager.getInstance().getUnfinishedPlayables(contentTypes, context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playables -> continueWatchingSection.setData(playables), throwable -> { /* nop: errors are ok */ });
    }

    /**
     * Builds a new list on each call, so callers may modify it.
     */
    private List<Playable.ContentType> getCacheContentTypes() {
        List<Playable.ContentType> contentTypes = new LinkedList<>();
        contentTypes.add(Playable.ContentType.RECORDING);
        contentTypes.add(Playable.ContentType.MULTIPROFILE_RECORDING);
        contentTypes.add(Playable.ContentType.WATCHABLE);
        contentTypes.add(Playable.ContentType.WATCHABLE_EVENT);
        return contentTypes;
    }

    /**
     * Shows cached recordings, then asks the manager to update. The fragment is registered as the
     * manager's listener in onStart.
     */
    private void updateRecordingsSection() {
        List<Recording> data = newestRecordingsManager.getRecordings();
        // Cached data replaces the section's data unless it is empty while the section already
        // shows items. For example, an empty cache with 5 items shown keeps the 5, while an empty
        // cache with 0 shown sets the empty list.
        if (!data.isEmpty() || recordingSection.getCount() == 0) {
            recordingSection.setData(data);
        }
        newestRecordingsManager.update();
    }

    private void updateLiveNowSection() {
        // The data is delivered through liveEpgDataListener, which filters the channels into
        // liveNowSection.
        LiveEPGDataManager.getInstance().getData(liveEpgDataListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no view exists. The keys written here are the ones onViewCreated reads
        // back.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            outState.putParcelable("layout_state", recyclerView.getLayoutManager().onSaveInstanceState());

            Bundle recordingSectionState = new Bundle();
            recordingSection.saveState(recordingSectionState);

            Bundle bannerState = new Bundle();
            bannerSection.saveState(bannerState);

            Bundle continueWatchingState = new Bundle();
            continueWatchingSection.saveState(continueWatchingState);

            outState.putBundle("recording_section_state", recordingSectionState);
            outState.putBundle("banner_section_state", bannerState);
            outState.putBundle("continue_watching_section_state", continueWatchingState);
        }
    }

    private LiveEPGDataManager.LiveEPGDataListener liveEpgDataListener = new LiveEPGDataManager.LiveEPGDataListener() {
        @Override
        public void onDataChanged(List<Channel> channels, TimeRange timeRange, List<ChannelProgramList> programLists) {
            // Channels pass through getChannels, so the live section only lists channels with a
            // logo and live access.
            liveNowSection.setData(getChannels(channels));
        }
    };

    public static WatchNowFragment newInstance() {
        // Takes no arguments, so the fragment needs no bundle setup.
        return new WatchNowFragment();
    }

    @Override
    public void bulletinsReceived(Object key, List<BulletinManager.BulletinItem> news) {
        // Only the "all" key updates the news list. Updates arriving before createSections has run
        // are ignored.
        if (newsSection != null && "all".equals(key)) {
            newsSection.setData(news);
        }
    }
}
