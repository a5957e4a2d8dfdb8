// Stand-in for Amazon Publisher Services' DTBAdNetwork (an ad SDK, not rebuilt here).
package com.amazon.device.ads;

/**
 * Only MAX here; the real enum lists more networks.
 */
public enum DTBAdNetwork { MAX }
