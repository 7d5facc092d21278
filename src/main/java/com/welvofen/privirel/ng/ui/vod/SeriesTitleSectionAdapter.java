/*
 * Builds the single header row of a series detail screen: title, cover or key art, program library
 * logo and ad, year, season and episode counts, genres, description and a share button. The row
 * exists only after setSeriesContent stores the content holder. That call also looks up library
 * metadata from the category id, which binding reads. The holder reads the adapter's content,
 * library and accessAllowed fields at bind time, so setLibraryAccess and onGenresLoaded refresh
 * the row just by notifying. On layouts with an expand arrow, tapping the header flips an expand
 * flag kept in the content holder and rebinds row 0. That flag drives the arrow and the
 * description's visibility.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;

public class SeriesTitleSectionAdapter extends SectionAdapter.Section implements Content.GenreLoadListener {

    /**
     * Looks up its views once at creation and reads the outer adapter's fields on every update, so
     * rebinding is enough to show new content or access state.
     */
    private class TitleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View seriesTitleLayout;
        private CustomTextView title;
        private ImageView cover, shareButton;
        private ImageView expandArrow;
        private TextView seriesYears, seasonsEpisodes, genres, description;
        private ImageView programLibraryLogo;
        private Button programLibraryAd;
        /**
         * Fixed to the category id current when the holder was created, and used as the first
         * argument of the share URL.
         */
        private long programLibraryId;

        public TitleHolder(long libraryId, View view) {
            super(view);
            programLibraryId = libraryId;
            seriesTitleLayout = view.findViewById(R.id.series_title_layout);

            title = view.findViewById(R.id.series_title);

            cover = view.findViewById(R.id.series_cover);

            shareButton = view.findViewById(R.id.share_button);
            shareButton.setOnClickListener(this);

            programLibraryAd = view.findViewById(R.id.program_library_access_ad);
            programLibraryAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // library is read when the click happens, so the link follows the latest
                    // setSeriesContent call.
                    AppUtility.openUrlToWebView(v.getContext(), library.httpLink);
                }
            });

            view.findViewById(R.id.series_cover_layout);

            Resources resources = view.getResources();

            // The arrow is looked up only on small-screen layouts. Whether it exists is what
            // isExpandable tests, so other layouts never get the tap-to-expand listener.
            if (resources.getBoolean(R.bool.small_screen)) {
                expandArrow = view.findViewById(R.id.expand_arrow);
            }

            seriesYears = view.findViewById(R.id.vod_details_year);
            seasonsEpisodes = view.findViewById(R.id.vod_details_seasons_episodes);
            genres = view.findViewById(R.id.vod_details_genres);
            description = view.findViewById(R.id.vod_details_description);
            programLibraryLogo = view.findViewById(R.id.program_library_logo);

            CredentialManager.getInstance(PrivirelApplication.getInstance().getApplicationContext());

            // The tap listener is added only when the header layout exists and the arrow was
            // found.
            if (seriesTitleLayout != null) {
                if (isExpandable()) {
                    seriesTitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The expand flag lives in the content holder rather than the view
                            // holder, so it survives the row being recycled.
                            setDescriptionExpanded(!content.isExpandMetadata());
                        }
                    });
                }
            }
        }

        private boolean isExpandable() {
            return (expandArrow != null);
        }

        public void update() {
            title.setText(content.getSeriesTitle());
            Content data = content.getSeriesContent();

            // A pair of widths derived from the cover view's current width. Its first and second
            // values are passed to the key-art and cover URL builders.
            Pair<Integer, Integer> widths = AppUtility.getCoverImageWidths(cover.getWidth(), context);

            String imageUrl = null;
            // Key art is preferred whenever the series content reports that it has proper key art.
            if (data != null &&
                data.hasProperKeyArt()) {
                // Show key art
                imageUrl = data.getKeyArtUrl(widths.first, widths.second);
            }

            // Falls back to the series title cover, also when the key-art call returned null.
            if (imageUrl == null) {
                // Show content cover for series
                imageUrl = VodUtil.getContentCover(
                        content.getSeriesTitleCover(), widths.first);
            }

            ImageLoader.loadImage(context, imageUrl, cover);

            // The ad is shown only while access is not allowed and a link exists; otherwise it is
            // hidden, so a recycled row reflects the current access state.
            if (!accessAllowed && library.httpLink > 0) {
                programLibraryAd.setText(library.unsubscribedAdText);
                programLibraryAd.setVisibility(View.VISIBLE);
            } else {
                programLibraryAd.setVisibility(View.GONE);
            }

            // The logo comes from the content's program library metadata, not from the library
            // field.
            VodUtil.setProgramLibraryLogo(programLibraryLogo, content.getProgramLibraryMetadata());

            // Ui metadata handling
            updateMetadataUi();
        }

        /**
         * Update Ui metadata content from data model.
         */
        void updateMetadataUi() {
            SeriesContent seriesContent = content.getSeriesContent();
            if (seriesContent != null) {
                // The year is shown only when positive.
                if (seriesContent.getYear() > 0) {
                    seriesYears.setText(String.valueOf(seriesContent.getYear()));
                    seriesYears.setVisibility(View.VISIBLE);
                }

                StringBuilder sb = new StringBuilder();

                // Example: three seasons with 10, 8 and 0 episodes in a non-partner library pass 3
                // to the season-count string, then add the separator and pass 18 to the
                // episode-count string.
                if (content.getSeasons().size() > 0) {
                    sb.append(context.getString(R.string.vod_details_season_count, content.getSeasons().size()));

                    int episodeCount = 0;
                    // Partner libraries use the series-level episode count. Other libraries add up
                    // the episodes held in each loaded season.
                    if (library.partnerLibrary) {
                        episodeCount = seriesContent.getEpisodeCount();
                    }
                    else {
                        for (SeriesContentHolder.SeriesSeason season : content.getSeasons()) {
                            episodeCount += season.getEpisodes().size();
                        }
                    }

                    // With zero episodes, only the season count is shown, without a separator.
                    if (episodeCount > 0) {
                        sb.append(context.getString(R.string.vod_details_field_separator));
                        sb.append(
                                context.getString(R.string.vod_details_episode_count, episodeCount));
                    }
                }
                seasonsEpisodes.setText(sb.toString());
                // Hidden when nothing was appended, which happens when there are no seasons.
                seasonsEpisodes.setVisibility(sb.length() != 0 ? View.VISIBLE : View.GONE);

                // The builder is cleared so it can be reused for the genre line.
                sb.setLength(0);

                // The first call passes this adapter as the genre load listener, whose
                // onGenresLoaded rebinds row 0. The join call then passes null instead of a
                // listener.
                if (!Utility.isEmpty(seriesContent.getGenres(SeriesTitleSectionAdapter.this))) {
                    Utility.joinNames(sb, seriesContent.getGenres(null), true);
                }
                genres.setText(sb.toString());
                genres.setVisibility(sb.length() != 0 ? View.VISIBLE : View.GONE);

                description.setText(seriesContent.getDescription());

                // The arrow is shown only when there is a description to expand.
                boolean descriptionSet = !TextUtils.isEmpty(seriesContent.getDescription());

                if (isExpandable()) {
                    expandArrow.setImageResource(
                            content.isExpandMetadata()
                            ? R.drawable.arrow_up : R.drawable.arrow_down);

                    expandArrow.setVisibility(descriptionSet ? View.VISIBLE : View.GONE);
                }
            }

            // On expandable layouts, or when the description text is empty, visibility follows the
            // expand flag. Otherwise the description is always visible. Example: a collapsed
            // small-screen row hides it, while a large-screen row with text shows it.
            description.setVisibility(
                    isExpandable() || Utility.isEmpty(description.getText()) ?
                            content.isExpandMetadata() ? View.VISIBLE : View.GONE :
                            View.VISIBLE);

            // Sharing is hidden only for partner libraries, and a null library still shows the
            // button.
            shareButton.setVisibility(library == null || !library.partnerLibrary ?
                                      View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (v.equals(shareButton)) {
                shareSeries();
            }
        }

        /**
         * Row 0 is rebound because this section has exactly one row.
         */
        private void setDescriptionExpanded(boolean isExpanded) {
            content.setExpandMetadata(isExpanded);
            notifyItemChanged(0);
        }

        private void shareSeries() {
            if (content != null) {
                // The series title is passed for both text arguments. The share URL is formatted
                // from a string resource with the holder's library id and the content id.
                Intent shareIntent = IntentHelper.newShareIntent(
                        context,
                        content.getSeriesTitle(),
                        content.getSeriesTitle(),
                        context.getString(
                                R.string.SVOD_SERIES_SHARE_URL_BASE, programLibraryId,
                                content.getId()));
                context.startActivity(shareIntent);
            }
        }
    }



    private MetaFactory.MetaProgramLibrary library;
    private Context context;
    private LayoutInflater inflater;
    private VodContent resumeVod;
    private long svodCategoryId;

    private SeriesContentHolder content;

    /**
     * Starts as true, so the ad stays hidden until setLibraryAccess(false) is called.
     */
    private boolean accessAllowed = true;

    public SeriesTitleSectionAdapter(Context context, SeriesPlaybackListener pbListener) {
        this.context = context;
        // The inflater is created once from the constructor's context and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    public void setLibraryAccess(boolean allowed) {
        accessAllowed = allowed;
        notifyDataSetChanged();
    }

    /**
     * Does not notify by itself, so the row appears or changes only after a later notify call.
     */
    public void setSeriesContent(SeriesContentHolder versions, long svodCategoryId, VodContent resumeVod) {
        this.content = versions;
        this.svodCategoryId = svodCategoryId;
        this.resumeVod = resumeVod;

        library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);
    }

    @Override
    public int getItemCount() {
        // The section has one row once content is set, and none before.
        return content == null ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.subs_series_detail_title_large_cover, parent, false);
        // The holder captures the current category id for sharing. A later setSeriesContent call
        // does not update existing holders.
        TitleHolder holder = new TitleHolder(svodCategoryId, view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards binding against a missing content holder, since update() dereferences it straight
        // away.
        if (content != null) {
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.update();
        }
    }

    @Override
    public void onGenresLoaded() {
        // Genres can arrive after the first bind, so the only row is rebound to show them.
        notifyItemChanged(0);
    }
}
