/*
 * Shows a series details screen as one RecyclerView built from stacked sections. A title section
 * exists from creation, a movie section may follow once the series root loads, and a season picker
 * and paged episode list follow once seasons load. SeriesDataLoader drives the screen through
 * callbacks. The activity keeps the selected season, a flag recording that a selection was
 * applied, and a loading flag that stops overlapping page requests. Episodes are requested 50 at a
 * time, and library access is re-checked on resume and pushed into whichever sections exist.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.ScreenViewName;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.SeriesDetailsParameters;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;

public class SeriesDetailsActivity extends BaseActivity implements SeriesDataLoader.SeriesDataLoaderListener,
        AbstractSeriesSeasonSectionAdapter.SeasonSelectionListener, SeriesPlaybackListener, RecyclerScrollListener.DataLoader
{
    private SectionAdapter sectionAdapter = null;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SeriesTitleSectionAdapter titleAdapter = null;
    private AbstractSeriesSeasonSectionAdapter seasonAdapter = null;
    private SeriesEpisodeSectionAdapter episodeAdapter = null;

    private SeriesContent parentCategory;
    /**
     * -1 until onCreate copies the id from the launch parameters; it keys the library metadata,
     * the access checks and the analytics screen name.
     */
    private long svodCategoryId = -1;
    private MetaFactory.MetaProgramLibrary library;
    private SeriesContentHolder.SeriesSeason selectedSeason = null;
    /**
     * Set true by every seasonSelected call, including the automatic ones from seriesSeasonsLoaded
     * and seasonLoaded, so it records that a selection was applied rather than only user taps.
     */
    private boolean seasonManuallySelected = false;
    /**
     * True while an episode page request is outstanding; cleared by seasonLoaded and checked by
     * loadMoreData so the same page is not requested twice.
     */
    private volatile boolean loading = false;
    private VodContent titleSectionVod;
    /**
     * Non-null only on a fresh start and cleared after the first season list arrives, so a
     * recreated activity does not jump back to the launching episode's season.
     */
    private VodContent launchingVod;

    private SeriesDataLoader dataLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A missing parcelable fails fast with IllegalArgumentException instead of leaving null
        // fields for later callbacks.
        final SeriesDetailsParameters params = getIntent().getExtras().getParcelable("key_parameters");
        if (params == null) {
            throw new IllegalArgumentException("Parameters missing");
        }

        this.parentCategory = params.getSeriesContent();
        this.svodCategoryId = params.getSvodCategoryId();
        if (savedInstanceState == null)
            this.launchingVod = params.getVodContent();
        this.titleSectionVod = params.getVodContent();

        this.library = MetaFactory.categoryIdToProgramLibraryMetaData(this.svodCategoryId);
        // Metadata may be absent for the category id, in which case the default title and theme
        // stay; the theme is applied before super.onCreate and setContentView so the inflated
        // views use it.
        if (this.library != null) {
            setTitle(this.library.nameResId);
            setTheme(this.library.theme);
        }
        this.overridePortraitOnlyFlag = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_enabled_recycler_view);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setPreserveFocusAfterLayout(false);

        // Only the title section exists now; the other sections are added by loader callbacks.
        this.sectionAdapter = new SectionAdapter();
        this.titleAdapter = new SeriesTitleSectionAdapter(this, this);
        this.sectionAdapter.addSection(this.titleAdapter);
        this.recyclerView.setAdapter(this.sectionAdapter);

        // The loader reports back through this activity's listener methods, but it is started only
        // in onPostCreate.
        this.dataLoader = new SeriesDataLoader(this.parentCategory, this.svodCategoryId, this, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Android calls onRestoreInstanceState before onPostCreate, so loading starts only after
        // the saved season and selection flag are back, and the callbacks see them.
        this.dataLoader.loadSeriesContent(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("key_selected_season",
                this.selectedSeason);
        outState.putBoolean("key_season_manually_selected",
                this.seasonManuallySelected);
        if (this.seasonAdapter != null)
            this.seasonAdapter.saveStatus(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.selectedSeason = savedInstanceState.getParcelable("key_selected_season");
        this.seasonManuallySelected = savedInstanceState.getBoolean("key_season_manually_selected", false);
        // Because loading starts only in onPostCreate, the season section is usually not built yet
        // here, and its restoreStatus is then skipped.
        if (this.seasonAdapter != null)
            this.seasonAdapter.restoreStatus(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 1 re-checks library access.
        if (requestCode == 1 &&
                resultCode == RESULT_OK) {
            updateSubscriptionStatus();
        }
    }

    @Override
    public void seriesRootLoaded(SeriesContent content) {
        SeriesContentHolder seriesContentHolder = this.dataLoader.getSeriesContentHolder();
        // The title section gets the launch VOD, which, unlike launchingVod, is kept after a
        // restore.
        this.titleAdapter.setSeriesContent(seriesContentHolder, this.svodCategoryId, this.titleSectionVod);
        // Add movie section if the series has movie VODs
        if (seriesContentHolder.hasMovieVods()) {
            // Added after the title section and before the season and episode sections created in
            // seriesSeasonsLoaded.
            MovieSectionAdapter movieSectionAdapter = new MovieSectionAdapter(this, seriesContentHolder.getId(), this.svodCategoryId);
            this.sectionAdapter.addSection(movieSectionAdapter);
        }
        updateSubscriptionStatus();
    }

    @Override
    public void seasonLoaded(SeriesContentHolder.SeriesSeason season, int contentLoaded)
    {
        // Cleared first, even for a null season, so paging can resume after any answer.
        this.loading = false;
        if (season == null) {
            return;
        }

        // Pages are requested 50 at a time, so a shorter page means the season is exhausted. A
        // page of 37 marks it complete, while exactly 50 leaves it open until a later page of 0
        // closes it.
        if (contentLoaded < 50) {
            season.setAllEpisodesLoaded(true);
        }

        // Keep the current selection if the user picked another season or an earlier season
        // is already selected; only refresh the season list then.
        if ((this.seasonManuallySelected == false || this.selectedSeason != season) &&
            ((this.selectedSeason != null &&
             this.selectedSeason.getSeasonNumber() < season.getSeasonNumber()) ||
            this.seasonManuallySelected)) {
            // The test reduces to two cases. If a selection was applied, the loaded season differs
            // from the selected one. If none was applied, a lower-numbered season is already
            // selected. Example: season 2 is selected and season 3 arrives, so only the list
            // refreshes. Without a picker there is no list, so the loaded season is selected
            // instead.
            if (this.seasonAdapter != null) {
                this.seasonAdapter.notifyDataSetChanged();
                return;
            }
            else {
                seasonSelected(season);
                return;
            }
        }

        // A non-null picker implies the episode section exists, since both are created in the same
        // guarded block of seriesSeasonsLoaded.
        this.selectedSeason = season;
        if (this.seasonAdapter != null) {
            this.seasonAdapter.seasonSelected(season);
            this.seasonAdapter.notifyDataSetChanged();
            this.episodeAdapter.setContent(this.selectedSeason);
            this.episodeAdapter.notifyDataSetChanged();
        }
        else {
            seasonSelected(season);
        }
    }

    @Override
    public void seriesSeasonsLoaded() {
        SeriesContentHolder seriesContentHolder = this.dataLoader.getSeriesContentHolder();
        // Display season selection section only if there are seasons
        if (this.seasonAdapter == null && this.episodeAdapter == null) {
            // No picker is built when there are no seasons, or when the first season's content is
            // the very object passed in as the series; partner libraries get the dropdown variant.
            if (seriesContentHolder.getSeasons().size() > 0 && seriesContentHolder.getSeasons().get(0).getSeasonContent() != this.parentCategory) {
                if (this.library != null && this.library.partnerLibrary)
                    this.seasonAdapter = new SeriesSeasonDropdownSectionAdapter(this, this);
                else
                    this.seasonAdapter = new SeriesSeasonSectionAdapter(this, this);
                this.sectionAdapter.addSection(this.seasonAdapter);
            }

            this.episodeAdapter = new SeriesEpisodeSectionAdapter(this.svodCategoryId, this, this);
            this.sectionAdapter.addSection(this.episodeAdapter);
            this.recyclerView.addOnScrollListener(new RecyclerScrollListener(this, this.layoutManager));
            // The episode section shows no rows until it receives an access result, so the check
            // runs as soon as the section exists.
            updateSubscriptionStatus();
            SeriesContentHolder holder = this.dataLoader.getSeriesContentHolder();
            if (holder != null) {
                this.episodeAdapter.setDisplayDescription(holder.displayDescription());
            }

            this.titleAdapter.notifyDataSetChanged();
        }

        if (this.seasonAdapter != null) {
            // Runs on every call, handing the holder's seasons to the picker.
            for (SeriesContentHolder.SeriesSeason season : seriesContentHolder.getSeasons()) {
                this.seasonAdapter.addSeason(season);
            }
        }

        // The season whose number equals the launch VOD's season is selected; if none matches, no
        // season is selected in this call.
        if (this.launchingVod != null && this.seasonAdapter != null)
        {
            for (SeriesContentHolder.SeriesSeason season : seriesContentHolder.getSeasons())
            {
                if (season.getSeasonNumber() == this.launchingVod.getSeason())
                {
                    seasonSelected(season);
                    break;
                }
            }
        }
        else
        {
            // Also reached with a launch VOD but no picker. The restored or current selection
            // wins, then the first season; with no seasons, seasonSelected receives null and only
            // sets the selection fields.
            SeriesContentHolder.SeriesSeason toSelect = this.selectedSeason;
            if (toSelect == null && seriesContentHolder.getSeasons().size() > 0)
            {
                toSelect = seriesContentHolder.getSeasons().get(0);
            }
            seasonSelected(toSelect);
        }
        // Cleared on every call so the launch VOD steers only the first season list.
        this.launchingVod = null;
    }

    private void updateSubscriptionStatus()
    {
        PrivirelApplication application = PrivirelApplication.getInstance();
        // Access is checked per svodCategoryId; each existing section gets the result, and the
        // episode section redraws itself on it.
        boolean hasAccess = application.getProgramLibraryAccessManager().checkAccess(this.svodCategoryId);
        if (this.titleAdapter != null) {
            this.titleAdapter.setLibraryAccess(hasAccess);
        }
        if (this.episodeAdapter != null) {
            this.episodeAdapter.setLibraryAccess(hasAccess);
        }
    }

    @Override
    public void playbackStarted() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSubscriptionStatus();

        // A screen view is sent on every resume, not only the first.
        Analytics.screenView(ScreenViewName.getCategoryScreenName(svodCategoryId, "series-details")).send();
    }

    @Override
    public void seasonSelected(SeriesContentHolder.SeriesSeason season) {
        this.seasonManuallySelected = true;
        this.selectedSeason = season;
        if (this.selectedSeason != null) {
            this.episodeAdapter.setContent(this.selectedSeason);
            // RecyclerView rejects notify calls made while it computes a layout, so the redraw is
            // skipped then; the section content is already replaced.
            if (!this.recyclerView.isComputingLayout())
            {
                this.episodeAdapter.notifyDataSetChanged();
            }

            if (this.seasonAdapter != null) {
                this.seasonAdapter.seasonSelected(season);
                if (!this.recyclerView.isComputingLayout())
                {
                    this.seasonAdapter.notifyDataSetChanged();
                }
            }

            // Start loading episodes if the season has none loaded yet
            if (!this.selectedSeason.getAllEpisodesLoaded() && this.selectedSeason.getSeasonContent() != null
                    && this.selectedSeason.getEpisodes().size() == 0) {
                // The offset is the row count, which is 0 here because the list is empty, so the
                // first page of 50 is requested.
                this.loading = this.dataLoader.loadSeasonEpisodes(this.selectedSeason.getSeasonContent(),
                        this.selectedSeason, this.episodeAdapter.getItemCount(), 50);
            }
        }
    }

    @Override
    public void readyToCast(boolean newRouteSelected)
    {
        super.readyToCast(newRouteSelected);
        // Cast route changes rebind every episode row.
        if (this.episodeAdapter != null)
            this.episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void castDisconnected() {
        super.castDisconnected();
        if (this.episodeAdapter != null)
            this.episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadMoreData() {
        // Paging hook for the RecyclerScrollListener attached in seriesSeasonsLoaded. It is
        // skipped while a request is outstanding or the season is complete. Example: with 50 rows
        // shown, the next request starts at offset 50 for 50 more.
        if (this.selectedSeason != null && this.selectedSeason.getAllEpisodesLoaded() == false &&
            !this.loading && this.selectedSeason.getSeasonContent() != null) {
            this.loading = this.dataLoader.loadSeasonEpisodes(this.selectedSeason.getSeasonContent(),
                    this.selectedSeason, this.episodeAdapter.getItemCount(), 50);
        }
    }
}
