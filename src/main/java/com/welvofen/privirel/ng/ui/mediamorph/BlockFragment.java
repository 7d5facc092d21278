/*
 * Loads a view definition from a URL and shows its blocks as sections across four RecyclerViews.
 * Blocks before the first menu block go to a top list, the first menu block goes to a sticky list
 * with its links in a separate menu-links list, and every later block goes to a main grid list
 * whose span count is the largest any of its sections asks for. onViewCreated wires the views and
 * adapters, onStart fetches the definition and builds sections asynchronously, and onStop
 * snapshots scroll and hierarchy state into savedState, which readyForLayout replays once the
 * sections are in place. Scroll listeners on the main list report section impressions and newly
 * visible stripe and grid items to analytics. A selected link either replaces this fragment with a
 * new one for another view URL, is handed to a listener when a fragment tagged "recordings"
 * exists, or is opened through WatchableUtil.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.LoginPromptHelper;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.ng.ui.frontpage.content.AudioSectionAdapter;
import com.welvofen.privirel.ng.ui.frontpage.content.BulletinSectionAdapter;
import com.welvofen.privirel.ng.ui.frontpage.content.LiveSectionAdapter;
import com.welvofen.privirel.ng.ui.frontpage.content.NPSSectionAdapter;
import com.welvofen.privirel.ng.ui.frontpage.content.PopularRecordingsSectionAdapter;
import com.welvofen.privirel.ng.ui.frontpage.content.RecordingSectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ActionHeroViewBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.EventVerticalListBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.GridBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.HeroBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.HeroBlockCarousel;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.MarketingBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.MenuBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.MenuBlockLinks;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.PartnerActivationBannerBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.SeriesPromotionViewBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.StripeBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableDetailsBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableEventDetailsViewBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableEventTeamViewBlock;
import com.welvofen.privirel.ui.BaseFragment;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.MarketingViewBlock;
import privirel.ng.mediamorph.data.PartnerActivationBanner;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.SortOption;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableInformationBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.mediamorph.data.WatchableTeamInformationBlock;

/**
 * Displays a list of content blocks, each as a section in a RecyclerView.
 */
