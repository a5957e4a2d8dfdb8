/*
 * Holds an HTTP body and status code, and hashCode combines the two using a factor of 31.
 */
package sdk.network

data class RawHttpResponse(val body: String?, val statusCode: Int) {
  override fun hashCode(): Int = statusCode.hashCode() * 31 + (body?.hashCode() ?: 0)

  override fun toString(): String = "RawHttpResponse(statusCode=$statusCode, body=$body)"
}
