/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.welvofen.privirel.ng.ui.mediamorph

abstract class WatchableDetailsActivityExternalSyntheticApiModelOutline0
