/*
 * Holds one country property, iso_a2_eh, with its own toString.
 */
package sdk.network

data class CountryProperties(val iso_a2_eh: String) {
  override fun toString(): String = "Properties(iso_a2_eh=$iso_a2_eh)"
}
