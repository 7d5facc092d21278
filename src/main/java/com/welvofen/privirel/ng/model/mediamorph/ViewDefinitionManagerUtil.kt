package com.welvofen.privirel.ng.model.mediamorph

import android.net.Uri
import privirel.ng.hal.Link
import privirel.ng.mediamorph.data.BlockListAsyncResource
import privirel.ng.mediamorph.data.ThemeDefinition
import privirel.ng.mediamorph.data.ViewDefinition
import privirel.ng.mediamorph.data.Watchable
import privirel.ng.mediamorph.data.WatchableAsyncResource
import privirel.ng.mediamorph.data.WatchableInformationBlock

object ViewDefinitionManagerUtil
{

    /**
     * Generates a default view definition for the given watchable in case it can't be resolved
     * from the mediamorph API.
     *
     * @param url The self url of the watchable
     * @param type The information block type (e.g. "filmInformationBlock" or "seriesInformationBlock")
     * @return A new view definition
     */
	fun createDefaultDetailsViewViewDefinitionForWatchableUrl(url: String, type: String): ViewDefinition
    {
        val infoBlock: WatchableInformationBlock = WatchableInformationBlock()

        infoBlock.setContent(WatchableAsyncResource.createForLink(url))
        infoBlock.setType(type)

        val blocks: BlockListAsyncResource = BlockListAsyncResource.createForBlocks(listOf(infoBlock))

        val viewDefinition: ViewDefinition = ViewDefinition()
        // The fixed id lets this fallback be told apart from view definitions resolved from the
        // API.
        viewDefinition.setId("fallback-details-view-android")
        // The self link encodes url and type so the same definition can be rebuilt from the link
        // alone.
        viewDefinition.setSelf(Link(getDefaultViewUrlForWatchableUrl(url, type)))
        viewDefinition.setTheme(ThemeDefinition.createDarkThemeDefinition())
        viewDefinition.setBlocks(blocks)
        return viewDefinition
    }

    /**
     * Figures out the default local view url for the given watchable.
     *
     * @param watchable The watchable
     * @return An url that can be used to resolve a [createDefaultDetailsViewViewDefinitionForWatchableUrl]
     * result using [getWatchableUrlFromDefaultDetailsViewUrl] and [getTypeFromDefaultDetailsViewUrl]
     */
    fun getDefaultDetailsViewUrlForWatchable(watchable: Watchable): String {
        var id: String? = watchable.getSelf().getHref()

        // Seasons and episodes with a series open the series page instead of their own.
        if (isSeasonOrEpisode(watchable))
        {
            if (watchable.getSeries() != null)
            {
                id = null
            }
        }
        if (id == null)
        {
            // Reached only for a season or episode that has a series, or when the self href was
            // null; in the second case a null series throws here.
            id = watchable.getSeries().getLink().getHref()!!
        }
        var watchableType: String? = null
        // Everything except a season or episode with a series is shown as a film; for example an
        // episode with a series gets "seriesInformationBlock".
        if (!isSeasonOrEpisode(watchable) || watchable.getSeries() == null)
        {
            watchableType = "filmInformationBlock"
        }
        return getDefaultViewUrlForWatchableUrl(
            id,
            if (watchableType != null) watchableType else "seriesInformationBlock"
        )
    }

    fun getWatchableUrlFromDefaultDetailsViewUrl(url: String): String?
    {
       // Returns null when the url lacks the parameter.
       return Uri.parse(url).getQueryParameter("watchableUrl")
    }

    fun getTypeFromDefaultDetailsViewUrl(url: String): String?
    {
        return Uri.parse(url).getQueryParameter("type")
    }

    private fun getDefaultViewUrlForWatchableUrl(watchableUrl: String, watchableType: String?): String
    {
        return Uri.parse("static://fallbackdetailspage")
            .buildUpon()
            .appendQueryParameter("watchableUrl", watchableUrl)
            .appendQueryParameter("type", watchableType)
            .build()
            .toString()
    }

    private fun isSeasonOrEpisode(watchable: Watchable): Boolean
    {
        return "season" == watchable.getType() || "episode" == watchable.getType()
    }
}
