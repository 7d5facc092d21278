/*
 * Shows the details of one play item, read from the launching intent's "item" extra, as a vertical
 * list: a header row at position 0, a description row at position 1, and then either one
 * horizontal row of related items or, for a series, one row per episode. onStart asks PlayManager
 * for related content and hands the resulting pager to DetailsAdapter.setExtras. For a series, the
 * adapter also listens to the pager's item stream and asks for more items as binding nears the
 * end. Bookmark events arrive through EventBus between onCreate and onDestroy and update the play
 * positions shown in the header or episode rows. Expansion state lives in the adapter as a set of
 * row positions.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.CastingActionProvider;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.ui.LifeCycleDisposable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.play.Catchup;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;

/**
 * Hosts the details list and toolbar. It owns the adapter, so EventBus callbacks and lifecycle
 * methods can push updates into it.
 */
public class PlayDetailsActivity  extends AppCompatActivity {

    /**
     * Null when the intent has no "item" extra, in which case the adapter reports zero rows.
     */
    private PlayItem item;
    private RecyclerView root;
    /**
     * Registered as an observer of this activity's lifecycle in onCreate, and given the
     * related-content subscription in onStart.
     */
    private final LifeCycleDisposable disposable = new LifeCycleDisposable();
    private DetailsAdapter adapter;
    /**
     * Stays null until onCreateOptionsMenu sets up the cast button. A provider from an earlier
     * menu is told to stop route listening before the menu is rebuilt.
     */
    private CastingActionProvider castActionProvider = null;
    /**
     * Read once in onCreate. It decides in onCreateOptionsMenu whether the media route item is set
     * up or hidden.
     */
    private boolean castApiSupported;

    /**
     * Looks up the program's channel by id (passing null as the second argument), turns it into a
     * logo URL for the given resources, and lets Picasso load it into the view asynchronously. The
     * header and episode holders share this method.
     */
    private static void setChannelLogo(PlayProgram item, ImageView channelLogo, Resources resources) {
        Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(item.getChannelId(), null);
        String url = AppUtility.getChannelLogoUrl(channel, resources);
        Picasso.get().load(url).into(channelLogo);
    }

