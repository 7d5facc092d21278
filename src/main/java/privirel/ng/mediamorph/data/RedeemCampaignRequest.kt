/*
 * Request that carries one campaign code to redeem.
 */
package privirel.ng.mediamorph.data

data class RedeemCampaignRequest(
    val campaignCode: String
)
