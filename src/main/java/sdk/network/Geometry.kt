/*
 * Abstract base whose constructor takes a type string it does not store.
 */
package sdk.network

abstract class Geometry(type: String)
