/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

public final class ContinueWatchingSectionAdapter$WatchedPlayableCarouselAdapter$$ExternalSyntheticBackport0 {}
