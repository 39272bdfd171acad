/*
 * Base for NMEA sentence readers. The constructor publishes the label as status, stores the stream
 * and starts a thread on run. run collects each line that starts with '$' into a 100-char buffer
 * and passes it to the subclass's parseSentence. splitFields and startsWith help subclasses
 * tokenize sentences, and retry publishes a waiting state. The stream field is static, so every
 * reader shares the stream of the last one constructed.
 */
package app.ui;

import java.io.DataInputStream;
import java.util.Vector;

public abstract class NmeaReader implements Runnable
{
   protected LocationProvider2 gpsManager;
   protected int       state;
   protected int       lastLongitude;
   protected int       lastLatitude;
   /**
    * Static: each new reader overwrites it, and any running reader thread then reads from the new
    * stream.
    */
   private static DataInputStream stream = null;

   /**
    * This superclass has to be called by the subclass' constructor.
    */
   public NmeaReader(LocationProvider2 _gpsManager, DataInputStream in)
   {
      super();
      gpsManager = _gpsManager;
      state = 1;
      // getLabel runs here before the subclass constructor body, so it must not rely on subclass
      // fields.
      gpsManager.setStatus(getLabel(), 0, 0);
      this.stream = in;
      // The parser thread starts inside this constructor, before the subclass constructor body has
      // run.
      Thread parser = new Thread(this);
      parser.start();
   }

   /**
    * The main loop.
    */
   public void run()
   {
      try
      {
         char[] data = null;
         int read = 0, i = 0;
         while (true)
         {
            // A fresh buffer per sentence, since parseSentence receives the array itself; the
            // unused tail stays '\0', which splitFields treats as the end.
            data = new char[100];
            i = 0;
            if ((read = stream.read()) > -1)
            {
               // Bytes before a '$' are skipped one at a time.
               if (read == '$')
               {
                  data[0] = (char)read;
                  boolean tooLong = false;
                  // fetch next byte..
                  while (read != 10)
                  {
                     // Reads up to and including the line feed (10), which is stored as well.
                     read = stream.read();
                     // End of stream in mid-sentence ends the thread without parsing the partial
                     // line.
                     if (read == -1) return;
                     // Stores only indexes 1 to 98, so data[99] is always '\0'; a longer line is
                     // read to its end and then dropped.
                     if (i + 1 < data.length - 1)
                     {
                        i++;
                        data[i] = (char)read;
                     }
                     else tooLong = true;
                  }
                  if (tooLong) continue;
               }
               else continue;
            }
            else data = null;
            // End of stream at a sentence start ends the thread.
            if (data == null) return;
            // give the content to the subclass
            parseSentence(data);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Retry by refreshing output and waiting for new data.
    */
   protected final void retry()
   {
      try
      {
         // State 2 is published with the last coordinates, then the calling thread sleeps 10
         // seconds.
         state = 2;
         gpsManager.setStatus(getLabel(), lastLatitude, lastLongitude);
         Thread.sleep(10000);
      }
      catch (Exception e)
      {
         System.out.println(e);
      }
   }


   /**
    * Splits fields.
    */
   protected static Vector splitFields(char[] data, char token)
   {
      Vector fields = new Vector();
      int ptr = 0, fieldptr = 0;
      // Splits on commas into 15-char arrays, truncating longer fields and padding shorter ones
      // with '\0'; "$GPGGA,,5" yields three fields, the middle one all '\0'. The checksum and line
      // ending remain in the last field.
      while (ptr < data.length && data[ptr] != '\0')
      {
         fieldptr = 0;
         char[] newField = new char[15];
         while (ptr < data.length && data[ptr] != ',' && data[ptr] != '\0')
         {
            if (fieldptr < newField.length) newField[fieldptr++] = data[ptr];
            ptr++;
         }
         fields.addElement(newField);
         // skip the separator
         ptr++;
      }
      return fields;
   }

   /**
    * Parses a sentence from the GPS device.
    */
   public abstract void parseSentence(char[] data);

   /**
    * Returns a textual description of this NmeaReader.
    */
   public abstract String getLabel();

   protected static boolean startsWith(char[] field, char[] prefix)
   {
      // Compares exactly the first five chars, so both arrays need at least five entries.
      for (int i = 0; i < 5; i++)
         if (field[i] != prefix[i]) return false;
      return true;
   }
}