public class BlockFragment extends BaseFragment implements GroupLinkListener, WatchableDetailsBlock.SectionReadyForLayoutInterface,
        WatchableDetailsBlock.UpdateFragmentBackgroundInterface, GridBlock.SortListener {

    private static final String TAG = "BlockFragment";
    /**
     * Shows the sections whose blocks come before the first ViewMenuBlock, in a vertical
     * LinearLayoutManager; stays empty when there is no menu block.
     */
    private RecyclerView recyclerViewTop;
    /**
     * Shows only the section built from the first ViewMenuBlock, so that menu sits apart from the
     * main list.
     */
    private RecyclerView recyclerViewSticky;
    /**
     * Shows the MenuBlockLinks of the first menu block; linkSelected toggles its visibility
     * depending on whether its adapter has any items.
     */
    private RecyclerView recyclerViewMenuLinks;
    /**
     * Main grid list; it holds every section after the menu block, or all sections when the view
     * has no menu block, and carries all scroll listeners and the grid decoration.
     */
    private RecyclerView recyclerView;
    /**
     * Image behind the content, driven by the updateBackground callbacks; it is null until
     * onViewCreated runs, and those callbacks return early in that case.
     */
    private ImageView customBackground;
    /**
     * Adapters are replaced as a set by setupAdapters, which stops the previous four before
     * creating new ones.
     */
    private SectionAdapter topAdapter;
    private SectionAdapter stickyAdapter;
    private SectionAdapter adapter;
    private SectionAdapter menuLinksAdapter;
    /**
     * Created once in onViewCreated; createBlocks later sets its span count to the final
     * totalSpanCount.
     */
    private GridLayoutManager layoutManager;
    /**
     * The one grid decoration currently attached, if any; onStop removes it and onStart adds it
     * back when the blocks are kept.
     */
    private GridDecoration gridDecoration;
    /**
     * Largest getMaxSpanCount among main-list sections; the span size lookup divides it by each
     * section's preferred count, so it must be at least 1.
     */
    private int totalSpanCount = 1;
    /**
     * Layout-state bundle carried from onStop or the saved instance state into the next
     * createView; onStart clears it after one use so old scroll positions are not applied twice.
     */
    private Bundle savedState;
    /**
     * Registered anew in every onCreateView and unregistered in onDestroyView, so it belongs to
     * the current view only.
     */
    private ActivityResultLauncher requestPermissionLauncher;
    /**
     * Registered once in onCreate; results are routed to showRestoreRecordingSnackBar.
     */
    private ActivityResultLauncher detailsActivityLauncher;

    /**
     * Read from the "retainInCache" argument; when true, createView asks the manager for the
     * NEVER_EXPIRE cache mode instead of NORMAL.
     */
    private boolean retainInCache;
    /**
     * URL of the view definition, taken from the "view" argument and replaced by
     * "state_viewdef_url" when a saved layout bundle carries one.
     */
    private String viewUrl;
    private ViewDefinition viewDefinition;
    /**
     * Theme colours, taken from the "themeDefinition" argument, from the loaded view definition,
     * or from a saved layout bundle, and passed on to new fragments and link handlers.
     */
    private ThemeDefinition themeDefinition;
    /**
     * Style resource id used to inflate the layout and handed to every section and to fragments
     * opened from links.
     */
    private int theme;
    /**
     * Analytics container from the "container_key" argument; it may be null, in which case grid
     * blocks build their own.
     */
    private Container container;
    /**
     * False from onCreateView until createBlocks finishes; it gates the refresh in onResume, the
     * stripe update after a restore, and whether onStart rebuilds the view.
     */
    private boolean blocksCreated;
    /**
     * Screen width in pixels, read in onCreateView and passed to each section's span-count
     * methods.
     */
    private int screenWidth;

    private LoginPromptHelper loginPrompt;
    private boolean showLoginPrompt = false;
    private NavigateToViewAllFromRecordings navigateToViewAllFromRecordings;

    /**
     * Pending layout states filled by readLayoutStates and consumed, then cleared, by
     * readyForLayout.
     */
    private Parcelable rvState;
    private Parcelable topState;
    private Parcelable stickyState;
    private Parcelable menuState;
    private SparseArray clState;

    private CoordinatorLayout coordLayout;
    private View appBar;

    /**
     * Added to the main list once in onViewCreated and registered with the default EventBus only
     * between onStart and onStop.
     */
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    /**
     * Lets a host take over view-all navigation, which linkSelected uses only while a fragment
     * tagged "recordings" exists.
     */
    public interface NavigateToViewAllFromRecordings {
        void onNavigateToViewAllFromRecordings(
                GroupLink link,
                Container container,
                int theme,
                ThemeDefinition themeDefinition);
    }

    /**
     * A first pass finds menuPos, the index of the first ViewMenuBlock, or -1 when there is none;
     * a second pass builds one section per recognised block and routes it by index relative to
     * menuPos. For example, blocks [hero, stripe, menu, grid] give menuPos 2, so hero and stripe
     * go to the top list, the menu to the sticky list and the grid to the main list. Span count,
     * adapter refresh and layout-state restore happen only after the whole list has been
     * processed.
     */
    private void createBlocks(List<Block> blocks, ThemeDefinition theme, Bundle savedState) {
        // Reset because createBlocks runs again whenever onStart rebuilds the view, and a stale
        // maximum would widen the new grid.
        totalSpanCount = 1;
        // Becomes false when a grid or details block is built; in that case readyForLayout is not
        // called here, and the pending layout states wait for a later readyForLayout call.
        boolean layoutReady = true;
        int menuPos = -1;
        for (int i = 0; i < blocks.size(); ++i) {
            if (blocks.get(i) instanceof ViewMenuBlock) {
                menuPos = i;
                break;
            }
        }
        // Ensures that within one build the stripe listener is added only once, however many
        // stripe blocks the view contains.
        boolean stripeScrollListenerAdded  = false;
        for (int i = 0; i < blocks.size(); ++i) {
            Block block = blocks.get(i);
            SectionAdapter.Section section = null;
            if (block instanceof WatchableStripeBlock) {
                if (!stripeScrollListenerAdded) {
                    recyclerView.addOnScrollListener(stripeScrollListener);
                    stripeScrollListenerAdded = true;
                }
                section = new StripeBlock((WatchableStripeBlock) block, this, savedState,
                        theme, getContext(), detailsActivityLauncher, viewDefinition.getId());
            } else if (block instanceof ViewMenuBlock) {
                MenuBlockLinks mbl = null;
                // Only the first menu block gets a links section; any later ViewMenuBlock gets a
                // MenuBlock with null links and lands in the main list.
                if (i == menuPos) {
                    mbl = new MenuBlockLinks(this, (ViewMenuBlock) block);
                    menuLinksAdapter.addSection(mbl);
                }
                section = new MenuBlock(recyclerView.getContext(), (ViewMenuBlock) block, this, mbl,
                        viewDefinition.getSelf(), theme);
            } else if (block instanceof WatchableGridBlock) {
                // add scroll listener for tracking visible grid items
                recyclerView.addOnScrollListener(gridBlockScrollListener);
                // Falls back to a container made from the view id and this grid block when no
                // container argument was supplied.
                Container mContainer = container;
                if (mContainer == null && viewDefinition != null) {
                    mContainer = new Container(viewDefinition.getId(), (WatchableGridBlock) block);
                }
                section = new GridBlock(getActivity(), (WatchableGridBlock) block, mContainer, this, theme, this, detailsActivityLauncher);
                // The decoration uses the larger of the running maximum and this grid's own
                // maximum; totalSpanCount itself is raised further down only when the grid lands
                // in the main list.
                setGridDecoration(Math.max(totalSpanCount, section.getMaxSpanCount(screenWidth)));
                layoutReady = false;
            } else if (block instanceof HeroViewBlock) {
                section = new HeroBlock((HeroViewBlock) block);
            } else if (block instanceof MarketingViewBlock) {
                section = new MarketingBlock((MarketingViewBlock) block, savedState, theme);
            } else if (block instanceof WatchableInformationBlock) {
                // Season and episode to preselect come from the arguments; both stay null when
                // there are no arguments or the keys are absent.
                Watchable.WatchableContentEqualityComparator selectSeason = null,
                        selectEpisode = null;
                Bundle args = getArguments();
                if (args != null) {
                    selectSeason = (Watchable.WatchableContentEqualityComparator)
                            args.getSerializable("selectSeason");
                    selectEpisode = (Watchable.WatchableContentEqualityComparator)
                            args.getSerializable("selectEpisode");
                }
                section = new WatchableDetailsBlock((WatchableInformationBlock) block, container,
                        getActivity(), savedState, this, this, theme, selectSeason, selectEpisode);
                layoutReady = false;
            } else if (block instanceof HeroViewBlockCarousel) {
                section = new HeroBlockCarousel((HeroViewBlockCarousel) block, savedState,
                        theme, viewDefinition.getId());
            } else if (block instanceof SeriesPromotionBlock) {
                section = new SeriesPromotionViewBlock((SeriesPromotionBlock) block, container,
                        requireActivity(), theme);
            } else if (block instanceof WatchableEventVerticalListBlock) {
                section = new EventVerticalListBlock((WatchableEventVerticalListBlock) block,
                        theme, getContext());
            } else if (block instanceof WatchableEventInformationBlock) {
                section = new WatchableEventDetailsViewBlock((WatchableEventInformationBlock) block,
                        container, theme, requireActivity(), requestPermissionLauncher);
            } else if (block instanceof WatchableTeamInformationBlock) {
                section = new WatchableEventTeamViewBlock((WatchableTeamInformationBlock) block,
                        theme, requireActivity());
            } else if (block instanceof ActionHeroBlock) {
                section = new ActionHeroViewBlock((ActionHeroBlock) block, requireContext(), theme,
                        viewDefinition.getId());
            } else if (block instanceof BulletinCollectionBlock) {
                // Bulletin sections are started and loaded right away, before being added to any
                // adapter.
                BulletinSectionAdapter bulletinSectionAdapter = new BulletinSectionAdapter(
                        (BulletinCollectionBlock) block, getContext(), getChildFragmentManager(),
                        ((BulletinCollectionBlock) block).getTitle(), block.getId(), theme, savedState);
                bulletinSectionAdapter.start();
                bulletinSectionAdapter.updateData();
                section = bulletinSectionAdapter;
            } else if (block instanceof PartnerActivationBanner) {
                section = new PartnerActivationBannerBlock(getContext(),
                        (PartnerActivationBanner) block, theme);
            } else if (block instanceof ViewCodeBlock) {
                // The code identifier selects a built-in adapter; an unrecognised identifier
                // leaves section null, so the block is skipped without a log entry.
                ViewCodeBlock viewBlock = (ViewCodeBlock) block;
                switch (viewBlock.getCodeIdentifier()) {
                    case "news":
                        BulletinSectionAdapter bulletinAdapter = new BulletinSectionAdapter(
                                null, getContext(), getChildFragmentManager(), viewBlock.getName(),
                                viewBlock.getId(), theme, savedState);
                        bulletinAdapter.start();
                        bulletinAdapter.updateData();
                        section = bulletinAdapter;
                        break;
                    case "liveNow":
                        LiveSectionAdapter liveAdapter = new LiveSectionAdapter(getContext(),
                                viewBlock.getName(), viewBlock.getId(), theme, savedState);
                        liveAdapter.start();
                        liveAdapter.updateData();
                        section = liveAdapter;
                        break;
                    case "popularRecordings":
                        PopularRecordingsSectionAdapter popularAdapter =
                                new PopularRecordingsSectionAdapter(getContext(), viewBlock.getName(),
                                        viewBlock.getId(), theme, savedState,
                                        getChildFragmentManager());
                        popularAdapter.start();
                        popularAdapter.updateData();
                        section = popularAdapter;
                        break;
                    case "stripe-audiobooks-general":
                    case "stripe-audiobooks-kids":
                        Utility.Log.d(TAG, "creating AudioAdapter " +
                                viewBlock.getType() + " " + viewBlock.getWatchables());
                        AudioSectionAdapter audioSectionAdapter = new AudioSectionAdapter(getContext(),
                                viewBlock, viewBlock.getName(), viewBlock.getId(), viewBlock.getWatchables(),
                                theme, savedState);
                        // Unlike the other code adapters, the audio adapter is only loaded here
                        // and not started.
                        audioSectionAdapter.updateData();
                        section = audioSectionAdapter;
                        break;
                    case "newestRecordings":
                        RecordingSectionAdapter recordingSectionAdapter = new RecordingSectionAdapter(getContext(),
                                viewBlock.getName(), viewBlock.getId(), theme, savedState);
                        recordingSectionAdapter.start();
                        recordingSectionAdapter.updateData();
                        // The newest recordings already held by the application's manager are set
                        // directly after updateData is called.
                        recordingSectionAdapter.setData(PrivirelApplication.getInstance().getNewestRecordingsManager().getRecordings());
                        section = recordingSectionAdapter;
                        break;
                    case "nps":
                        // Not started or loaded here; onResume calls refresh on it later.
                        NPSSectionAdapter npsAdapter = new NPSSectionAdapter();
                        section = npsAdapter;
                        break;
                    default:
                        break;
                }
            } else {
                // Unknown block types are only logged; section stays null and nothing is added.
                Utility.Log.d(TAG, "unknown block " + block.getType() + " " + block);
            }

            // With menuPos -1, no index is below or equal to it, so every section goes to the main
            // adapter and the top and sticky lists stay empty.
            if (section != null) {
                SectionAdapter adapter;
                if (i < menuPos) {
                    adapter = topAdapter;
                } else if (i == menuPos) {
                    adapter = stickyAdapter;
                } else {
                    // Only main-list sections raise the span count; for example, sections with
                    // maxima 1, 2 and 4 give 4, while a wide section in the top list has no effect
                    // on the grid.
                    totalSpanCount = Math.max(totalSpanCount, section.getMaxSpanCount(screenWidth));
                    adapter = BlockFragment.this.adapter;
                }
                adapter.addSection(section);
            }
        }

        // Set before notifying, so the span size lookup divides by the final maximum when the grid
        // lays out the new items.
        layoutManager.setSpanCount(totalSpanCount);
        topAdapter.notifyDataSetChanged();
        stickyAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        // When no section defers layout, saved scroll and hierarchy states are applied immediately
        // after the adapters are filled.
        if (layoutReady) {
            readyForLayout();
        }

        blocksCreated = true;
    }

    /**
     * The manager returns a Single for the URL, with retainInCache choosing the NEVER_EXPIRE or
     * NORMAL cache mode. A null Single ends the call silently. Errors are swallowed by the empty
     * handler, which leaves all lists empty, and the result is observed on the main thread because
     * createView touches views.
     */
    private void createView(String vurl, Bundle savedState) {
        Single<ViewDefinition> vds = PrivirelApplication.getInstance().getViewDefinitionManager()
                .getView(vurl, retainInCache ?
                        ViewDefinitionManager.CacheMode.NEVER_EXPIRE :
                        ViewDefinitionManager.CacheMode.NORMAL);
        if (vds == null) {
            return;
        }
        manageDisposables(vds
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vd -> createView(vd, savedState), throwable -> {}));
    }

    /**
     * Applies the theme's neutral colour to the coordinator layout and app bar, or the general
     * background resource to the coordinator only. It then sets the title, logs a screen view,
     * stores the pending layout states and subscribes to the blocks, which arrive asynchronously.
     */
    private void createView(final ViewDefinition viewDefinition, Bundle savedState) {
        if (viewDefinition == null) {
            Utility.Log.e(TAG, "createView: null viewDefinition");
            return;
        }
        this.viewDefinition = viewDefinition;
        themeDefinition = viewDefinition.getTheme();
        if (viewDefinition.getTheme() != null) {
            if (!TextUtils.isEmpty(viewDefinition.getTheme().getColor(ThemeDefinition.Color.NEUTRAL))) {
                coordLayout.setBackgroundColor(Color.parseColor(viewDefinition.getTheme()
                        .getColor(ThemeDefinition.Color.NEUTRAL)));
                appBar.setBackgroundColor(Color.parseColor(viewDefinition.getTheme()
                        .getColor(ThemeDefinition.Color.NEUTRAL)));
            }
            else {
                coordLayout.setBackgroundResource(R.color.general_background);
            }
        }
        else {
            coordLayout.setBackgroundResource(R.color.general_background);
        }
        setTitle();

        if (viewDefinition.getId() != null) {
            PrivirelAnalytics.INSTANCE.logScreenView(viewDefinition.getId());
        }
        // Must run before the blocks subscription so that readyForLayout, called from createBlocks
        // or by a section, finds the pending states.
        readLayoutStates(savedState);

        if (viewDefinition.getBlocks() != null) {
            // Block loading errors are dropped by the empty handler; the theme handed to the
            // sections is the definition's theme, not the argument theme.
            manageDisposables(viewDefinition.getBlocks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> createBlocks(b, viewDefinition.getTheme(), savedState), throwable -> {}));
        }
    }

    /**
     * The checks run in order, so a section matching an earlier type gets that name even if it
     * also matches a later one. A null result means the section is not reported by the impression
     * listener.
     */
    @Nullable
    private String getSectionName(SectionAdapter.Section section) {
        if (section instanceof NPSSectionAdapter) {
            return "nps";
        }
        if (section instanceof LiveSectionAdapter) {
            return "Live now";
        }
        if (section instanceof BulletinSectionAdapter) {
            return "News";
        }
        if (section instanceof PopularRecordingsSectionAdapter) {
            return "Popular recordings";
        }
        if (section instanceof RecordingSectionAdapter) {
            return "Latest recordings";
        }
        if (section instanceof HeroBlockCarousel || section instanceof ActionHeroViewBlock) {
            return "VOD banner";
        }
        if (section instanceof ViewDefinitionBlock) {
            return ((ViewDefinitionBlock)section).getTitle();
        }
        if (section instanceof WatchableDetailsBlock) {
            return "Details view";
        }
        if (section instanceof AudioSectionAdapter) {
            // Only the kids stripe code id maps to the kids name; any other audio section is
            // reported as plain audiobooks.
            return ((AudioSectionAdapter) section).getCodeId().equals("stripe-audiobooks-kids") ?
                    "AudioBooks kids" : "AudioBooks";
        }
        return null;
    }

    /**
     * Reports each named section once, because sectionsSeen lives as long as this listener and is
     * keyed by name. Two sections that share a name, such as two view blocks with the same title,
     * are therefore reported only for whichever becomes visible first.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private Set<String> sectionsSeen = new HashSet<>();

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Section visibility is recomputed only when scrolling settles, not on every scroll
            // step.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                updateSectionVisibilities(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The main list always uses a GridLayoutManager, so the cast holds; a null manager
            // means the list is not attached yet.
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            if (lm == null) return;

            // Only fully visible items count; when none is fully visible, either end is
            // NO_POSITION and nothing is reported.
            int from = lm.findFirstCompletelyVisibleItemPosition();
            int to = lm.findLastCompletelyVisibleItemPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return;

            SectionAdapter adapter = BlockFragment.this.adapter;
            // The loop moves one section at a time, using getSectionPosition(i) as i's offset
            // inside its section. For example, if position 3 is item 1 of a 5-item section, i
            // jumps by 5 - 1 = 4 to position 7, the next section's first item.
            for (int i = from; i <= to;) {

                SectionAdapter.Section s = adapter.getSectionAt(i);
                int sindex = adapter.getSectionPosition(i);

                String sectionName = getSectionName(s);
                if (sectionName != null && !sectionsSeen.contains(sectionName)) {
                    // View blocks and audio sections log a browsing view with a container built
                    // from their block and the adapter position i, while a details block is
                    // instead told the position at which it was shown.
                    if (s instanceof ViewDefinitionBlock || s instanceof AudioSectionAdapter) {
                        Block block = (s instanceof ViewDefinitionBlock) ? ((ViewDefinitionBlock) s).getBlock() :
                                ((AudioSectionAdapter) s).getBlock();
                        PrivirelAnalytics.INSTANCE.getBrowsing().logContentBrowsingView(
                                viewDefinition.getId(),
                                AnalyticsHelpers.createPrivirelContainer(new Container(block)),
                                i);
                    } else if (s instanceof WatchableDetailsBlock) {
                        ((WatchableDetailsBlock) s).sectionShownToUser(i);
                    }
                    // The name is recorded even for sections that match neither branch, so they
                    // are not checked again on later scrolls.
                    sectionsSeen.add(sectionName);
                }
                i += s.getItemCount() - sindex;
            }
        }
    };



    /**
     * Tracks the visible item range across idle states and passes on only the positions that
     * became visible since the previous range, so that stripe sections in that range can record
     * that they were shown.
     */
    private final RecyclerView.OnScrollListener stripeScrollListener = new RecyclerView.OnScrollListener() {

        // -1 means no range has been reported yet, which lets the initial-load check in onScrolled
        // pass.
        int prevFirstItemIndex = -1;
        int prevLastItemIndex = -1;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getFirstItemIndex(recyclerView);

            // Didn't actually scroll but the recyclerView has been loaded:
            // Send item list analytics from first visible item position
            if (dx == 0 && dy == 0 && firstItemIndex == 0 && prevFirstItemIndex <= 0) {
                // Reached on a layout pass without movement at the top of the list before any
                // later range was stored, so the first screen of items is reported once.
                int lastItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                        .getLastItemIndex(recyclerView, firstItemIndex);
                prevFirstItemIndex = firstItemIndex;
                prevLastItemIndex = lastItemIndex;
                setForViewItemListAnalyticsSending(firstItemIndex, lastItemIndex);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }

            int firstItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getFirstItemIndex(recyclerView);
            int lastItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getLastItemIndex(recyclerView, firstItemIndex);

            // The old first index is kept before it is overwritten, because a backward scroll ends
            // its new range just before it.
            int oldFirstItemIndex = prevFirstItemIndex;
            // An unchanged range means nothing new became visible, and the stored range stays as
            // it is.
            if (firstItemIndex == prevFirstItemIndex &&
                    lastItemIndex == prevLastItemIndex) {
                return;
            }

            // If the helper reports whether an index lies in the given range, an old range 0..4
            // and a new range 3..8 give a start of 5, because 3 was already shown.
            boolean firstItemWasDisplayedBefore = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .wasAlreadyDisplayedBeforeLastScroll(firstItemIndex, prevFirstItemIndex,
                            prevLastItemIndex);

            // The first index is updated before the second check, so the last index is tested
            // against the new first index and the old last index. With old range 5..9 and new
            // range 2..6, index 6 lies in 2..9, so the reported range becomes 2..4.
            prevFirstItemIndex = firstItemIndex;
            firstItemIndex = firstItemWasDisplayedBefore ? prevLastItemIndex + 1 :
                    firstItemIndex;

            boolean lastItemWasDisplayedBefore = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .wasAlreadyDisplayedBeforeLastScroll(lastItemIndex, prevFirstItemIndex,
                            prevLastItemIndex);
            // Stored before the adjustment below, so the next comparison uses the real visible
            // range, not the reported one.
            prevLastItemIndex = lastItemIndex;
            // when scrolling backwards, only items before the previously first one are new
            lastItemIndex = lastItemWasDisplayedBefore ? oldFirstItemIndex - 1 : lastItemIndex;

            setForViewItemListAnalyticsSending(firstItemIndex, lastItemIndex);
        }

        // Rejects empty or inverted ranges, a range ending at position 0, and lists whose adapter
        // is not a SectionAdapter; it reads the fragment's main list, not the list passed to the
        // callbacks.
        private void setForViewItemListAnalyticsSending(int firstItemIndex, int lastItemIndex) {
             if (lastItemIndex == 0 || lastItemIndex == RecyclerView.NO_POSITION ||
                    lastItemIndex < firstItemIndex || firstItemIndex == RecyclerView.NO_POSITION ||
                    !(recyclerView.getAdapter() instanceof SectionAdapter)) {
                return;
            }

            try {
                // Each position is looked up separately, so a stripe section covering several
                // positions in the range gets indicateStripeVisibility once per position.
                for (int i = firstItemIndex; i <= lastItemIndex; i++) {
                    SectionAdapter.Section s = ((SectionAdapter) recyclerView.getAdapter())
                            .getSectionAt(i);
                    if (s instanceof StripeBlock) {
                        ((StripeBlock) s).indicateStripeVisibility();
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                Utility.Log.e(TAG, "setForViewItemListAnalyticsSending %s", ex.toString());
            }
        }
    };

    /**
     * Applies the same new-range logic as the stripe listener, but sends item-list analytics for
     * the first grid section's watchable adapter, using the fragment's container, which may be
     * null.
     */
    private final RecyclerView.OnScrollListener gridBlockScrollListener =
            new RecyclerView.OnScrollListener() {

        int prevFirstItemIndex = -1;
        int prevLastItemIndex = -1;

        // With a SectionAdapter, this returns the watchable adapter of the first grid section.
        // Null means there is no adapter to report against, and sending is skipped.
        WatchableAdapter getWatchableAdapter() {
            // The loop walks item positions, so the first GridBlock found is the grid nearest the
            // top of the main list.
            if (recyclerView.getAdapter() instanceof SectionAdapter) {
                SectionAdapter sa = (SectionAdapter) recyclerView.getAdapter();
                for (int i = 0; i < sa.getItemCount(); i++) {
                    SectionAdapter.Section s = sa.getSectionAt(i);
                    if (s instanceof GridBlock) {
                        return ((GridBlock) s).getWatchableAdapter();
                    }
                }
                return null;
            } else if (recyclerView.getAdapter() instanceof WatchableAdapter) {
                return (WatchableAdapter) recyclerView.getAdapter();
            }
            return null;
        }
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                         int newState) {

            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }

            int firstItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getFirstItemIndex(recyclerView);
            int lastItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getLastItemIndex(recyclerView, firstItemIndex);

            int oldFirstItemIndex = prevFirstItemIndex;
            if (firstItemIndex == prevFirstItemIndex &&
                    lastItemIndex == prevLastItemIndex) {
                return;
            }

            boolean firstItemWasDisplayedBefore = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .wasAlreadyDisplayedBeforeLastScroll(firstItemIndex, prevFirstItemIndex,
                            prevLastItemIndex);

            prevFirstItemIndex = firstItemIndex;
            firstItemIndex = firstItemWasDisplayedBefore ? prevLastItemIndex + 1
                    : firstItemIndex;

            boolean lastItemWasDisplayedBefore = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .wasAlreadyDisplayedBeforeLastScroll(lastItemIndex, prevFirstItemIndex,
                            prevLastItemIndex);
            prevLastItemIndex = lastItemIndex;
            // when scrolling backwards, only items before the previously first one are new
            lastItemIndex = lastItemWasDisplayedBefore ? oldFirstItemIndex - 1 : lastItemIndex;


            // The stored range is already updated at this point, so a missing adapter skips this
            // report without replaying it later.
            if (getWatchableAdapter() == null) {
                return;
            }

            AnalyticsHelpers.getItemListAnalyticsHelper().sendViewItemListAnalytics(
                    recyclerView, container, getWatchableAdapter(),
                    firstItemIndex, lastItemIndex);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            int firstItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                    .getFirstItemIndex(recyclerView);

            // Didn't actually scroll but the recyclerView has been loaded:
            // Send item list analytics from first visible item position
            if (dx == 0 && dy == 0 && firstItemIndex == 0 && prevFirstItemIndex <= 0) {
                // The first visible range is stored before the adapter check, so an initial load
                // without a grid is not retried on later layout passes.
                int lastItemIndex = AnalyticsHelpers.getItemListAnalyticsHelper()
                        .getLastItemIndex(recyclerView, firstItemIndex);
                prevFirstItemIndex = firstItemIndex;
                prevLastItemIndex = lastItemIndex;

                if (getWatchableAdapter() == null) {
                    return;
                }

                AnalyticsHelpers.getItemListAnalyticsHelper().sendViewItemListAnalytics(
                        recyclerView, container, getWatchableAdapter(),
                        firstItemIndex, lastItemIndex);
            }
        }
    };

    /**
     * Builds a decoration for the given span count and adds outer padding. Without clipping to
     * padding, items scroll under the padded edge. A previous decoration is removed first, so only
     * one is attached at a time.
     */
    private void setGridDecoration(int span) {
        if (gridDecoration != null) {
            recyclerView.removeItemDecoration(gridDecoration);
        }
        // Arguments are horizontal margin, span count and bottom margin, all from dimension
        // resources.
        gridDecoration = new GridDecoration(
                recyclerView.getResources().getDimensionPixelSize(R.dimen.view_all_horizontal_margin),
                span,
                recyclerView.getResources().getDimensionPixelSize(R.dimen.view_all_bottom_margin));
        int padding = recyclerView.getResources().getDimensionPixelSize(R.dimen.view_all_outer_margin);
        recyclerView.addItemDecoration(gridDecoration);
        recyclerView.setPadding(padding, padding, padding, padding);
        recyclerView.setClipToPadding(false);
    }

    /**
     * Needs the fragment attached, because getString and the activity are used; a view description
     * overrides the app name, and a missing definition or description keeps it.
     */
    private void setTitle() {
        if (!isAdded()) {
            return;
        }
        String title = getString(R.string.application_name);
        if (viewDefinition != null) {
            if (viewDefinition.getDescription() != null) {
                title = viewDefinition.getDescription();
            }
        }

        AppUtility.setActionBarTitle(getActivity(), title);
    }

    /**
     * Old adapters are stopped only when all four exist; fresh ones then replace them on all four
     * lists, so sections from an earlier build are dropped. It runs from onViewCreated and again
     * whenever onStart rebuilds the view.
     */
    private void setupAdapters() {
        if (topAdapter != null && stickyAdapter != null && adapter != null && menuLinksAdapter != null) {
            topAdapter.stop();
            stickyAdapter.stop();
            adapter.stop();
            menuLinksAdapter.stop();
        }
        topAdapter = new SectionAdapter();
        stickyAdapter = new SectionAdapter();
        adapter = new SectionAdapter();
        menuLinksAdapter = new SectionAdapter();

        recyclerViewTop.setAdapter(topAdapter);
        recyclerViewSticky.setAdapter(stickyAdapter);
        recyclerView.setAdapter(adapter);
        recyclerViewMenuLinks.setAdapter(menuLinksAdapter);
    }

    private void showRestoreRecordingSnackBar(ActivityResult result) {
        // The snackbars are anchored to the activity's base_frame view, not to this fragment's
        // view.
        View view = requireActivity().findViewById(R.id.base_frame);
        // result code 4: recording canceled, 3: recordings removed
        if (result.getResultCode() == 4) {
            Snackbar.make(view, R.string.rec_canceled_text, Snackbar.LENGTH_LONG).show();
        }
        if (result.getResultCode() == 3) {
            Intent data = result.getData();
            // Without result data or recording ids, the removal snackbar is shown with no undo
            // action.
            long[] recordingIds = data != null ? data.getLongArrayExtra("recording_ids") : null;
            Snackbar snackbar = Snackbar.make(view, R.string.rec_removed_snackbar_text, Snackbar.LENGTH_LONG);
            if (recordingIds != null) {
                List<Long> ids = Arrays.stream(recordingIds).boxed().collect(Collectors.toList());
                // Undo restores the ids through the REST API on the io scheduler, then refreshes
                // the stripe sections and confirms on the main thread; a failure is only logged.
                snackbar.setAction(R.string.rec_removed_undo_snackbar_action_text, v ->
                        manageDisposables(PrivirelApplication.getInstance().getRestAPI()
                                .restoreRecordingsFromRecycleBin(ids)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(count -> {
                                    updateStripeBlock();
                                    Snackbar.make(view, R.string.rec_restored_text, Snackbar.LENGTH_LONG).show();
                                }, throwable -> Utility.Log.d(TAG, "Could not restore deleted recording" + ids, throwable))));
            }
            snackbar.show();
        }
    }

    /**
     * Clears every section's visibility flag and then marks as visible each section with a fully
     * visible item, passing the view holder at the first such position. It walks the range section
     * by section with the same jump as the impression listener.
     */
    private void updateSectionVisibilities(RecyclerView recyclerView) {
        adapter.clearSectionVisibilities();
        GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
        int from = lm.findFirstCompletelyVisibleItemPosition();
        int to = lm.findLastCompletelyVisibleItemPosition();
        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
            SectionAdapter adapter = BlockFragment.this.adapter;
            for (int i = from; i <= to;) {
                SectionAdapter.Section s = adapter.getSectionAt(i);
                int sindex = adapter.getSectionPosition(i);
                s.setSectionVisibilityInfo(true, recyclerView.findViewHolderForAdapterPosition(i));
                i += s.getItemCount() - sindex;
            }
        }
    }

    /**
     * Does nothing before the blocks exist; it reloads every stripe section in the main list with
     * updateData(true), once per item position that the stripe covers.
     */
    private void updateStripeBlock() {
        if (blocksCreated) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                SectionAdapter.Section s = adapter.getSectionAt(i);
                if (s instanceof StripeBlock) {
                    ((StripeBlock) s).updateData(true);
                }
            }
        }
    }

    /**
     * Needs viewDefinition to be loaded, since its self link is read first. The result is true
     * only for a non-null, inactive link whose href differs from the view's own href; a sort link
     * from onSort differs by its query parameters and so counts as new.
     */
    @Override
    public boolean isLinkToNewView(GroupLink gl) {
        Link selfLink = viewDefinition.getSelf();
        return gl != null
                && !gl.isActive()
                && selfLink != null
                && !TextUtils.equals(gl.getHref(), selfLink.getHref());
    }

    /**
     * A null link, or one with no type or the VIEW_LINK type, is handled as view navigation; any
     * other type is passed to WatchableUtil.
     */
    @Override
    public void linkSelected(final GroupLink gl, Container container) {
        // After the state is saved, committing a fragment transaction throws
        // IllegalStateException, so the selection is ignored.
        if (isStateSaved()) {
            return;
        }

        if (gl == null || gl.getLinkType() == null ||
                gl.getLinkType() == GroupLink.LinkType.VIEW_LINK) {
            if (isLinkToNewView(gl)) {
                // A host listener takes over only while a fragment tagged "recordings" exists and
                // a listener has been set; otherwise this fragment is replaced.
                if (requireActivity().getSupportFragmentManager().findFragmentByTag("recordings")
                        != null && navigateToViewAllFromRecordings != null) {
                    navigateToViewAllFromRecordings.onNavigateToViewAllFromRecordings(gl, container,
                            theme, themeDefinition);
                } else {
                    // The current view is needed to find the parent container id; without one,
                    // nothing happens.
                    View view = getView();
                    if (view != null) {
                        Fragment newFragment = new BlockFragment();
                        Bundle args = new Bundle();
                        // These keys match those read in onCreateView, so the new fragment loads
                        // the link's view with this fragment's theme and container.
                        args.putString("view", gl.getHref());
                        args.putInt("theme", theme);
                        args.putParcelable("themeDefinition", themeDefinition);
                        args.putString("page", ViewDefinitionManager.getPageName(getContext(), gl.getHref()));
                        args.putSerializable("container_key", container);
                        newFragment.setArguments(args);
                        // new view
                        View parent = (ViewGroup) view.getParent();
                        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction()
                                .replace(parent.getId(),
                                        newFragment, gl.getHref());
                        // Only an explicit true adds the replacement to the back stack under the
                        // link title; null or false replaces this fragment without a way back.
                        Boolean transition = gl.isUpdateNavigation();
                        if (transition != null && transition) {
                            fragmentTransaction.addToBackStack(gl.getTitle());
                        }
                        fragmentTransaction.commit();
                    }
                }
            } else {
                // For the current view, an active link or a null link, no navigation happens and
                // only the menu links list is shown or hidden by its item count.
                recyclerViewMenuLinks.setVisibility(menuLinksAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            WatchableUtil.openGroupLink(gl, getContext(), themeDefinition);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate, since activity result launchers must be registered
        // before the fragment is started.
        detailsActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::showRestoreRecordingSnackBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read on every view creation; without arguments the default theme and
        // NORMAL caching apply and viewUrl keeps its previous value.
        screenWidth = UiUtility.getScreenWidth(this.getActivity());
        String contentDescription = null;
        Bundle args = this.getArguments();
        if (args != null) {
            theme = args.getInt("theme", R.style.Theme_ElisaPrivirelTablet_NoActionBar);
            retainInCache = args.getBoolean("retainInCache", false);
            contentDescription = args.getString("page", null);
            viewUrl = args.getString("view", null);
            this.container = (Container) args.getSerializable("container_key");
            // The container's screen name is replaced with the view id only when a definition is
            // already loaded on this instance and the container already has a screen name.
            if (viewDefinition != null && this.container != null && this.container.getScreenName() != null) {
                this.container.setScreenName(viewDefinition.getId());
            }

            showLoginPrompt = args.getBoolean("showLoginPrompt", false);
            if (args.containsKey("themeDefinition")) {
                themeDefinition = args.getParcelable("themeDefinition");
            }
        } else {
            theme = R.style.Theme_ElisaPrivirelTablet_NoActionBar;
            retainInCache = false;
        }
        // Cleared so that onStart builds the sections again for this new view hierarchy.
        blocksCreated = false;
        LayoutInflater themed = UiUtility.getThemedLayoutInflater(getActivity(), theme);
        View ret = themed.inflate(R.layout.block_fragment, container, false);
        ret.setContentDescription(contentDescription);

        // Registered on each view creation and unregistered in onDestroyView.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
                        SettingsUtil.setPushNotificationsAllowed(requireContext(), isGranted));

        return ret;
    }

    @Override
    public void onDestroy() {
        // Stops the top, sticky and main adapters after the fragment itself is destroyed; any of
        // them may be null if no view was ever created.
        super.onDestroy();
        if (topAdapter != null) {
            topAdapter.stop();
        }
        if (stickyAdapter != null) {
            stickyAdapter.stop();
        }
        if (adapter != null) {
            adapter.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each new view gets its own launcher.
        requestPermissionLauncher.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only live sections are stopped while paused; onResume starts them again.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            SectionAdapter.Section s = adapter.getSectionAt(i);
            if (s instanceof LiveSectionAdapter) {
                s.stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only after the blocks exist, choosing the refresh call by section type, and
        // then logs the screen view again for the loaded view.
        if (blocksCreated) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                SectionAdapter.Section s = adapter.getSectionAt(i);
                if (s instanceof WatchableDetailsBlock) {
                    ((WatchableDetailsBlock) s).updateEpisodeBookmarks();
                } else if (s instanceof LiveSectionAdapter) {
                    ((LiveSectionAdapter) s).start();
                } else if (s instanceof RecordingSectionAdapter) {
                    ((RecordingSectionAdapter) s).updateData();
                } else if (s instanceof NPSSectionAdapter) {
                    ((NPSSectionAdapter) s).refresh();
                } else if (s instanceof BulletinSectionAdapter) {
                    ((BulletinSectionAdapter) s).updateData();
                } else if (s instanceof PopularRecordingsSectionAdapter) {
                    ((PopularRecordingsSectionAdapter) s).updateData();
                } else if (s instanceof StripeBlock) {
                    ((StripeBlock) s).updateData(false);
                }
            }
            if (viewDefinition != null && viewDefinition.getId() != null) {
                PrivirelAnalytics.INSTANCE.logScreenView(viewDefinition.getId());
            }
        }
        // The login prompt helper is created in onViewCreated, so it exists whenever the fragment
        // resumes with a view.
        if (showLoginPrompt) {
            loginPrompt.updateVisibility(getContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "layout_state", which onViewCreated and onViewStateRestored read back.
        outState.putParcelable("layout_state", saveLayoutStates());
        outState.putBoolean("showLoginPrompt", showLoginPrompt);
    }

    @Override
    public void onSort(SortOption sortOption) {
        // build new link based on the view's self link and the sorting params
        Link self = viewDefinition.getSelf();
        if (self == null) {
            return;
        }

        Uri.Builder sortedHref = Uri.parse(self.getHref()).buildUpon();
        Uri sortedUri = sortedHref
                .appendQueryParameter("sort", sortOption.getSort())
                .appendQueryParameter("dir", sortOption.getDirection())
                .build();

        GroupLink gl = new GroupLink(sortedUri.toString(), sortOption.getTitle(), false);
        linkSelected(gl,null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so the decoration gets events only while the
        // fragment is started.
        EventBus.getDefault().register(castOffsetItemDecoration);

        // only create the view if there isn't one already
        if (!blocksCreated || !PrivirelApplication.getInstance().getViewDefinitionManager().hasView(viewUrl)) {
            setupAdapters();
            // Reset because onStop already detached the old decoration, so setGridDecoration has
            // nothing to remove.
            gridDecoration = null;

            createView(viewUrl, savedState);
            // Consumed once, so a later rebuild does not restore stale scroll positions.
            savedState = null;
        } else if (gridDecoration != null) {
            recyclerView.addItemDecoration(gridDecoration);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        savedState = saveLayoutStates();
        // Layout states are saved before teardown so that the next onStart can restore the scroll
        // positions.
        EventBus.getDefault().unregister(castOffsetItemDecoration);
        recyclerView.removeItemDecoration(gridDecoration);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerViewTop = (RecyclerView) view.findViewById(R.id.recycler_view_top);
        recyclerViewTop.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewSticky = (RecyclerView) view.findViewById(R.id.recycler_view_top_sticky);
        recyclerViewSticky.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewMenuLinks = (RecyclerView) view.findViewById(R.id.recycler_view_menu_links);
        recyclerViewMenuLinks.setLayoutManager(new LinearLayoutManager(getContext()));
        // Item animations are turned off for the menu links list.
        recyclerViewMenuLinks.setItemAnimator(null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        coordLayout = view.findViewById(R.id.coord_layout);

        loginPrompt = new LoginPromptHelper(view);
        customBackground = view.findViewById(R.id.custom_background);

        appBar = view.findViewById(R.id.appbar_layout);

        setupAdapters();

        layoutManager = new GridLayoutManager(getContext(), totalSpanCount);
        // Each item spans totalSpanCount divided by its section's preferred count, truncated. With
        // a total of 4, a section preferring 2 spans 2, one preferring 4 spans 1, one preferring 1
        // spans the full 4, and one preferring 3 spans 1, since 4 / 3 = 1.33.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                SectionAdapter.Section s = adapter.getSectionAt(position);
                // For section returning a smaller span than the global maximum this coefficient will be larger than 1
                float coef = (float) totalSpanCount / s.getPreferableSpanCount(position, screenWidth);
                return (int) coef;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(castOffsetItemDecoration);

        // The impression listener is added once per view here, while the stripe and grid listeners
        // are added in createBlocks.
        recyclerView.addOnScrollListener(scrollListener);

        setTitle();

        // A saved instance state takes precedence over the bundle kept from onStop.
        if (savedInstanceState != null && savedInstanceState.containsKey("layout_state")) {
            savedState = savedInstanceState.getBundle("layout_state");
        }

        // The saved URL overrides the "view" argument, so a link-driven view such as a sorted one
        // is reloaded after recreation.
        if (savedState != null && savedState.containsKey("state_viewdef_url")) {
            viewUrl = savedState.getString("state_viewdef_url");
        }

        // Applies the argument theme colours before the definition loads, to avoid a default
        // background until createView sets the colours again.
        if (themeDefinition != null) {
            if (!TextUtils.isEmpty(themeDefinition.getColor(ThemeDefinition.Color.NEUTRAL))) {
                int c = Color.parseColor(themeDefinition.getColor(ThemeDefinition.Color.NEUTRAL));
                coordLayout.setBackgroundColor(c);
                appBar.setBackgroundColor(c);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("layout_state")) {
                savedState = savedInstanceState.getBundle("layout_state");
            }
            // Defaults to false when the saved state does not contain the key.
            showLoginPrompt = savedInstanceState.getBoolean("showLoginPrompt", false);
        }
    }

    /**
     * Stores the parcelled states for readyForLayout; keys missing from the bundle give null,
     * which also replaces themeDefinition with null when the bundle carries none.
     */
    public void readLayoutStates(Bundle instance) {
        if(instance == null) return;

        rvState = instance.getParcelable("state_recyclerView");
        topState = instance.getParcelable("state_recyclerViewTop");
        stickyState = instance.getParcelable("state_recyclerViewSticky");
        menuState = instance.getParcelable("state_recyclerViewMenuLinks");

        clState = instance.getSparseParcelableArray("state_coord_layout");

        themeDefinition = instance.getParcelable("themeDefinition");
    }

    /**
     * Applies each pending state once and then clears it, so a second call from another section
     * does not reset the scroll position. The main, menu-links, sticky and top lists are restored
     * first, then the coordinator hierarchy.
     */
    @Override
    public void readyForLayout(){
        if(rvState!=null) recyclerView.getLayoutManager().onRestoreInstanceState(rvState);
        if(menuState!=null) recyclerViewMenuLinks.getLayoutManager().onRestoreInstanceState(menuState);
        if(stickyState!=null) recyclerViewSticky.getLayoutManager().onRestoreInstanceState(stickyState);
        if(topState!=null) recyclerViewTop.getLayoutManager().onRestoreInstanceState(topState);
        if(clState!=null) coordLayout.restoreHierarchyState(clState);

        rvState = null;
        menuState = null;
        stickyState = null;
        topState = null;
        clState = null;
    }

    /**
     * Writes the keys that readLayoutStates and onViewCreated read, and then lets each section in
     * the main and top lists add its own state to the same bundle. Sticky and menu-link sections
     * are not asked, and a section covering several positions saves once per position.
     */
    public Bundle saveLayoutStates(){
        Bundle instance = new Bundle();

        if (viewDefinition != null && viewDefinition.getSelf() != null) {
            instance.putString("state_viewdef_url", viewDefinition.getSelf().getHref());
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            instance.putParcelable("state_recyclerView", recyclerView.getLayoutManager().onSaveInstanceState());
        }
        if (recyclerViewMenuLinks != null && recyclerViewMenuLinks.getLayoutManager() != null) {
            instance.putParcelable("state_recyclerViewMenuLinks", recyclerViewMenuLinks.getLayoutManager().onSaveInstanceState());
        }
        if (recyclerViewSticky != null && recyclerViewSticky.getLayoutManager() != null) {
            instance.putParcelable("state_recyclerViewSticky", recyclerViewSticky.getLayoutManager().onSaveInstanceState());
        }
        if (recyclerViewTop != null && recyclerViewTop.getLayoutManager() != null) {
            instance.putParcelable("state_recyclerViewTop", recyclerViewTop.getLayoutManager().onSaveInstanceState());
        }

        if(themeDefinition != null)
            instance.putParcelable("themeDefinition", themeDefinition);

        if (coordLayout != null) {
            SparseArray<Parcelable> hiearchyState = new SparseArray<>();
            coordLayout.saveHierarchyState(hiearchyState);
            instance.putSparseParcelableArray("state_coord_layout", hiearchyState);
        }

        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                SectionAdapter.Section s = adapter.getSectionAt(i);
                s.saveState(instance);
            }
        }

        if (topAdapter != null) {
            for (int i = 0; i < topAdapter.getItemCount(); i++) {
                SectionAdapter.Section s = topAdapter.getSectionAt(i);
                s.saveState(instance);
            }
        }

        return instance;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Refreshes the action bar title when this fragment becomes the visible page.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser){
            setTitle();
        }

    }

    public void setupViewAllNavigationListener(NavigateToViewAllFromRecordings navigateToViewAllFromRecordings) {
        this.navigateToViewAllFromRecordings = navigateToViewAllFromRecordings;
    }

    /**
     * A callback that is called when block fragment needs to restore its background.
     * @param drawable Optional drawable, null accepted
     * @param alpha Drawable alpha to be set, value within interval [0; 1]
     * @param scaleType Drawable scale type
     */
    @Override
    public void updateBackground(Drawable drawable, float alpha, ImageView.ScaleType scaleType) {
        // Before the view exists there is no target, so the call is ignored.
        if (customBackground == null) return;
        if (drawable != null) {
            customBackground.setAlpha(alpha);
            customBackground.setScaleType(scaleType);
            customBackground.setImageDrawable(drawable);
            customBackground.setVisibility(View.VISIBLE);
        } else {
            customBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Called by a WatchableDetailsBlock when target background should be updated
     * @param provider - DrawableProvider that will return a drawable that must be exactly of
     *                 customBackground dimmension
     * @param alpha - alpha that will be set to ImageView
     * @param scaleType - scale type to be set to ImageView
     */
    @Override
    public void updateBackground(WatchableDetailsBlock.DrawableProvider provider, float alpha,
                                 ImageView.ScaleType scaleType) {
        if (customBackground == null) return;
        if (provider != null) {
            customBackground.setAlpha(alpha);
            customBackground.setScaleType(scaleType);
            customBackground.setVisibility(View.VISIBLE);
            // Cleared first so that an old image is not shown stretched while the view waits for
            // its size.
            customBackground.setImageDrawable(null);
            customBackground.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Waits until the view has a non-zero size, then asks the provider for
                            // a drawable of exactly that size and removes itself. Returning false
                            // skips this frame so that the next draw shows the new image, and
                            // returning true lets drawing go on while it keeps waiting.
                            int w = customBackground.getWidth();
                            int h = customBackground.getHeight();
                            if (w > 0 && h > 0) {
                                Drawable bkgd = provider.provideDrawableForSize(w, h);
                                customBackground.setImageDrawable(bkgd);
                                customBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;
                            }
                            return true;
                        }
                    });

        } else {
            customBackground.setVisibility(View.GONE);
        }
    }

}
