/*
 * Serializable user profile with nullable contact fields, a customer id and a nested Address.
 */
package privirel.ng.mediamorph.data

import java.io.Serializable

data class UserInfo(
    val firstname : String?,
    val lastname : String?,
    val email : String?,
    val phone : String?,
    val customerId : Int?,
    val address : Address?
): Serializable {

}
