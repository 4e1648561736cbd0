package com.fenlavan.onewire.adapter;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.system.ArrayUtils;

import java.util.Enumeration;
import java.util.Vector;

public class InternalAdapter extends DSPortAdapter
{


   // flag to denote first transaction
   private boolean first = false;

   // flag to identify last device found in search
   private boolean last;

   // used to search only for alarming devices
   private boolean searchAlarmingDevices = false;

   /**
    * 1-Wire Search ROM command.
    */
   private static final char NORMAL_SEARCH_CMD = 0xF0;

   /**
    * 1-Wire Alarm Search command, which finds only devices in the alarming state.
    */
   private static final char ALARM_SEARCH_CMD = 0xEC;

   // variables to hold the current network address read by findFirstDevice
   //  and findNextDevice
   private byte[] id;

   private static String classVersion = "0.1";  // The version of this class

   private String selectedPort;  // The selected port name

   private Vector portNames;     // Used to generate the list of available port names

   private Thread owner;         // The thread that owns the exclusive lock

   private int waiting;          // The number of threads waiting for exclusive lock

   public native synchronized void putBit(boolean bit)
      throws OneWireIOException, OneWireException;

   public native synchronized boolean getBit() throws OneWireIOException,OneWireException;

   public native synchronized void putByte(int data) throws OneWireIOException, OneWireException;

   public native synchronized int getByte() throws OneWireIOException,OneWireException;

   public native synchronized int reset()
      throws OneWireIOException, OneWireException;

   public String getAdapterName()
   {
      return "InternalAdapter";
   }

   public String getPortTypeDescription()
   {
      return "I/O port";
   }

   public String getClassVersion()
   {
      return classVersion;
   }

   /**
    * Constructs an internal adapter
    */
   public InternalAdapter()
   {

      // Construct the list of available port names
      //
      portNames = new Vector();

      // This is the only port name; selectPort accepts exactly this string.
      portNames.addElement("Port B, bit 4");
   }

   /**
    * Get the names of the available ports
    *
    * @return Enumeration  the list of port names
    */
   public Enumeration getPortNames()
   {

      return portNames.elements();
   }

    /**
     * Selects a port for use
     *
     */
    public boolean selectPort(String portName) throws OneWireIOException, OneWireException {

        // Check to make sure port is in the list of available ports
        if ((portName.compareTo((String) portNames.elementAt(0)) != 0))
        {
            throw new OneWireException("Bad port name");
        }

        selectedPort = portName;

        return true;
    }

    public String getPortName() throws OneWireException {

        if (selectedPort != null) {
            return selectedPort;
        }

        // Thrown until selectPort succeeds, and again after freePort.
        throw new OneWireException("USerialAdapter-getPortName, port not selected");

    }

    public void freePort() throws OneWireException {
        selectedPort = null;
    }

    public boolean adapterDetected() throws OneWireIOException,OneWireException
    {
        // Always reports an adapter, without touching the bus.
        return true;
    }

    public String getAdapterVersion() throws OneWireIOException,OneWireException
    {
        return "Internal adapter " + classVersion;
    }

   /**
    * Finds the first device on the 1-Wire Network
    * <p>
    *
    * @return <code>true</code> if a device is found, or
    * <code>false</code> if no devices can be found.
    */
   public boolean findFirstDevice()
             throws OneWireIOException, OneWireException
   {
      // start a new search
      // and last device found to false
      first = true;
      // Together with first set to true, this makes the next native search start over from the
      // beginning.
      last  = false;

      // return status from the next device
      return findNextDevice();
   }

   /**
    * Finds the next device on the 1-Wire Network
    * <p>
    *
    * @return  <code>true</code> if a device is found, or
    * <code>false</code> if no devices can be found.
    */
   public synchronized boolean findNextDevice()
             throws OneWireIOException, OneWireException
   {
            // loop to do the search
            do
            {
               // search for next device
               id = search();

               // set first to false
               first = false;

               // check for valid id
               if ((id != null) && (isValidFamily(id)))
               {
                  // Devices whose family fails isValidFamily are skipped and the search goes on;
                  // the loop ends when search returns null.
                  return true;
               }
            } while (id != null);

            //indicate last device found
            last = true;

            return false;
  }

