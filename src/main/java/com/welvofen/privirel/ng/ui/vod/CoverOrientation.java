/*
 * The two shapes a VOD cover can take: portrait or landscape.
 */
package com.welvofen.privirel.ng.ui.vod;

public enum CoverOrientation {
    Portrait,
    Landscape
}
