/*
 * Serializable address; every field, including valid, may be null.
 */
package privirel.ng.mediamorph.data

import java.io.Serializable

data class Address(
    val valid: Boolean?,
    val street: String?,
    val city: String?,
    val zip: String?
)
    : Serializable{

}
