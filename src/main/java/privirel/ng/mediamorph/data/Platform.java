/*
 * Lists the platform identifiers the client can name, with NONE as a value meaning no platform.
 */
package privirel.ng.mediamorph.data;

public enum Platform {

    STB_PORTAL_NETGEM,

    STB_PORTAL_PACE,

    ELISAVIIHDE_NETGEM,

    ELISAFI_CABLE_TV,

    ELISAVIIHDE_PACE,

    SIGNUP,

    SIGNUP_AGNES,

    INTRA,

    INTRA_AGNES,

    OMAELISA,

	STB_PORTAL_AGNES,

    VIIHDEONLINE,

    NOTFORONLINE,

    ELISAVIIHDE_AGNES,

    WEBSHOP,

    ELISAVIIHDE_FI_PAYTV,

    ELISAVIIHDE_FI_SVOD_LIBRARY,

    NONE
}
