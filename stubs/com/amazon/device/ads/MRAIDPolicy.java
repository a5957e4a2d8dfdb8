// Stand-in for Amazon Publisher Services' MRAIDPolicy (an ad SDK, not rebuilt here).
package com.amazon.device.ads;

/**
 * Only CUSTOM here; the real enum has more policies.
 */
public enum MRAIDPolicy { CUSTOM }
