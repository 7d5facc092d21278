/*
 * Supplies playback for audiobook playables through the VideoModel contract. getPlaybackUrl asks
 * the audiobook API for a play URL using the content id and the entertainment credentials id. It
 * then resolves that URL with UrlResolveTask, stores both URLs, registers this model for
 * background play and hands the resolved URL to the listener. Downloads are refused with an error
 * Single, and entitlement succeeds at once without a request.
 */
package com.welvofen.privirel.player.model

import android.content.Context
import com.welvofen.privirel.player.PlayerErrorEvent
import com.welvofen.privirel.ui.PrivirelApplication
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import privirel.model.CredentialManager
import privirel.model.ResolveError
import privirel.model.Utility

class AudioBookVideoModel  : VideoModel() {
    private val TAG = AudioBookVideoModel::class.java.simpleName

    /**
     * Event type name recorded when the play URL is fetched for analytics.
     */
    protected override fun getUrlGetAnalyticsEventType(): String {
        return "get_kirja_url"
    }

    public override fun getDownloadUrl(context: Context?): Single<Any> {
        return Single.error(IllegalStateException(AudioBookVideoModel::class.java.name + " is not downloadable"))
    }

    public override fun getPlaybackUrl(context: Context?, listener: PlaybackUrlListener): ListenerConnection {
        // Every callback below checks connection.isAlive first, so no result or error reaches the
        // listener once the connection is no longer alive.
        val connection = ListenerConnection(listener)

        val listener =
            object : Consumer<String> {
                @Throws(Exception::class)
                override fun accept(playUrl: String) {
                    // Margins are zeroed before the new original URL is stored.
                    marginStart = 0
                    marginEnd = 0
                    setOriginalContentUrl(playUrl)
                    UrlResolveTask().execute(
                        playUrl,
                        Utility.getUserAgentString(context),
                        object : UrlResolveTask.ResolveTaskListener {
                            override fun urlResolveFailed(resolveError: ResolveError) {
                                Utility.Log.e(TAG, "resolveError $resolveError")
                                if (connection.isAlive) {
                                    reportPlaybackUrlError(connection.listener as PlaybackUrlListener?, resolveError)
                                }
                            }
                            override fun urlResolveFinished(resolvedUrl: String?) {
                                if (connection.isAlive) {
                                    // A null resolved URL is reported as an error using a bare
                                    // Throwable with no message.
                                    if (resolvedUrl != null) {
                                        setResolvedContentUrl(resolvedUrl)

                                        // Registered before the listener is notified, so this
                                        // model is already set for background play when playback
                                        // begins.
                                        PrivirelApplication.getInstance().setVideoModelForBackgroundPlay(
                                            this@AudioBookVideoModel
                                        )

                                        (connection.listener as PlaybackUrlListener).onPlaybackUrlReceived(
                                            resolvedUrl
                                        )
                                    } else {
                                        reportPlaybackUrlError(connection.listener as PlaybackUrlListener?, Throwable())
                                    }
                                }
                            }
                        })
                }
            }

        // The id is turned into a string for the request.
        val entitlementCredentialsId =
            CredentialManager.getInstance(context).entertainmentCredentialsId
        // observeOn puts both the success consumer and the error consumer on the main thread, so
        // UrlResolveTask is started from there.
        PrivirelApplication.getInstance().audioBookApi
            .buildAudioPlayUrl(playable.getContentId(), entitlementCredentialsId.toString() + "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(listener, Consumer { throwable: Throwable ->
                Utility.Log.e(
                    TAG,
                    "urlResolveFailed $throwable"
                )
                if (connection.isAlive) {
                    reportPlaybackUrlError(connection.listener as PlaybackUrlListener?, throwable)
                }
            })

        return connection
    }

    public override fun doEntitleVideo(listener: EntitlementListener?) {
        // Entitlement is granted immediately with -1, and nothing is sent to a server.
        listener?.onVideoEntitlementSuccess(-1)
    }

    protected override fun addErrorAnalyticsParam(event: PlayerErrorEvent?) {
        // Tags error events with the content id under "wid"; a null event is skipped.
        event?.addParam("wid", playable.getContentId())
    }
}
