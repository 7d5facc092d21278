/*
 * Partner kinds; only Unknown is defined.
 */
package com.welvofen.privirel.ng.ui.partner;

@SuppressWarnings("WeakerAccess")
public enum PartnerType
{
    Unknown,
}
