/*
 * Feeds positions from the platform location API into the shared location provider. The
 * constructor obtains a provider that may incur cost, registers as its listener, registers with
 * gpsManager and publishes an initial status. Each location update or state change stores
 * coordinates in millionths of a degree and republishes a status string built by buildStatus.
 * update detaches the listener.
 */
package app.ui;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class InternalGpsProvider implements Updatable, LocationListener
{
   /**
    * Static, so all instances share one platform provider; update clears it.
    */
   static private LocationProvider provider;
   private LocationProvider2  gpsManager;
   private String statusText;
   private int    fixStatus;
   private int    longitude;
   private int    latitude;

   InternalGpsProvider(LocationProvider2 gpsManager) throws Exception
   {
      super();
      this.gpsManager = gpsManager;
      fixStatus = 2; // temporary not available..
      longitude = 0;
      latitude  = 0;
      Criteria criteria = new Criteria();
      criteria.setCostAllowed(true);
      try
      {
         provider = LocationProvider.getInstance(criteria);
      }
      catch (Exception e)
      {
         // Any lookup failure is rethrown as a plain Exception "GPS", the same as when no provider
         // matches.
         throw new Exception("GPS");
      }
      // No provider matches the criteria.
      if (provider == null) throw new Exception("GPS");
      // set a location listener..
      provider.setLocationListener(this, -1, -1,-1);
      // The listener registered above uses -1 for interval, timeout and maximum age, which in the
      // Location API selects the provider defaults.
      this.gpsManager.addListener(this);
      this.gpsManager.setStatus(buildStatus(), latitude, longitude);
      return;
   }

   public final void locationUpdated(LocationProvider provider, Location location)
   {
      // An invalid location (no fix, e.g. after a timeout) has no coordinates.
      if (!location.isValid()) return;
      // Degrees are scaled to millionths and truncated; 48.1234567 becomes 48123456.
      longitude = (int)(1000000 * location.getQualifiedCoordinates().getLongitude());
      latitude  = (int)(1000000 * location.getQualifiedCoordinates().getLatitude());
      // 1 is LocationProvider.AVAILABLE, so a valid fix always reports the service as available.
      fixStatus = 1;
      gpsManager.setStatus(buildStatus(), latitude, longitude);
   }

   public final void providerStateChanged(LocationProvider provider,int newState)
   {
      fixStatus = newState;
      gpsManager.setStatus(buildStatus(), latitude, longitude);
   }

   private String buildStatus()
   {
      // Scales back for display; 48123456 prints as 48.123456. With both values 0 the coordinate
      // prefix is dropped.
      statusText = "" + ((double)latitude / 1000000) + " " + ((double)longitude / 1000000) + " ";
      if (latitude == 0 && longitude == 0) statusText = "";
      // Only in the available state is GPS_ACT also shown through GpsLookupTask.
      if (fixStatus == LocationProvider.AVAILABLE)
      {
         GpsLookupTask.showStatus(Localizer.getText("GPS_ACT"));
         statusText += Localizer.getText("GPS_AVAIL");
      }
      else
      {
         if (fixStatus == LocationProvider.OUT_OF_SERVICE)
            statusText += Localizer.getText("GPS_NODEV");
         else
            statusText += Localizer.getText("GPS_NOSIG");
         statusText += " ";
         // GPS_LAST marks the shown coordinates as the last known position when there is no
         // current fix.
         if (latitude != 0 || longitude != 0)
            statusText += Localizer.getText("GPS_LAST");
      }
      return statusText;
   }

   public final void update()
   {
      // stop listener..
      provider.setLocationListener(null, -1, -1, -1);
      provider = null;
      // Requests garbage collection after the provider reference is dropped.
      System.gc();
   }
}