    /**
     * Called by EventBus for each PlayableBookmarkUpdated event while registered. The event's
     * playable is cast to PlayProgram in both branches. When the shown item matches by content id,
     * its recording takes the new play position. Otherwise every extra with the same content id is
     * updated.
     */
    @Subscribe
    public void OnPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        // Notify the change(s) in data set (we should just update the playPosition)
        if (item instanceof PlayProgram && ((PlayProgram) item).getContentId().equals(event.playable.getContentId())) {
            // Current playable item has been updated. Change header!
            ((PlayProgram) item).getRecording().setPlayPosition(((PlayProgram) event.playable).getRecording().getPlayPosition());
            // Row 0 is the header, whose progress bar shows the play position, so only that row is
            // rebound.
            adapter.notifyItemChanged(0);
        } else if (adapter.getExtras() != null) {
            // The raw list is cast item by item to PlayProgram, so every extra is expected to be a
            // program.
            List extras = adapter.getExtras().getItems();
            for (int i = 0; i < extras.size(); i++) {
                PlayProgram item = (PlayProgram) extras.get(i);

                if (item.getContentId().equals(event.playable.getContentId())) {
                    // Found the change
                    item.getRecording().setPlayPosition(((PlayProgram) event.playable).getRecording().getPlayPosition());
                    // Extra i is bound at adapter position i + 2, after the header and description
                    // rows. For example, the third episode (i = 2) is refreshed at row 4.
                    adapter.notifyItemChanged(i + 2);
                }
            }
        }
    }

    /**
     * Passes the requested override through AppUtility, together with the base context, before
     * handing it to the framework.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(this.getBaseContext(), overrideConfiguration));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's current locale, so resources loaded by this
        // activity resolve in that locale.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before any content is shown lets bookmark updates reach this screen for its
        // whole life; onDestroy undoes it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.play_details);

        getLifecycle().addObserver(disposable);

        // Devices whose portrait_only resource is true are locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        item = getIntent().getParcelableExtra("item");

        root = findViewById(R.id.root);
        root.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without extras, so only the header and description rows appear until
        // onStart's request delivers a pager.
        adapter = new DetailsAdapter(item);
        root.setAdapter(adapter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is enabled but set empty, so the toolbar shows only the up button and menu
            // items.
            actionBar.setTitle("");
        }

        castApiSupported = CastConnectionManager.getInstance().isCastApiSupported();
    }

    /**
     * Can run more than once per activity. The previous provider stops route listening before a
     * new one replaces it. Setup failure or missing cast support disables and hides the media
     * route item. Returning true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (castActionProvider != null) {
            castActionProvider.stopRouteListening();
        }

        getMenuInflater().inflate(R.menu.action_menu, menu);
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (castApiSupported) {
            try {
                CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
                // Relies on the menu item declaring a CastingActionProvider. A different or null
                // provider makes these calls throw, which lands in the catch block and hides the
                // item.
                castActionProvider = (CastingActionProvider) MenuItemCompat.getActionProvider(item);
                castActionProvider.initialize(getSupportFragmentManager(), this);
            } catch (Exception ex) {
                // Casting could not be set up, hide the button
                item.setEnabled(false);
                item.setVisible(false);
            }
        } else {
            item.setEnabled(false);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate, so no bookmark events are delivered after
        // destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow behaves like the back button.
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including each return from the player.
        PrivirelAnalytics.INSTANCE.logScreenView("play-details");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Related content is fetched again on every start. A successful result replaces the
        // adapter's pager. Errors are swallowed, leaving only the header and description rows.
        disposable.add(
                PlayManager.getInstance()
                    .getRelatedContent(item)
                    .subscribe(
                        pager -> adapter.setExtras(pager),
                        throwable -> {
                        }));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disposes the adapter's series pager subscription so no change notifications arrive while
        // stopped. The next onStart supplies a fresh pager through setExtras.
        adapter.stop();
    }

    /**
     * Uses layout resource ids as view types, so the same id drives both getItemViewType and the
     * inflation in onCreateViewHolder.
     */
    private static class DetailsAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Holds the adapter positions whose text is expanded: position 1 for the description,
         * positions 2 and up for episodes.
         */
        private Set expanded = new HashSet<Integer>();
        /**
         * Subscription to the series pager's item stream. It is set only for series.
         */
        private Disposable disposable;
        private PlayItem item;
        /**
         * Null until onStart's request succeeds.
         */
        private PlayPager extras;

        DetailsAdapter(PlayItem item) {
            this.item = item;
        }

        /**
         * Adds or removes the position, then rebinds that row so its holder reads the new state.
         * With the raw Set, remove(position) boxes the int and removes that Integer value, not an
         * index.
         */
        private void toggleExpanded(int position) {
            if (expanded.contains(position)) {
                expanded.remove(position);
            } else {
                expanded.add(position);
            }

            notifyItemChanged(position);
        }

        public PlayPager getExtras() {
            return extras;
        }

        @Override
        public int getItemCount() {
            // Without an item nothing is shown, not even the two fixed rows.
            if (item == null) {
                return 0;
            }

            // Worked counts: a series with 12 loaded episodes gives 12 + 2 = 14 rows; a movie with
            // a non-empty related pager gives 1 + 2 = 3; without extras the result is 2.
            int count = 0;
            if (item instanceof PlaySeries) {
                if (extras != null) {
                    count = extras.getItems().size();
                }
            } else {
                if (extras != null && !extras.getItems().isEmpty()) {
                    count = 1;
                }
            }
            // Add header(s)
            count += 2;

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Series and movies use different header layouts, but onCreateViewHolder builds a
            // MovieHeaderHolder for both.
            if (position == 0) {
                if (item instanceof PlaySeries) {
                    return R.layout.play_details_series_header;
                } else {
                    return R.layout.play_details_movie_header;
                }
            } else if (position == 1) {
                return R.layout.play_details_description;
            }

            // From position 2 on, a series shows episode rows. Anything else shows the single
            // similar row.
            if (item instanceof PlaySeries) {
                return R.layout.play_details_episode;
            } else {
                return R.layout.play_details_similar;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (item instanceof PlaySeries) {
                // Binding any row past size - 8 asks for more episodes. For example, with 20
                // loaded items, binding position 13 or later calls loadMore. With fewer than 8
                // items, every row, including the header, qualifies.
                if (extras != null && position > extras.getItems().size() - 8) {
                    extras.loadMore();
                }
            }

            // The expansion state must be set before bind, because the holders read it there to
            // pick their heights.
            holder.expanded = expanded.contains(position);
            Object data = null;
            if (position < 2) {
                data = item;
            } else if (holder instanceof EpisodeHolder) {
                ((EpisodeHolder) holder).descriptionArea.setTag(position);
                // Subtracting the two fixed rows maps the row to its pager index.
                data = extras.getItems().get(position - 2);
            } else if (holder instanceof SimilarHolder) {
                // The similar row receives the whole pager and fills its own horizontal list from
                // it.
                data = extras;
            } else {
                return;
            }

            holder.bind(data);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is itself a layout id, so it can be inflated directly.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.play_details_movie_header || viewType == R.layout.play_details_series_header) {
                return new MovieHeaderHolder(rootView);
            } else if (viewType == R.layout.play_details_description) {
                DescriptionHolder holder = new DescriptionHolder(parent, rootView);
                // The description always sits at position 1, so its toggle uses a fixed position
                // rather than a tag.
                holder.itemView.setOnClickListener(v -> toggleExpanded(1));
                return holder;
            } else if (viewType == R.layout.play_details_episode) {
                // Each episode holder keeps the pager that is current when it is created, and uses
                // it to build playlists on cover taps.
                EpisodeHolder holder = new EpisodeHolder(parent, rootView, extras);
                holder.descriptionArea.setOnClickListener(v -> {
                    Integer position = (Integer) v.getTag();
                    if (position != null) {
                        toggleExpanded(position);
                    }
                });

                return holder;
            } else if (viewType == R.layout.play_details_similar) {
                return new SimilarHolder(parent, rootView, item);
            } else {
                // Only the four layout ids returned by getItemViewType are expected here.
                throw new IllegalArgumentException();
            }
        }

        /**
         * Ends any earlier series subscription before switching pagers, so an old pager cannot
         * trigger refreshes. For a series, extras must be non-null, since its item stream is
         * subscribed right away. The full refresh is needed because the row count and the similar
         * row both depend on extras.
         */
        public void setExtras(PlayPager extras) {
            stop();

            this.extras = extras;

            if (item instanceof PlaySeries) {
                disposable = extras.itemsObservable().subscribe(e -> notifyDataSetChanged());
            }
            notifyDataSetChanged();
        }

        public void stop() {
            // Safe to call repeatedly: a null or already disposed subscription is left alone.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    /**
     * Shared base for all rows. The adapter sets expanded before each bind. bind takes Object so
     * the adapter can dispatch to every holder the same way, and each subclass casts the data to
     * its own type.
     */
    private abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public boolean expanded;

        public abstract void bind(Object data);

        public ViewHolder(@NonNull View rootView) {
            super(rootView);
        }
    }

    /**
     * Serves both the movie and the series header layouts. Length and stars are null-checked, so a
     * layout may leave those views out.
     */
    private static class MovieHeaderHolder extends ViewHolder {
        private final ImageView cover;
        private final TextView length;
        private final TextView stars;
        private final ProgressBar progress;
        private final ImageView channelLogo;

        MovieHeaderHolder(@NonNull View rootView) {
            super(rootView);

            cover = rootView.findViewById(R.id.cover);
            // Twice the standard play elevation, which draws the header above the description row
            // (single elevation).
            rootView.setElevation(rootView.getResources().getDimensionPixelSize(R.dimen.play_elevation) * 2);

            // Only program headers start playback. Tapping a series header cover does nothing.
            cover.setOnClickListener(view -> {
                if (view.getTag() instanceof PlayProgram) {
                    PlayerHelper.openCatchupPlayer(view.getContext(), (PlayProgram)view.getTag(), new Container(null, null, null, "play-details"));
                }
            });
            length = rootView.findViewById(R.id.length);
            stars = rootView.findViewById(R.id.star_rating);
            progress = rootView.findViewById(R.id.progress);
            channelLogo = rootView.findViewById(R.id.channel_logo);
        }

        @Override
        public void bind(Object data) {
            bind((PlayItem)data);
        }

        public void bind(PlayItem item) {
            // The tag must be set on every bind, since the shared click listener reads the item
            // from it.
            cover.setTag(item);

            List<Photo> photos = null;
            //Movie and Series (and their episodes)
            if (item.getBackgroundImage() != null) {
                // The background image is preferred over the cover image, and only the first photo
                // is used.
                photos = item.getBackgroundImage().getPhotos();
            }else if (item.getCoverImage() != null){
                photos = item.getCoverImage().getPhotos();
            }

            if (photos != null && !Utility.isEmpty(photos)) {
                Picasso.get().load(photos.get(0).getUrl()).placeholder(R.drawable.play_item_placeholder).into(cover);
            } else {
                cover.setImageResource(R.drawable.play_item_placeholder);
            }

            // set content description for Accessibility
            if(cover != null){
                cover.setContentDescription(item.getTitle());
                // Gives accessibility services a "to play" label for the click action on the
                // cover.
                ViewCompat.replaceAccessibilityAction(
                        cover,
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                        cover.getContext().getString(R.string.accessibility_action_to_play),
                        null);
            }

            if (item instanceof PlayProgram) {
                PlayProgram program = (PlayProgram) item;
                if (length != null) {
                    length.setText(AppUtility.getFormattedDuration(itemView.getContext(), program.getDuration()));
                }

                if (stars != null) {
                    if (program.getStarRating() != null) {
                        stars.setText(String.valueOf(program.getStarRating()));
                    } else {
                        stars.setVisibility(View.GONE);
                    }
                }

                // The play position is divided by 1000 to match the seconds scale of the maximum.
                // For example, a stored position of 90000 becomes progress 90.
                progress.setMax(program.getDurationInSeconds());
                progress.setProgress(program.getRecording().getPlayPosition().intValue() / 1000);

                PlayDetailsActivity.setChannelLogo(program, channelLogo, itemView.getResources());
            }
        }
    }

    /**
     * Gives the description row an explicit height: either a collapsed preview or the full text,
     * computed by measuring its child views offscreen.
     */
    private static class DescriptionHolder extends ViewHolder {
        private final TextView title;
        private final TextView genre;
        private final TextView remainingTime;
        private final TextView description;
        private final TextView people;
        private final LinearLayout contentRating;
        private final int itemMaxWidth;

        DescriptionHolder(ViewGroup parent, @NonNull View rootView) {
            super(rootView);

            rootView.setElevation(rootView.getResources().getDimensionPixelSize(R.dimen.play_elevation));
            title = rootView.findViewById(R.id.title);
            genre = rootView.findViewById(R.id.genre);
            remainingTime = rootView.findViewById(R.id.remaining_time);
            description = rootView.findViewById(R.id.description);
            people = rootView.findViewById(R.id.people);
            contentRating = rootView.findViewById(R.id.content_rating);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
            // The width available to text, taken from the parent's width when the holder is
            // created. For example, a 1080 px parent with 48 px margins on each side gives 984.
            itemMaxWidth = parent.getWidth() - lp.leftMargin - lp.rightMargin;
        }

        /**
         * The text's one-line bounds height approximates a line. Multiplying by 2.5 leaves room
         * for about two and a half lines: 40 px bounds add 100 px. For a series, that amount is
         * added to the title height and the description's top margin.
         */
        private int determineCollapsedHeight(boolean isSeries) {
            String testText = (String) description.getText();
            Rect bounds = new Rect();
            description.getPaint().getTextBounds(testText, 0, testText.length(), bounds);

            int height = 0;
            if (isSeries) {
                // Series have no metadata
                // Measured only, its height is not counted
                getHeight(description, itemMaxWidth);
                height = getHeight(title, itemMaxWidth);
                height += ((ViewGroup.MarginLayoutParams) description.getLayoutParams()).topMargin;
                height += (int) (bounds.height() * 2.5);
            } else {
                // Measured only, its height is not counted
                getHeight(people, itemMaxWidth);
                height = getHeight(title, itemMaxWidth);
                height += getHeight(description, itemMaxWidth);
                height += getHeight(remainingTime, itemMaxWidth);
                height += getHeight(genre, itemMaxWidth);
                height += ((ViewGroup.MarginLayoutParams) people.getLayoutParams()).topMargin;
                height += (int) (bounds.height() * 2.5);
            }

            return height;
        }

        /**
         * Sums the measured height of each child, including its margins, plus the title's top
         * margin. Series count only title and description, while programs also count remaining
         * time, genre, people and content ratings.
         */
        private int determineFullHeight(boolean isSeries) {
            int height = 0;
            if (isSeries) {
                // Series have no metadata
                height = getHeight(title, itemMaxWidth);
                height += getHeight(description, itemMaxWidth);
                height += ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin;
            } else {
                height = getHeight(title, itemMaxWidth);
                height += getHeight(description, itemMaxWidth);
                height += getHeight(remainingTime, itemMaxWidth);
                height += getHeight(genre, itemMaxWidth);
                height += getHeight(people, itemMaxWidth);
                height += getHeight(contentRating, itemMaxWidth);
                height += ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin;
            }

            return height;
        }

        private String getPeople(PlayProgram program) {
            // Directors come first, then actors, each as "first last". The whole sequence is
            // collected synchronously from in-memory lists. For example, one director and two
            // actors become "A B, C D, E F".
            List<String> names = Observable.fromIterable(program.getDirectors())
                    .concatWith(Observable.fromIterable(program.getActors())).map(p -> p.getFirstName() + " " + p.getLastName()).toList().blockingGet();

            return TextUtils.join(", ", names);
        }

        @Override
        public void bind(Object data) {
            bind((PlayItem) data);
        }

        public void bind(PlayItem item) {
            title.setText(item.getTitle());

            boolean isSeries = item instanceof PlaySeries;
            // Series show only title and description, so the program metadata views are hidden.
            if (isSeries) {
                genre.setVisibility(View.GONE);
                remainingTime.setVisibility(View.GONE);
                people.setVisibility(View.GONE);
            } else {
                // Genre names are joined with commas, and the view is hidden when the result is
                // empty.
                List<String> genres = Observable.fromIterable(item.getGenres()).map(g -> g.getName()).toList().blockingGet();
                String genresAsString = TextUtils.join(", ", genres);
                if (!TextUtils.isEmpty(genresAsString)) {
                    genre.setText(genresAsString);
                    genre.setVisibility(View.VISIBLE);
                } else {
                    genre.setVisibility(View.GONE);
                }

                remainingTime.setVisibility(View.VISIBLE);

                PlayProgram program = (PlayProgram) item;
                final Catchup catchup = program.getCatchup();
                // The expiry text is computed against the current time and the catchup end. It
                // reads the catchup directly, so a program must carry one.
                remainingTime.setText(AppUtility.getExpirationTimeText(remainingTime.getResources(), new Date(), catchup.getValidTo()));

                String people = getPeople(program);
                if (!TextUtils.isEmpty(people)) {
                    // The names are placed into a string template and then parsed as HTML, so
                    // markup in the resource is rendered.
                    String template = this.people.getResources().getString(R.string.play_details_people_template, people);
                    this.people.setText(Html.fromHtml(template));
                    this.people.setVisibility(View.VISIBLE);
                } else {
                    this.people.setVisibility(View.GONE);
                }
                addContentRatings(contentRating, program);
            }

            description.setText(item.getDescription());

            // If description is missing, no need for expanded view!
            if (TextUtils.isEmpty(item.getDescription()) && this.people.getVisibility() == View.GONE) {
                itemView.setOnClickListener(null);
                expanded = true;
            }

            // getHeight measures a view only while its measured height is zero, so later binds
            // reuse earlier measurements.
            int fullHeight = determineFullHeight(isSeries);
            int collapsedHeight = determineCollapsedHeight(isSeries);

            if (this.expanded) {
                itemView.getLayoutParams().height = fullHeight;
            } else {
                itemView.getLayoutParams().height = collapsedHeight;
            }
        }
    }

    /**
     * Episode rows show a 16:9 cover beside a description area that is folded to the cover's
     * height unless the row is expanded.
     */
    private static class EpisodeHolder extends ViewHolder {
        private final ImageView cover;
        private final View coverArea;
        private final TextView description;
        private final TextView title;
        private final ProgressBar progress;
        private final TextView duration;
        private final View descriptionArea;
        private final LinearLayout contentRating;
        private final ImageView channelLogo;
        private final int foldedHeight;
        private final PlayPager extras;

        EpisodeHolder(ViewGroup parent, @NonNull View rootView, PlayPager extras) {
            super(rootView);

            cover = rootView.findViewById(R.id.cover);
            coverArea = rootView.findViewById(R.id.cover_area);
            // Clips the cover area to its outline, so the image follows the background shape.
            coverArea.setClipToOutline(true);

            description = rootView.findViewById(R.id.description);
            title = rootView.findViewById(R.id.title);
            progress = rootView.findViewById(R.id.progress);
            duration = rootView.findViewById(R.id.duration);
            descriptionArea = rootView.findViewById(R.id.episode_description_area);
            contentRating = rootView.findViewById(R.id.content_rating);
            channelLogo = rootView.findViewById(R.id.channel_logo);
            this.extras = extras;

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)coverArea.getLayoutParams();
            int itemWidth = parent.getWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight();

            // Sized to the cover area's 16:9 height. For example, an item width of 1000 px with a
            // 0.4 width percent gives 400 px wide and 400 × 9 / 16 = 225 px high.
            foldedHeight = (int) ((float)itemWidth * lp.matchConstraintPercentWidth * 9 / 16);

            // Handle events for cover
            cover.setOnClickListener(view -> {
                PlayProgram program = (PlayProgram) view.getTag();
                if (program != null) {
                    List<PlayProgram> data = new ArrayList<>();
                    data.add(program);

                    if (extras != null && !Utility.isEmpty(extras.getItems())) {
                        // Add rest of the programs (if any)
                        boolean added = false;
                        for (PlayItem playItem : (List<PlayItem>) extras.getItems()) {
                            if (added && playItem instanceof PlayProgram) {
                                data.add((PlayProgram) playItem);
                            } else if (!added && playItem instanceof PlayProgram && playItem.getPlayItemId() == program.getProgramId()) {
                                added = true;
                            }
                        }
                    }

                    PlayerHelper.openCatchupPlayer(view.getContext(), new Playlist(data), new Container(null, null, null, "play-details"));
                }
            });
        }

        @Override
        public void bind(Object data) {
            bind((PlayItem) data);
        }

        public void bind(PlayItem program) {
            if (program.getCoverImage() == null) {
                // Without a cover image, the placeholder is shown. With photos, the first one is
                // loaded.
                cover.setImageResource(R.drawable.program_details_placeholder);
            } else {
                List<Photo> photos = program.getCoverImage().getPhotos();
                if (!Utility.isEmpty(photos)) {
                    Picasso.get().load(photos.get(0).getUrl()).placeholder(R.drawable.program_details_placeholder).into(cover);
                }
            }

            description.setText(program.getDescription());
            // The cover click listener reads the episode from this tag.
            cover.setTag(program);

            if (program instanceof PlayProgram) {
                title.setText(PlayUtils.getTitle(program, title.getResources()));

                PlayProgram episode = (PlayProgram) program;
                progress.setMax(episode.getDurationInSeconds());
                progress.setProgress(episode.getRecording().getPlayPosition().intValue() / 1000);

                final Catchup catchup = episode.getCatchup();

                // Duration and expiry are merged into one localized string.
                duration.setText(duration.getResources().getString(R.string.play_episode_duration_expiration,
                        AppUtility.getFormattedDuration(duration.getContext(), episode.getDuration()),
                        AppUtility.getExpirationTimeText(duration.getResources(), new Date(), catchup.getValidTo())));

                addContentRatings(contentRating, episode);

                setChannelLogo(episode, channelLogo, itemView.getResources());
            }

            // Expanded rows let the description grow to fit. Folded rows match the cover height
            // computed in the constructor.
            if (expanded) {
                descriptionArea.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                descriptionArea.getLayoutParams().height = foldedHeight;
            }
        }
    }

    /**
     * Shows related items as a horizontal list with a tappable title that opens the full grid.
     */
    private static class SimilarHolder extends ViewHolder {
        private final RecyclerView list;
        private final PlayItemAdapter adapter;

        SimilarHolder(ViewGroup parent, @NonNull View rootView, PlayItem related) {
            super(rootView);

            list = rootView.findViewById(R.id.list);

            Context context = list.getContext();
            list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            ViewGroup.LayoutParams lp = list.getLayoutParams();
            // The height is at least a 16:9 frame for an item about 1/1.9 of the parent's width.
            // For example, 1080 / 1.9 × 9 / 16 ≈ 319 px, unless the layout height is already
            // larger.
            lp.height = Math.max((int) ((double) parent.getWidth() / 1.9 * 9 / 16), lp.height);

            adapter = new PlayItemAdapter();
            // The item adapter receives the final row height so its items can size to match.
            adapter.setHeight(lp.height);
            list.setAdapter(adapter);

            // Add item margins, with wider outer margins at both ends
            int margin = context.getResources().getDimensionPixelSize(R.dimen.play_margin);

            // 20 dp converted to pixels. At a density of 3 this is 60 px.
            int outerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
            // Every item gets the standard right margin. The first item gets the wide left margin,
            // and the last item a wide right margin instead. A single item gets the wide left
            // margin and the standard right one.
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int pos = parent.getChildAdapterPosition(view);

                    outRect.right = margin;
                    if (pos == 0) {
                        outRect.left = outerMargin;
                    } else if (pos == parent.getAdapter().getItemCount() - 1) {
                        outRect.right = outerMargin;
                    }
                }
            });

            // Set title
            TextView title = rootView.findViewById(R.id.title);
            // Only movies and series change the title text. Other types keep the layout's default.
            if (related.getType() == RestProgram.Type.movie) {
                title.setText(R.string.play_details_similar_movies);
            } else if (related.getType() == RestProgram.Type.series) {
                title.setText(R.string.play_title_series_episodes);
            }
            // Opens the grid screen with the same related item and the title that is currently
            // shown.
            title.setOnClickListener(v -> {
                Intent intent = new Intent(context, PlayGridActivity.class);
                intent.putExtra("related_item", related);
                intent.putExtra("title", title.getText());
                context.startActivity(intent);
            });
        }

        public void bind(PlayPager pager) {
            // The pager is handed to the inner adapter, which fills the horizontal list from it.
            adapter.setPager(pager);
        }

        @Override
        public void bind(Object data) {
            bind((PlayPager) data);
        }
    }

    /**
     * Measures the width up to maxWidth with an unbounded height, and only when the view has not
     * been measured yet. It returns the height plus the vertical margins: for example, margins of
     * 8 and 4 around 50 px give 62. The view's layout params must be MarginLayoutParams.
     */
    private static int getHeight(View view, int maxWidth) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if (view.getMeasuredHeight() == 0) {
            view.measure(widthSpec, heightSpec);
        }

        return lp.topMargin + lp.bottomMargin + view.getMeasuredHeight();
    }

    private static void addContentRatings (LinearLayout contentRating , Program item) {
        // Defaults to an empty list, so the icon helper never receives null ratings.
        List contentRatings = Collections.emptyList();
        if (item.getContentRating() != null) {
            contentRatings = item.getContentRating();
        }

        String ageLimit = item.getAgeLimit();
        // Without an explicit age limit, it is taken from group 2 of AppUtility's match on the
        // program name, if that match succeeds.
        if (ageLimit == null) {
            Matcher contentMatcher = AppUtility.getContentNameMatcher(item.getName());
            if (contentMatcher != null) {
                ageLimit = contentMatcher.group(2);
            }
        }
        VodContentIconHelper contentIconHelper = new VodContentIconHelper(ageLimit, contentRatings);

        // Holders are recycled, so the icons from a previous bind are cleared first. The age icon
        // is added before the content icons.
        contentRating.removeAllViews();
        Context context = contentRating.getContext();

        ImageView ageRatingIcon = contentIconHelper.getAgeRatingIcon(context, R.dimen.play_content_rating_icon_size, R.dimen.play_content_rating_icon_padding);

        if (ageRatingIcon != null){
            contentRating.addView(ageRatingIcon);
        }

        List<ImageView> contentIcons = contentIconHelper.getContentRatingIcons(context, R.dimen.play_content_rating_icon_size, R.dimen.play_content_rating_icon_padding);
        for (ImageView icon : contentIcons) {
            contentRating.addView(icon);
        }
    }

}
