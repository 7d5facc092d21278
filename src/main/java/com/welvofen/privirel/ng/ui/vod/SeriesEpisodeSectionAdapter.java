/*
 * Renders one season's episodes as a section of a SectionAdapter list. The details screen fills it
 * through setContent, setDisplayDescription and setLibraryAccess, and no rows appear until an
 * access result arrives. Each row is bound by EpisodeHolder. Partner libraries get a cover-based
 * layout; other libraries get a numbered layout with a progress bar. A play control shows only
 * when the episode is playable and the user either has access or the episode is not premium. Rows
 * share one expandedEpisode, so tapping a row expands its description and collapses any other.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.VodContentIconHelper;

public class SeriesEpisodeSectionAdapter extends SectionAdapter.Section
{
    private Context context;
    private LayoutInflater inflater;
    private SeriesPlaybackListener pbListener;
    /**
     * Resolved from the category id as on the details screen; null selects the non-partner layout.
     */
    private MetaFactory.MetaProgramLibrary library;

    private final List<SeriesContentHolder.SeriesSeason.SeriesEpisode> episodes =
            new ArrayList<SeriesContentHolder.SeriesSeason.SeriesEpisode>();
    /**
     * At most one episode is expanded at a time; rows compare against it by reference while
     * binding.
     */
    private SeriesContentHolder.SeriesSeason.SeriesEpisode expandedEpisode = null;
    /**
     * Stays false until setLibraryAccess runs, and getItemCount reports 0 rows until then.
     */
    private boolean permissionChecked = false;
    private boolean accessAllowed = false;
    private boolean displayDescription;

    public SeriesEpisodeSectionAdapter(long svodCategoryId, Context context,
            SeriesPlaybackListener pbListener)
    {
        this.context = context;
        this.pbListener = pbListener;
        this.inflater = LayoutInflater.from(context);
        this.library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);

        TypedArray attr = this.context.getTheme().obtainStyledAttributes(R.styleable.ElisaPrivirelTheme);
        attr.getResourceId(4, 0);
        attr.getResourceId(5, 0);
        attr.recycle();
    }

    public void setDisplayDescription(boolean displayDescription) {
        this.displayDescription = displayDescription;
    }

    /**
     * Replaces the shown list with the season's episodes; neither this nor addContent notifies, so
     * the caller must redraw.
     */
    public void setContent(SeriesContentHolder.SeriesSeason season)
    {
        this.episodes.clear();
        addContent(season.getEpisodes());
    }

    public void addContent(List<SeriesContentHolder.SeriesSeason.SeriesEpisode> episodes)
    {
        this.episodes.addAll(episodes);
    }

    public void setLibraryAccess(boolean accessAllowed)
    {
        // The first call makes rows visible; later calls refresh the play controls and progress
        // for the new access value.
        this.permissionChecked = true;
        this.accessAllowed = accessAllowed;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.permissionChecked ? this.episodes.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A single view type is used; the layout variant is chosen on each bind in
        // EpisodeHolder.update.
        View view = this.inflater.inflate(R.layout.subs_series_episode_item, parent, false);
        EpisodeHolder holder = new EpisodeHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EpisodeHolder) holder).update(episodes.get(position));
    }

    private class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title, description, duration, episodeTime;
        private LinearLayout ageLimitLayout;
        private ImageView playDescription, playCover;
        private ProgressBar progress;
        private ImageView cover;
        private SeriesContentHolder.SeriesSeason.SeriesEpisode episode;
        /**
         * These views can be missing from the inflated layout, in which case findViewById leaves
         * them null, so update checks them before use.
         */
        private View favoriteFillerView;
        private View descriptionFiller;
        private View divider;
        private View descriptionLayout;

        public EpisodeHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.episode_title);
            this.description = (TextView) itemView.findViewById(R.id.episode_description);
            this.episodeTime = (TextView) itemView.findViewById(R.id.episode_time);
            this.duration = (TextView) itemView.findViewById(R.id.episode_length);
            this.ageLimitLayout = (LinearLayout) itemView.findViewById(R.id.age_icons);
            this.playDescription = (ImageView) itemView.findViewById(R.id.play_button);
            this.playCover = (ImageView) itemView.findViewById(R.id.play_button_cover);
            this.progress = (ProgressBar) itemView.findViewById(R.id.episode_progress_bar);
            this.cover = (ImageView) itemView.findViewById(R.id.episode_cover);
            this.favoriteFillerView = itemView.findViewById(R.id.favorite_space_filler);
            this.descriptionFiller = itemView.findViewById(R.id.episode_description_filler);
            this.divider = itemView.findViewById(R.id.episode_cover_divider);
            this.descriptionLayout = itemView.findViewById(R.id.landscape_episode_description_layout);

            // Row taps go to onClick; the play control registers the same listener only when
            // playback is allowed.
            itemView.setOnClickListener(this);
        }

        public void update(SeriesContentHolder.SeriesSeason.SeriesEpisode episode) {
            this.episode = episode;
            Resources resources = context.getResources();
            String title = episode.getTitle();

            // Holders are recycled, so icons from the previous episode are cleared before new ones
            // are added.
            this.ageLimitLayout.removeAllViews();
            VodContentIconHelper contentIconHelper = episode.getContentIconHelper();
            contentIconHelper.addAllContentIcons(context, this.ageLimitLayout,
                    R.dimen.subs_series_episode_content_rating_icon_size, 0);

            boolean portrait = context.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT;
            boolean simpleLayouts = false;
            // Both branches set the visibility of the same views, so a recycled holder never keeps
            // the other variant's state. The partner variant shows the cover with its own play
            // button, hides progress and sizes the description area to the cover height.
            if (library != null && library.partnerLibrary) {
                simpleLayouts = true;
                this.playDescription.setVisibility(View.GONE);
                this.cover.setVisibility(View.VISIBLE);
                this.playCover.setVisibility(View.VISIBLE);
                this.progress.setVisibility(View.GONE);
                if (this.favoriteFillerView != null)
                    this.favoriteFillerView.setVisibility(View.GONE);
                if (this.divider != null)
                    this.divider.setVisibility(View.VISIBLE);
                if (this.descriptionFiller != null)
                    this.descriptionFiller.setVisibility(View.VISIBLE);
                if (this.descriptionLayout != null) {
                    this.descriptionLayout.getLayoutParams().height = (int)
                            context.getResources().getDimension(R.dimen.subs_episode_cover_height);
                    this.itemView.requestLayout();
                }
            }
            else {
                // Non-partner titles include the episode number through a format resource, using
                // the app locale.
                title = String.format(PrivirelApplication.getLocale(),
                        resources.getString(R.string.series_episode_title),
                        episode.getEpisodeNumber(), title);
                this.cover.setVisibility(View.GONE);
                this.playCover.setVisibility(View.GONE);
                this.playDescription.setVisibility(View.VISIBLE);
                this.progress.setVisibility(View.VISIBLE);
                // INVISIBLE, not GONE, keeps the filler's space for users without credentials.
                if (this.favoriteFillerView != null)
                    this.favoriteFillerView.setVisibility(CredentialManager.getInstance(context).
                                                          hasCredentials() ? View.VISIBLE : View.INVISIBLE);
                if (this.divider != null)
                    this.divider.setVisibility(View.GONE);
                if (this.descriptionFiller != null)
                    this.descriptionFiller.setVisibility(View.GONE);
                if (this.descriptionLayout != null) {
                    this.descriptionLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.itemView.requestLayout();
                }
            }

            // playView is whichever play control this variant shows; the rest of update acts on
            // it.
            ImageView playView = playDescription;
            if (simpleLayouts) {
                playView = this.playCover;
            }
            playView.setId(R.id.play_button);

            this.title.setText(title);
            if (displayDescription) {
                this.description.setVisibility(View.VISIBLE);
                this.description.setText(episode.getDescription());
            } else {
                this.description.setVisibility(View.GONE);
            }
            StringBuilder durationText = new StringBuilder();
            // Duration is stored in minutes and converted to milliseconds, so 45 becomes
            // 2,700,000.
            durationText.append(AppUtility.getFormattedDuration(context, episode.getDuration() * 60 * 1000));
            // The not-supported note is appended only outside partner libraries.
            if (!episode.isPlayable() && (library == null || library.partnerLibrary != true)) {
                durationText.append(" ");
                durationText.append(resources.getString(R.string.vod_not_supported_shorter));
            }
            this.duration.setText(durationText.toString());

            if (episode.getValidFrom() != null) {
                StringBuilder durationAndTimeText = new StringBuilder()
                        .append(AppUtility.getWhenText(context, episode.getValidFrom()))
                        .append(context.getString(R.string.vod_details_field_separator));
                this.episodeTime.setText(durationAndTimeText.toString());
                this.episodeTime.setVisibility(View.VISIBLE);
            }
            else {
                this.episodeTime.setVisibility(View.GONE);
            }

            // When play is not allowed the control is hidden; the next bind restores its
            // visibility in the layout branch above.
            if ((accessAllowed || !episode.getVodContent().isPremiumContent()) &&
                    episode.isPlayable()) {
                playView.setOnClickListener(this);
            }
            else {
                playView.setVisibility(View.GONE);
            }

            // Progress is counted in seconds: max is minutes times 60, and the bookmark is
            // milliseconds divided by 1000. Example: 45 minutes gives a max of 2700, and a 900,000
            // ms bookmark gives 900. Partner rows skip this because their bar is hidden.
            if (accessAllowed && progress.getVisibility() == View.VISIBLE)
            {
                progress.setMax(episode.getDuration() * 60);
                progress.setProgress((int) (episode.getBookmark() / 1000L));
            }
            // Landscape partner rows get 6 description lines and a one-line title, the expanded
            // episode gets up to 50 lines and a wrapping title, and all others get 2 ellipsized
            // lines and a one-line title.
            int maxLines = 2;
            boolean singleLine = false;
            if (!portrait && simpleLayouts)
            {
                singleLine = true;
                maxLines = 6;
            }
            else if (expandedEpisode == episode)
            {
                maxLines = 50;
            }
            else
            {
                singleLine = true;
                this.description.setEllipsize(TextUtils.TruncateAt.END);
            }
            this.description.setMaxLines(maxLines);
            this.title.setSingleLine(singleLine);

            // The cover image size is derived from the view's current width before loading.
            Pair<Integer, Integer> widths = AppUtility.getCoverImageWidths(this.cover.getWidth(), context);
            ImageLoader.loadImage(context, episode.getCoverUrl(widths.first, widths.second), this.cover);
        }

        @Override
        public void onClick(View v) {
            // A tap outside the play controls toggles expansion. Tapping the expanded row
            // collapses it, tapping another row moves expansion there, and every row is rebound to
            // apply the new line limits.
            if (v != playDescription &&
                    v != playCover) {
                if (expandedEpisode == null)
                {
                    expandedEpisode = episode;
                }
                else
                {
                    if (expandedEpisode == episode)
                    {
                        expandedEpisode = null;
                    }
                    else
                    {
                        expandedEpisode = episode;
                    }
                }
                notifyDataSetChanged();
                return;
            }
            // Partner libraries open the player here with the library's own category id; for other
            // libraries only the listener is notified.
            if (library != null && library.partnerLibrary) {
                PlayerHelper.openVodContentPlayer(episode.getVodContent(), library.svodCategoryId, context);
            }
            pbListener.playbackStarted();
        }
    }
}
