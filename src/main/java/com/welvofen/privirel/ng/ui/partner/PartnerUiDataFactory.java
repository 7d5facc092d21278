/*
 * Maps a PartnerType to its UI data. The switch has no cases, so every call, Unknown included,
 * ends in IllegalArgumentException.
 */
package com.welvofen.privirel.ng.ui.partner;

@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
abstract class PartnerUiDataFactory
{
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    static PartnerUiData createUiData(PartnerType partnerType)
    {
        switch (partnerType)
        {
        }

        throw new IllegalArgumentException("Invalid partnerType: " + partnerType);
    }
}