   /**
    * Gets the Address portion of the Network Address from
    * the last "find" command.
    * <p>
    * @param  address     byte array to copy the address portion
    *                     of the Network Address into.
    */
   public void getAddress(byte[] address)
   {
            // copy to the provided array
            System.arraycopy(id, 0, address, 0, 8);
   }

   /**
    * Sets the Address portion of the Network Address for the device.
    * <p>
    * When performing a search or doing Overdrive with multiple devices on a
    * 1-Wire Network, it is necessary to keep track of all the devices with
    * which communication must occur.  This is a convenience method to set
    * the current device's data.
    * <p>
    * @param  address     byte array containins the address portion
    *                     of a Network Address.
    */
   public void setAddress(byte[] address)
   {
            // before a search, or after one that found nothing, there is no current address yet
            if (id == null)
               id = new byte[8];
            // set current
            System.arraycopy(address, 0, id, 0, 8);
   }

   /**
    * Informs the 1-Wire Adapter to search for only alarming devices with
    * the next findDevice().  This mode will be in effect until changed.
    * <p>
    * When this mode is on, only devices known to be in the alarming
    * state will be found on the next <code>findDevice()</code>
    * operation.  By default, this mode is not used.
    */
   public void setSearchOnlyAlarmingDevices()

   {
            searchAlarmingDevices = true;
   }

   /**
    * Does nothing for this adapter.
    *
    */
   public void setNoResetSearch()
   {
   }

   /**
    * Puts the adapter in the state where the next search finds all
    * devices, not only alarming ones.
    * <p>
    * By default, this mode is active.
    */
   public void setSearchAllDevices()
   {
      searchAlarmingDevices = false;
   }

   /**
    * Verifies that the device specified is on the 1-Wire Network
    * attached to the adapter.
    * <p>
    * @param  address  device address to verify exists.
    * <p>
    * @return <code>true</code> if device is present, else <code>false</code>
    */
   public boolean isPresent(byte[] address)
             throws OneWireIOException, OneWireException
   {
      byte[] tempAddress = new byte[8];
      // This local first shadows the field, so the findFirstDevice/findNextDevice flags are left
      // untouched.
      boolean first;
      boolean searchDone;

      // search until no more devices found
      first = true;
      searchDone = true;
            // reset 1-Wire Bus

            reset();

      // Walks the whole bus with a normal search until the native search reports no more devices;
      // only all 8 address bytes matching counts as found.
      do
      {
         // perform the search
         searchDone = search(NORMAL_SEARCH_CMD,tempAddress,first);

         // no longer the first
         first = false;

         // check if the device we are looking for is found
         if (searchDone && ArrayUtils.arrayComp(address, 0,
                                                     tempAddress, 0,
                                                     8))
         // indicate that the device was found
         return true;

         // else continue and search again
      }
      while (searchDone);

      // device not found
      return false;
   }

   /**
    * Verifies that the device specified is present and in the alarming
    * state.
    * <p>
    * @param  address  device address to verify is alarming.
    * <p>
    * @return <code>true</code> if device is alarming, else <code>false</code>
    */
   public boolean isAlarming(byte[] address)
             throws OneWireIOException, OneWireException
   {

      byte[] tempAddress = new byte[8];
      boolean first;
      boolean searchDone;

      // search until no more devices found
      first = true;
      searchDone = true;

            // reset the 1-Wire Bus
            reset();

      // Always uses the alarm search command, whatever setSearchOnlyAlarmingDevices selected.
      do
      {
         // perform the search
         searchDone = search(ALARM_SEARCH_CMD,tempAddress,first);

         // no longer the first
         first = false;

         // check if the device we are looking for is found
         if (searchDone && ArrayUtils.arrayComp(address, 0,
                                                     tempAddress, 0,
                                                     8))

            // indicate that the device was found
            return true;

         // else continue and search again
      }
      while (searchDone);

      // device not found
      return false;
   }

   /**
    * A one byte data block is read from the 1-Wire Network and
    * returned in an array.
    * <p>
    * @param  len           length of the data block to be read
    * <p>
    * @return The data block that is read. The length of the array
    * will be the length requested.
    */
   public synchronized byte[] getBlock(int len)
              throws OneWireIOException, OneWireException
   {
      // len 0 returns an empty array; a negative len throws NegativeArraySizeException.
      byte[] buffer = new byte[len];

      // append from input buffer to buffer
      for (int i = 0; i < len; i++)
         buffer[i] = (byte) getByte();

      return buffer;
   }

