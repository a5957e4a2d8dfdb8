package io.draderia.sdk;

import java.net.InetAddress;

import kotlin.ranges.RangesKt;

/**
 * Masks IP addresses to their network address using the IPv4/IPv6 prefix
 * lengths from the privacy config.
 */
public final class SubnetCalculator {
   public static final SubnetCalculator INSTANCE = new SubnetCalculator();

   private SubnetCalculator() {
   }

   /**
    * Returns the input unchanged on null or empty input, missing privacy config or mask, an
    * out-of-range mask, or an unparsable address.
    */
   public final String networkAddress(String ip) {
      try {
         if (ip == null || ip.length() == 0) {
            throw new IllegalArgumentException("Failed requirement.");
         }

         Config cfg = ConfigRegistry.INSTANCE.getCurrentConfig();
         PrivacyConfig privacy = cfg != null ? cfg.getPrivacy() : null;
         if (privacy == null) {
            throw new IllegalArgumentException("Required value was null.");
         }

         // A host name here, rather than a literal address, triggers a DNS lookup.
         byte[] addr = InetAddress.getByName(ip).getAddress();
         // A 4-byte result is IPv4; anything else uses the IPv6 mask.
         Integer mask = addr.length == 4 ? privacy.getIpv4MaskBits() : privacy.getIpv6MaskBits();
         if (mask == null) {
            throw new IllegalArgumentException("Required value was null.");
         }

         // Mask must be in [0, address bits), so a full-length mask is rejected.
         if (!RangesKt.until(0, addr.length * 8).contains(mask.intValue())) {
            throw new IllegalArgumentException("Failed requirement.");
         }

         byte[] network = new byte[addr.length];

         for (int i = 0; i < addr.length; ++i) {
            // Number of prefix bits that fall into this byte
            int bits = RangesKt.coerceIn(mask.intValue() - i * 8, 0, 8);
            // Keeps the top `bits` bits. Example: mask 20, byte index 2 gives bits 4, so 113 &
            // 0xF0 = 112.
            network[i] = bits == 0 ? (byte) 0 : (bits == 8 ? addr[i] : (byte) (255 << 8 - bits & addr[i]));
         }

         return InetAddress.getByAddress(network).getHostAddress();
      } catch (Throwable e) {
         // On any failure the input is returned unchanged
         return ip;
      }
   }
}
