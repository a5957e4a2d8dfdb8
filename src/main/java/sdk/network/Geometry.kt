package sdk.network

/**
 * The type argument is not stored, so nothing can read it back.
 */
internal abstract class Geometry(type: String)
