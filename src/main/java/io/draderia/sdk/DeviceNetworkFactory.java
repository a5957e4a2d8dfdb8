/*
 * Combines the connectivity tracker's transport, metered and VPN state with the GeoIP answer's ISP
 * and a network address derived from its IP into a DeviceNetwork.
 */
package io.draderia.sdk;

/**
 * Assembles [DeviceNetwork] from the connectivity state and the GeoIP response.
 */
public final class DeviceNetworkFactory {
   /**
    * The only instance; the private constructor blocks any other.
    */
   public static final DeviceNetworkFactory INSTANCE = new DeviceNetworkFactory();

   private DeviceNetworkFactory() {
   }

   public final DeviceNetwork create(ConfigResponse location) {
      ConnectivityTracker connectivityTracker = ConnectivityTracker.INSTANCE;
      // With a null location both ISP and address are null. networkAddress hands null straight
      // back, while connectivity fields still come from the tracker.
      return new DeviceNetwork(connectivityTracker.getTransport(), SubnetCalculator.INSTANCE.networkAddress(location != null ? location.getIp() : null), connectivityTracker.getMetered(), location != null ? location.getIsp() : null, connectivityTracker.getVpn());
   }
}
