/*
 * Finds a nearby Bluetooth device that offers a serial-port service and hands its data stream to a
 * parser. The constructor registers with the location provider and starts a general inquiry.
 * deviceDiscovered collects devices. inquiryCompleted then starts one service search per device,
 * as long as the transaction limit allows. servicesDiscovered opens the first btspp connection
 * that delivers a byte and passes it to a GpsParser. The serviceHandles slots are shared by the
 * search callbacks and update, which cancels whatever is still running and closes the connection.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsFinder implements Updatable, DiscoveryListener
{
   private boolean        finished         = false;
   private LocationProvider2  gpsManager   = null;
   private DiscoveryAgent discoveryAgent   = null;
   private LocalDevice    localDevice      = null;
   /**
    * Holds one running service-search transaction ID per slot, with -1 marking a free slot; update
    * cancels every non-free slot.
    */
   private int[]          serviceHandles;
   private Connection     connection       = null;
   private InputStream    inputStream      = null;
   private Vector         devices          = new Vector();
   private UUID           serviceUuid      = new UUID(3L); // RFCOMM protocol
   private int            maxServices;
   /**
    * Counts searches started but not yet completed; inquiryCompleted compares it with maxServices
    * to throttle new searches.
    */
   private int            pendingSearches;

   public BluetoothGpsFinder(LocationProvider2 gpsManager) throws BluetoothStateException
   {
      this.gpsManager = gpsManager;
      this.gpsManager.addListener(this);

      localDevice = LocalDevice.getLocalDevice();
      discoveryAgent = localDevice.getDiscoveryAgent();
      // The property is the stack's limit on concurrent service searches; Integer.parseInt throws
      // NumberFormatException if it is absent or not numeric, so the constructor fails.
      maxServices = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
      serviceHandles = new int[maxServices];
      // Every slot starts free so the slot searches in inquiryCompleted, serviceSearchCompleted
      // and update see -1 as unused.
      for (int i = 0; i < maxServices; i++)
         serviceHandles[i] = -1;
      // The inquiry runs asynchronously; devices arrive through deviceDiscovered and the end
      // through inquiryCompleted on this listener.
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
   }

   public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass)
   {
      devices.addElement(btDevice);
   }

   public final void inquiryCompleted(int discoveryType)
   {
      int deviceIndex = 0;
      // With no devices the status reads GPS_NODEV and the loop below does nothing.
      if (devices.size() == 0) gpsManager.setStatus(Localizer.getText("GPS_NODEV"), 0, 0);
      // A cancelled inquiry, as caused by update, starts no service searches.
      if (discoveryType != DiscoveryListener.INQUIRY_TERMINATED)
         while (deviceIndex < devices.size() && !finished)
         {
            try
            {
               // At the limit, the loop repeats without advancing deviceIndex until
               // serviceSearchCompleted decrements pendingSearches or finished becomes true.
               if (pendingSearches < maxServices)
               {
                  RemoteDevice btDevice = (RemoteDevice)devices.elementAt(deviceIndex);
                  UUID[] uuidSet = new UUID[1];
                  uuidSet[0] = serviceUuid;
                  // A null attribute set requests only the default attributes; the returned ID
                  // comes back in servicesDiscovered and serviceSearchCompleted.
                  int transID = discoveryAgent.searchServices(null, uuidSet, btDevice, this);
                  // The ID goes into the first free slot so it can be freed on completion or
                  // cancelled by update.
                  for (int i = 0; i < serviceHandles.length; i++)
                     if (serviceHandles[i] == -1)
                     {
                        serviceHandles[i] = transID;
                        break;
                     }
                  pendingSearches++;
                  deviceIndex++;
               }
            }
            catch (Exception e)
            {
               // A device whose search cannot start is skipped.
               deviceIndex++;
            }
         }
   }

   public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
   {
      try
      {
         for (int index = 0; index < servRecord.length; index++)
         {
            // Requests an authenticated, encrypted URL without demanding the master role; only
            // btspp (serial port profile) URLs are opened.
            String url = servRecord[index].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
            if (url.startsWith("btspp"))
            {
               String deviceName = servRecord[index].getHostDevice().getFriendlyName(false);
               GpsLookupTask.showStatus(deviceName);
               connection = Connector.open(url, Connector.READ);
               inputStream = ((StreamConnection)connection).openInputStream();
               DataInputStream dis = new DataInputStream(inputStream);
               // Reading one byte proves the link delivers data; that byte is consumed and not
               // passed on. On end of stream the next record is tried.
               if (dis.read() != -1)
               {
                  // Setting finished ends the device loop in inquiryCompleted, so no further
                  // searches start.
                  finished = true;
                  gpsManager.setStatus(Localizer.getText("GPS_STATE_COMPLETE"), 0, 0);
                  // Returns at once, so later records of this transaction are ignored; any
                  // exception above also abandons the remaining records.
                  new GpsParser(gpsManager, dis);
                  return;
               }
            }
         }
      }
      catch (Exception e)
      {
      }
   }

   public final void serviceSearchCompleted(int transID, int respCode)
   {
      // Frees the slot of the finished transaction so update will not cancel it.
      for (int i = 0; i < serviceHandles.length; i++)
         if (serviceHandles[i] == transID)
         {
            serviceHandles[i] = -1;
            break;
         }

      // A terminated search ends the device loop; any other response code releases one search
      // slot, letting inquiryCompleted start the next device.
      if (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED)
         finished = true;
      else
         pendingSearches--;
   }

   public final void update()
   {
      if (serviceHandles != null)
      {
         // Stops the inquiry first, then cancels each search whose slot is still taken.
         discoveryAgent.cancelInquiry(this);
         for (int i = 0; i < serviceHandles.length; i++)
            if (serviceHandles[i] != -1)
               discoveryAgent.cancelServiceSearch(serviceHandles[i]);
      }
      if (connection != null)
      {
         // close the connection..
         try
         {
            connection.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      // The stream is closed separately after the connection; each close failure is only printed.
      if (inputStream != null) try
      {
         inputStream.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
}
