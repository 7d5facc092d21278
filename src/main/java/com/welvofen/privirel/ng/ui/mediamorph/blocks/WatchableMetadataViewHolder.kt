/*
 * Shows a watchable item's languages, subtitles, directors and actors inside a RecyclerView row,
 * using a ComposeView. The constructor subscribes to the model's cast, metadata and watchable
 * streams and writes the results into LiveData fields. The Compose content reads those fields
 * through observeAsState, so it recomposes whenever they change. bind() must run before anything
 * is drawn, and stop() ends the subscriptions. Tapping a person's name opens SearchActivity with
 * that name as the query.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks

import android.content.Intent
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel
import com.welvofen.privirel.ng.ui.search.SearchActivity
import com.welvofen.privirel.ui.compose.ElisaTextStyles
import com.google.accompanist.flowlayout.FlowRow
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList
import privirel.ng.mediamorph.data.Metadata
import privirel.ng.mediamorph.data.Person
import privirel.ng.mediamorph.data.ThemeDefinition
import privirel.ng.mediamorph.data.Watchable

/**
 * When theme is null, every text colour falls back to Color.Unspecified.
 */
class WatchableMetadataViewHolder(
    view: View,
    private val theme: ThemeEvaluator?,
    model: WatchableDetailsModel,
) : RecyclerView.ViewHolder(view) {

    /**
     * Holds both model subscriptions so that stop() can dispose of them together.
     */
    private val disposable = CompositeDisposable()
    /**
     * Each LiveData starts as an empty list, so every section stays hidden until the streams emit.
     */
    private val castLiveData = MutableLiveData<List<Person>>(emptyList())
    private val languagesLiveData = MutableLiveData<List<String>>(emptyList())
    private val subtitlesLiveData = MutableLiveData<List<String>>(emptyList())

    // UI components
    private val actorsComposeView: ComposeView = view.findViewById(R.id.actors_compose)!!
    private val actorAdapter =
        MetadataActorAdapter(
            itemView.context,
            theme,
        )

    private val linkColor: Int

    init {
        // The composition is disposed when the view tree's lifecycle owner is destroyed, not when
        // the row is detached during scrolling.
        actorsComposeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )

        theme?.apply(
            ThemeDefinition.Color.NEUTRAL_600,
        )

        linkColor = theme?.getColor(ThemeDefinition.Color.LINK) ?: 0

        val castDisposable =
            model.observeCast().subscribe {
                updateCastData(
                    it.orElse(ArrayList()),
                )
            }

        val metadataDisposable =
            Observable.combineLatest(
                model.observeMetadata(),
                model.observeWatchable(),
            ) { metadata, watchable -> Pair(metadata, watchable) }
                .subscribe { (metadata, watchable) ->
                    watchable.ifPresent { wtb -> updateMetadata(metadata.orElse(null), wtb) }
                }

        // Subscriptions are created only here, once per holder. After stop() clears them, nothing
        // re-subscribes.
        disposable.addAll(castDisposable, metadataDisposable)
    }

    private fun updateCastData(cast: List<Person>) {
        castLiveData.value = cast
    }

    private fun updateMetadata(
        metadata: Metadata?,
        watchable: Watchable,
    ) {
        // Without metadata, both language lists are cleared, which hides their sections.
        if (metadata == null) {
            languagesLiveData.value = emptyList()
            subtitlesLiveData.value = emptyList()
            return
        }

        subtitlesLiveData.value = metadata.subtitleLanguages ?: emptyList()
        // Audio track languages take priority, and originalLanguages is used only when audioTracks
        // is null. For example, tracks [fi, en] show "fi, en". An empty audioTracks list gives an
        // empty result and hides the section instead of falling back.
        languagesLiveData.value =
            metadata.audioTracks?.map { it.language } ?: watchable.originalLanguages ?: emptyList()
    }

    @Composable
    private fun MetadataComposable() {
        val languages by languagesLiveData.observeAsState(emptyList())
        val subtitles by subtitlesLiveData.observeAsState(emptyList())
        val cast by castLiveData.observeAsState(emptyList())

        // Splitting on isDirector puts each person in exactly one of the two sections.
        val directors = cast.filter { it.isDirector }
        val actors = cast.filter { !it.isDirector }

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (languages.isNotEmpty()) {
                // The count chooses the plural form. One language gets the singular title, and
                // three get the plural.
                val title =
                    itemView.resources.getQuantityString(
                        R.plurals.languages_title_plural,
                        languages.size,
                    )
                LanguageList(title, languages)
            }

            if (subtitles.isNotEmpty()) {
                val title =
                    itemView.resources.getQuantityString(
                        R.plurals.subtitles_title_plural,
                        subtitles.size,
                    )
                LanguageList(title, subtitles)
            }

            if (directors.isNotEmpty()) {
                val title =
                    itemView.resources.getQuantityString(
                        R.plurals.director_title_plural,
                        directors.size,
                    )
                CastSection(title, directors)
            }

            if (actors.isNotEmpty()) {
                val title =
                    itemView.resources.getQuantityString(
                        R.plurals.actor_title_plural,
                        actors.size,
                    )
                CastSection(title, actors)
            }
        }
    }

    @Composable
    private fun CastSection(
        title: String,
        persons: List<Person>,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is drawn in the neutral colour, and the names below it in the link colour.
            ElisaTextStyles.TextH4Mobile(
                text = title,
                color = theme?.getColor(ThemeDefinition.Color.NEUTRAL_600)?.let { Color(it) }
                    ?: Color.Unspecified,
            )

            // Names wrap onto new rows when they do not fit the width, with 16dp between them on
            // both axes.
            FlowRow(
                mainAxisSpacing = 16.dp,
                crossAxisSpacing = 16.dp
            ) {
                persons.forEach { person ->
                    ElisaTextStyles.TextBodyMMobile(
                        text = person.name,
                        modifier = Modifier.clickable {
                            // Sends an ACTION_SEARCH intent with the person's name in the "query"
                            // extra, so the search runs on that exact name.
                            val intent = Intent(itemView.context, SearchActivity::class.java)
                            intent.action = Intent.ACTION_SEARCH
                            intent.putExtra("query", person.name)
                            itemView.context.startActivity(intent)
                        },
                        color = theme?.getColor(ThemeDefinition.Color.LINK)?.let { Color(it) }
                            ?: Color.Unspecified,
                    )
                }
            }
        }
    }

    @Composable
    private fun LanguageList(
        title: String,
        languages: List<String>,
    ) {
        // Both the title and the joined list use this colour, so it is resolved once.
        val textColor =
            theme?.getColor(ThemeDefinition.Color.NEUTRAL_600)?.let { Color(it) }
                ?: Color.Unspecified

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ElisaTextStyles.TextH4Mobile(
                text = title,
                color = textColor,
            )
            ElisaTextStyles.TextBodyMMobile(
                text = languages.joinToString(", "),
                color = textColor,
            )
        }
    }

    fun bind() {
        // Each call replaces the previous content. The content takes no arguments and draws only
        // from this holder's LiveData.
        actorsComposeView.setContent {
            MetadataComposable()
        }
    }

    fun stop() {
        // clear() disposes of both subscriptions but leaves the container reusable. The LiveData
        // keeps its last values, so the UI stays frozen at what it showed.
        disposable.clear()
    }
}
