package app.ui;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Takes the position from the $GPGGA and $GPRMC sentences of an NMEA stream (Bluetooth or serial
 * GPS) and reports it to the provider in micro-degrees, latitude first. Other sentences are
 * skipped; a sentence without a fix makes the reader wait and retry.
 */
public final class GpsParser extends NmeaReader
{
   private static final char[] GGA = "$GPGG".toCharArray();
   private static final char[] RMC = "$GPRM".toCharArray();

   public GpsParser(LocationProvider2 provider, DataInputStream in)
   {
      super(provider, in);
   }

   public final void parseSentence(char[] data)
   {
      Vector fields = splitFields(data, ',');
      // GGA: 2/3 latitude, 4/5 longitude, 6 fix quality (0 = none).
      // RMC: 2 status (A = valid), 3/4 latitude, 5/6 longitude.
      int latField;
      boolean fix;
      if (startsWith((char[]) fields.elementAt(0), GGA) && fields.size() > 6)
      {
         latField = 2;
         char quality = ((char[]) fields.elementAt(6))[0];
         fix = quality != '\0' && quality != '0';
      }
      else if (startsWith((char[]) fields.elementAt(0), RMC) && fields.size() > 6)
      {
         latField = 3;
         fix = ((char[]) fields.elementAt(2))[0] == 'A';
      }
      else return;

      if (!fix)
      {
         retry();
         return;
      }
      int latitude, longitude;
      try
      {
         latitude = toMicroDegrees((char[]) fields.elementAt(latField), (char[]) fields.elementAt(latField + 1), 'S');
         longitude = toMicroDegrees((char[]) fields.elementAt(latField + 2), (char[]) fields.elementAt(latField + 3), 'W');
      }
      catch (Exception e)
      {
         // a garbled sentence (there is no checksum test) is skipped
         return;
      }
      lastLatitude = latitude;
      lastLongitude = longitude;
      gpsManager.setStatus("" + ((double)latitude / 1000000) + " " + ((double)longitude / 1000000) + " "
            + Localizer.getText("GPS_AVAIL"), latitude, longitude);
   }

   /**
    * ddmm.mmmm (latitude) or dddmm.mmmm (longitude) to micro-degrees, negative for the hemisphere
    * letter given. 5230.5000,N gives 52508333.
    */
   private static int toMicroDegrees(char[] value, char[] hemisphere, char negative)
   {
      String s = new String(value).trim();
      int dot = s.indexOf('.');
      if (dot < 0) dot = s.length();
      int degrees = Integer.parseInt(s.substring(0, dot - 2));
      double minutes = Double.parseDouble(s.substring(dot - 2));
      int result = degrees * 1000000 + (int)(minutes * 1000000 / 60 + 0.5);
      return hemisphere[0] == negative ? -result : result;
   }

   /**
    * The device name with the reader state. NmeaReader calls this from its constructor, before
    * the fields of this class are set, so only NmeaReader's fields and statics are read.
    */
   public final String getLabel()
   {
      String label = GpsLookupTask.deviceName + " ";
      if (state == 2)
      {
         label += Localizer.getText("GPS_NOSIG");
         if (lastLatitude != 0 || lastLongitude != 0)
            label += " " + Localizer.getText("GPS_LAST");
      }
      else label += Localizer.getText("GPS_STATE_COMPLETE");
      return label.trim();
   }
}