   /**
    * A one byte data block is read from the 1-Wire Network and
    * copied to the start of the given buffer.
    * <p>
    * @param len     length of the data block to be read
    * @param buffer  the buffer to store the data block into
    */
   public synchronized void getBlock(byte[] buffer, int len)
              throws OneWireIOException, OneWireException
   {

      // append from input buffer to buffer
      for (int i = 0; i < len; i++)
         buffer[i] = (byte) getByte();

   }

   /**
    * A one byte data block is read from the 1-Wire Network and
    * copied starting at offset into the given buffer.
    * <p>
    * @param buffer  the buffer to store the data block into
    * @param offset  offset into the buffer to store the data
    * @param len     length of the data block to be read
    */
   public synchronized void getBlock(byte[] buffer, int offset, int len)
              throws OneWireIOException, OneWireException
   {

      // append from input buffer to buffer
      for (int i = offset; i < offset + len; i++)
         buffer[i] = (byte) getByte();

   }


    // bytes of 0xFF are read from the network into the block, all others are written
    public synchronized void dataBlock(byte[] dataBlock, int offset, int len)
       throws OneWireIOException, OneWireException {
       // Processes indexes offset through offset + len - 1 of dataBlock.
       int endFor = len + offset;
       for (int i = offset; i < endFor; i++) {
          // A byte of 0xFF is replaced by a byte read from the network; every other byte is
          // written. A data byte of 0xFF therefore can never be sent through this method.
          if (dataBlock[i] != (byte) 0xFF) {
             putByte(dataBlock[i]);
          } else {
             dataBlock[i] = (byte) getByte();
          }
       }
    }
   /**
    * Calls the native function search to locate device on
    * the network.
    * <p>
    * @return the address of the device found, else <code>null</code>
    */
   private byte[] search()
           throws OneWireIOException, OneWireException
   {

      // device id buffer
      byte[] id =new byte[8];
      // The command is picked from the mode set by setSearchOnlyAlarmingDevices or
      // setSearchAllDevices.
      int searchCommand;
      boolean returnCode;

      // search command
       if(searchAlarmingDevices)
       {
          searchCommand = ALARM_SEARCH_CMD;
       }
       else
       {
          searchCommand = NORMAL_SEARCH_CMD;
       }



      // call native search method
      returnCode = search(searchCommand, id,first);

      // check status of the return search code
      if (returnCode)
      {
         // When the native search fails, null is returned and findNextDevice treats that as the
         // end of the search.
         return id;
      }

      // else return null
      return null;
   }

   private synchronized native boolean search(int command, byte[] newAddr, boolean first);

   /**
    * Attempt to get exclusive use of the 1-Wire.
    * For this implementation, this adapter object is the monitor that
    * synchronizes the exclusive use.
    *
    * @param   blocking  <code>true</code> if this method should not return
    *                    until exclusive use has been established
    *
    * @return  true  if exclusive use granted.
    *
    * @throws OneWireException
    */
   public synchronized boolean beginExclusive(boolean blocking)
                                              throws OneWireException
   {
      if (owner == null)
      {
         owner = Thread.currentThread();

         return true;
      }
      else if (blocking)
      {
         // Counts threads blocked below so endExclusive knows whether anyone needs waking.
         waiting++;

         // Interruptions are swallowed and the wait repeats, so a blocking call returns only after
         // a notify, never with an InterruptedException. The wait also repeats while another
         // thread owns the bus: one may take it between endExclusive's notify and this wakeup.
         for (boolean busy = true; busy; )
         {
            try
            {
               wait();

               busy = (owner != null);
            }
            catch (InterruptedException e)
            {
            }
         }

         // Ownership is taken once wait has returned with the bus free.
         owner = Thread.currentThread();

         waiting--;

         return true;
      }

      return false;
   }

   /**
    * Relinquishes exclusive control of the 1-Wire Network.
    *
    * This command dereferences the lock and allow other waiting
    * objects an attempt to lock the adapter.
    */
   public synchronized void endExclusive()
   {
      // Only the owning thread can release the lock; calls from any other thread are ignored.
      if (owner == Thread.currentThread())
      {
         owner = null;

         // notify wakes a single waiter, matching one owner at a time.
         if (waiting != 0)
            notify();
      }
   }


}
