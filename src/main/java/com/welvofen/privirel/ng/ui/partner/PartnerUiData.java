/*
 * Empty base type for per-partner UI data, returned by PartnerData.getUiData.
 */
package com.welvofen.privirel.ng.ui.partner;

@SuppressWarnings("WeakerAccess")
abstract class PartnerUiData
{
}
