/*
 * Shows a front-page carousel of audio book items for one view code block and opens the audio-only
 * player when an item is tapped. createAdapter, overridden from FrontpageSection, wraps a list in
 * an AudioBookCarouselAdapter sized with the preferred landscape stripe item width. The inner
 * adapter maps each Watchable to the name, duration, thumbnail and colour the carousel asks for,
 * and gives both of its click handlers to playClickListener. updateData sends the list given at
 * construction back through setData.
 */
package com.welvofen.privirel.ng.ui.frontpage.content

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.welvofen.privirel.R
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.player.PlayerHelper

import privirel.model.Utility
import privirel.ng.data.Playable
import privirel.ng.data.kirja.AudioBook
import privirel.ng.mediamorph.data.ThemeDefinition
import privirel.ng.mediamorph.data.ViewCodeBlock
import privirel.ng.mediamorph.data.Watchable

class AudioSectionAdapter(
    private var context: Context,
    val block: ViewCodeBlock,
    title: String?,
    id: String,
    data: List<*>,
    theme: ThemeDefinition?,
    viewState: Bundle?
) :
    FrontpageSection(
        title,
        id,
        theme,
        context,
        viewState
    ) {

    private val TAG = AudioSectionAdapter::class.java.simpleName
    /**
     * Kept so updateData can send the same constructor list again; it is a private val and is
     * never reassigned.
     */
    private val books: List<*> = data

    override fun createAdapter(list: List<*>?): RecyclerView.Adapter<*> {
        Utility.Log.d(TAG, "createAdapter $list")
        return AudioBookCarouselAdapter(
            list,
            UiUtility.getPreferredDirectPlayLandscapeStripeItemWidth(context)
        )
    }

    private val playClickListener = View.OnClickListener { view: View ->
        Utility.Log.d(TAG, "onClickListener")
        // The as? cast yields null for views whose tag is not a Playable, and the is-check below
        // then skips them without opening anything.
        val playable = view.tag as? Playable
        // Items of this section are expected to be audio books
        if (playable is Watchable) {
            // The item is cast to AudioBook at this point, and this section's block goes along
            // wrapped in a Container.
            PlayerHelper.openAudioOnlyPlayer(
                playable as AudioBook,
                Container(block),
                false,
                view.context
            )
        }
    }

    fun getCodeId(): String {
        return block.codeIdentifier
    }

    fun updateData() {
        Utility.Log.d(TAG, "updateData")
        // Sends the list captured at construction, so no new items come in through this call.
        setData(books)
    }

    /**
     * Both click handlers of the carousel are playClickListener, so either tap path on an item
     * opens the same player.
     */
    private inner class AudioBookCarouselAdapter(
        data: List<*>?, width: Int
    ) : CarouselAdapter<Watchable>(
        data,
        width,
        20,
        playClickListener,
        playClickListener,
        theme
    ) {
        /**
         * Returns the item itself, which is the kind of tag playClickListener reads back and
         * checks for Playable.
         */
        override fun getTag(watchable: Watchable?): Any? {
            Utility.Log.d(TAG, "getTag")
            return watchable
        }

        override fun getName(watchable: Watchable?): CharSequence? {
            Utility.Log.d(TAG, "getName")
            // A null item gives an empty name rather than null.
            return watchable?.name ?: ""
        }

        override fun getProgress(watchable: Watchable?): Int {
            return 0
        }

        override fun getProgressMax(watchable: Watchable?): Int {
            // The maximum is the item's duration in seconds while getProgress stays 0, so a
            // 3600-second book reports 0 of 3600; a null item gives 0 for both.
            return if (watchable != null) watchable.durationInSeconds else 0
        }

        override fun getChannelName(watchable: Watchable?): String? {
            // The channel name is the item's own name, the same text as getName but null rather
            // than empty for a null item.
            return watchable?.name
        }

        override fun getChannelId(watchable: Watchable?): Int {
            return -1
        }

        override fun getProgressBarColor(watchable: Watchable?): Int {
            return R.color.link_color
        }

        override fun getSvodLogoRes(watchable: Watchable?, context: Context): Drawable? {
            return null
        }

        override fun getThumbnailUrl(watchable: Watchable?, width: Int, height: Int): String? {
            // Width is ignored and height is used twice, so a 300 by 200 slot asks for a 200 by
            // 200 image.
            return watchable?.getImageUrl(height, height)
        }

        override fun setScaleType(holder: CarouselItemViewHolder) {
            // FIT_CENTER scales the whole image inside the view and keeps its aspect ratio, so a
            // square cover is not cropped in a wider slot.
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }
}
