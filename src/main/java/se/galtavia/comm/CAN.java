package se.galtavia.comm;

import java.util.TooManyListenersException;

/**
 * The constructor calls open(), so each new CAN opens the device, and a failure surfaces as
 * CANException from the constructor. Pair it with close().
 */
public class CAN
{
	// register addresses
	public static final byte REG_MOD     = 0;
	/**
	 * These addresses are the byte offsets passed to readRegister and writeRegister.
	 */
	public static final byte REG_CMR     = 1;
	public static final byte REG_SR      = 2;
	public static final byte REG_IR      = 3;
	public static final byte REG_IER     = 4;
	public static final byte REG_BTR0    = 6;
	public static final byte REG_BTR1    = 7;
	public static final byte REG_OCR     = 8;
	public static final byte REG_ACR0    = 16;
	public static final byte REG_ACR1    = 17;
	public static final byte REG_ACR2    = 18;
	public static final byte REG_ACR3    = 19;
	public static final byte REG_AMR0    = 20;
	public static final byte REG_AMR1    = 21;
	public static final byte REG_AMR2    = 22;
	public static final byte REG_AMR3    = 23;
	/**
	 * The RX and TX frame registers reuse addresses 16 to 20, the same as REG_ACR0 to REG_AMR0.
	 * readRegister and writeRegister select by address alone, so any of these names reaches the
	 * same byte.
	 */
	public static final byte REG_RXFI    = 16;
	public static final byte REG_RXID1   = 17;
	public static final byte REG_RXID2   = 18;
	public static final byte REG_RXID3   = 19;
	public static final byte REG_RXID4   = 20;
	public static final byte REG_TXFI    = 16;
	public static final byte REG_TXID1   = 17;
	public static final byte REG_TXID2   = 18;
	public static final byte REG_TXID3   = 19;
	public static final byte REG_TXID4   = 20;
	public static final byte REG_CDR     = 31;
	
	// register mnemonics
	final static public byte MOD_SM    = (byte) 0x10;
	final static public byte MOD_AFM   = (byte) 0x08;
	final static public byte MOD_STM   = (byte) 0x04;
	final static public byte MOD_LOM   = (byte) 0x02;
	final static public byte MOD_RM    = (byte) 0x01;
	final static public byte CMR_SRR   = (byte) 0x10;
	final static public byte CMR_CDO   = (byte) 0x08;
	final static public byte CMR_RRB   = (byte) 0x04;
	final static public byte CMR_AT    = (byte) 0x02;
	final static public byte CMR_TR    = (byte) 0x01;
	final static public byte SR_BS     = (byte) 0x80;
	final static public byte SR_ES     = (byte) 0x40;
	final static public byte SR_TS     = (byte) 0x20;
	final static public byte SR_RS     = (byte) 0x10;
	final static public byte SR_TCS    = (byte) 0x08;
	final static public byte SR_TBS    = (byte) 0x04;
	final static public byte SR_DOS    = (byte) 0x02;
	final static public byte SR_RBS    = (byte) 0x01;
	final static public byte IR_BEI    = (byte) 0x80;
	final static public byte IR_ALI    = (byte) 0x40;
	final static public byte IR_EPI    = (byte) 0x20;
	final static public byte IR_WUI    = (byte) 0x10;
	final static public byte IR_DOI    = (byte) 0x08;
	final static public byte IR_EI     = (byte) 0x04;
	final static public byte IR_TI     = (byte) 0x02;
	final static public byte IR_RI     = (byte) 0x01;
	final static public byte IER_BEIE  = (byte) 0x80;
	final static public byte IER_ALIE  = (byte) 0x40;
	final static public byte IER_EPIE  = (byte) 0x20;
	final static public byte IER_WUIE  = (byte) 0x10;
	final static public byte IER_DOIE  = (byte) 0x08;
	final static public byte IER_EIE   = (byte) 0x04;
	final static public byte IER_TIE   = (byte) 0x02;
	final static public byte IER_RIE   = (byte) 0x01;
	final static public byte BTR1_SAM  = (byte) 0x80;
	final static public byte OCR_OCTP1 = (byte) 0x80;
	final static public byte OCR_OCTN1 = (byte) 0x40;
	final static public byte OCR_OCPOL1= (byte) 0x20;
	final static public byte OCR_OCTP0 = (byte) 0x10;
	final static public byte OCR_OCTN0 = (byte) 0x08;
	final static public byte OCR_OCPOL0= (byte) 0x04;
	final static public byte OCR_OCMODE1=(byte) 0x02;
	final static public byte OCR_OCMODE0=(byte) 0x01;
	final static public byte RXFI_FF   = (byte) 0x80;
	final static public byte RXFI_RTR  = (byte) 0x40;
	final static public byte TXFI_FF   = (byte) 0x80;
	final static public byte TXFI_RTR  = (byte) 0x40;
	final static public byte CDR_MODE  = (byte) 0x80;
	final static public byte CDR_CBP   = (byte) 0x40;
	final static public byte CDR_RXINTEN=(byte) 0x20;
	final static public byte CDR_CLKOFF= (byte) 0x08;
	
	/**
	 * This second set overlaps the first. REG_CR shares address 0 with REG_MOD, and REG_ACR shares
	 * 4 with REG_IER, so a write through either name hits the same byte.
	 */
	final static public byte REG_CR    = 0;
	final static public byte REG_ACR   = 4;
	final static public byte REG_AMR   = 5;
	final static public byte REG_ID1   = 10;
	final static public byte REG_ID2   = 11;
	final static public byte REG_TX1   = 12;
	final static public byte REG_TX2   = 13;
	final static public byte REG_TX3   = 14;
	final static public byte REG_TX4   = 15;
	final static public byte REG_TX5   = 16;
	final static public byte REG_TX6   = 17;
	final static public byte REG_TX7   = 18;
	final static public byte REG_TX8   = 19;
	final static public byte CR_OIE    = 0x10;
	final static public byte CR_EIE    = 0x08;
	final static public byte CR_TIE    = 0x04;
	final static public byte CR_RIE    = 0x02;
	final static public byte CR_RR     = 0x01;
	/**
	 * CMR_GTS has the same value, 0x10, as CMR_SRR, so written to REG_CMR both set the same bit.
	 */
	final static public byte CMR_GTS   = 0x10;
	final static public byte ID2_RTR   = 0x10;


	/**
	 * Returns a new CAN object that will communicate with the
	 * underlying CAN controller, via the driver.
	 * @exception CANException
	 * Thrown in case of unrecoverable trouble with the device.
	 */
	public CAN() throws CANException
	{
		// Initialise the device via the OS/JNI driver
		open();
	}

	/**
	 *  Initialise the CAN device
	 */
	public native void open() throws CANException;

	/**
	 *  Closes the CAN device
	 */
	public native void close() throws CANException;

	/**
	 *  Sets the baud rate prescaler
	 */
	public native void setBaudRatePrescaler(int nPrescaler) throws CANException;

	/**
	 *  Sets the synchronization jump width
	 */
	public native void setSynchronizationJumpWidth(int nWidth) throws CANException;

	/**
	 *  Sets the sample rate
	 */
	public native void setSampleRate(int nRate) throws CANException;

	/**
	 *  Sets the TSEG1 value
	 */
	public native void setTSEG1(int nTSEG) throws CANException;

	/**
	 *  Sets the TSEG2 value
	 */
	public native void setTSEG2(int nTSEG) throws CANException;

	/**
	 *  Sets the global 11 bit acceptance mask
	 */
	public native void set11BitGlobalIDMask(int nMask) throws CANException;

	/**
	 *  Sets the global 29 bit acceptance mask
	 */
	public native void set29BitGlobalIDMask(int nMask) throws CANException;

	/**
	 *  Sets the global 11 bit arbitration ID
	 */
	public native void set11BitGlobalArbitrationID(int nMask) throws CANException;

	/**
	 *  Sets the global 29 bit arbitration ID
	 */
	public native void set29BitGlobalArbitrationID(int nMask) throws CANException;

	/**
	 *  Sets the receive queue limit
	 */
	public native void setReceiveQueueLimit(int nLimit) throws CANException;    

	/**
	 *  Sets the transmit queue limit
	 */
	public native void setTransmitQueueLimit(int nLimit) throws CANException;    

	/**
	 *  Enables the CAN controller
	 */
	public native void enableController() throws CANException;

	/**
	 *  Enables the CAN controller in PASSIVE/LISTEN mode
	 */
	public native void enableControllerPassive() throws CANException;

	/**
	 *  Disables the CAN controller
	 */
	public native void disableController() throws CANException;

	/**
	 * Receives a frame. The receive method will block until a frame
	 * is received.
	 */
	public native void receive(CANFrame receivedFrame) throws CANException;

	/**
	 * Try to receive a frame. If a frame is available, it will
	 * be copied onto 'receivedFrame'. Returns true if a frame was
	 * available, false otherwise (if no frame was available 'receivedFrame'
	 * is not modified).
	 */
	public native boolean receivePoll(CANFrame receivedFrame) throws CANException;

	/**
	 * Returns the number of frames available to receive.
	 */
	public native int receiveFramesAvailable() throws CANException;

	/**
	 * Sends a CANFrame over the CAN bus. There are no guarantees
	 * of messages being sent from several threads, use the call
	 * <code>send()</code> or <code>sendPoll()</code> instead.
	 */
	public synchronized native void sendFrame(CANFrame frame) throws CANException;

	/**
	 * Sends a CANFrame over the CAN bus.
	 * Returns true if the data was transmitted correctly.
	 */
	public synchronized native boolean sendPoll(CANFrame frame) throws CANException;

	/**
	 * Sends a CAN data frame with the given CAN id, extended id flag and datas. 
	 */
	public synchronized native void sendDataFrame(int canId, boolean extendedId, byte[] data) throws  CANException;

	/**
	 * Sends a CAN remote frame request frame with the given CAN id, extended id flag and datas. 
	 */
	public synchronized native void sendRemoteFrameRequest(int canId, boolean extendedId, byte[] data) throws  CANException;

	/**
	 * Sends a CANFrame over the CAN bus, blocking with no timeout.
	 */
	public synchronized void send(CANFrame frame) throws CANException 
	{
		// Delegates with block set to true and a timeout of 0, and discards the boolean result.
		// Calling the synchronized overload from here is fine because Java monitors are reentrant.
		send(frame, true, 0);
	}

	/**
	 * Same as the three-argument form with a timeout of 0; returns whatever the native send
	 * reports.
	 */
	public synchronized boolean send(CANFrame frame, boolean block) throws CANException 
	{
		return send(frame, block, 0);
	}

	/**
	 * Every send method is synchronized on this CAN object, so sends from different threads run
	 * one at a time. The receive methods are not synchronized.
	 */
	public synchronized native boolean send(CANFrame frame, boolean block, int timeout) throws CANException;

	/**
	 * Returns the RX error counter
	 */
	public native int getRXErrorCount() throws CANException;

	/**
	 * Returns the TX error counter
	 */
	public native int getTXErrorCount() throws CANException;

	/**
	 * Adds a CANEventListener that will be notified when a CAN event occurs 
	 */    
	public native void addEventListener(CANEventListener listener) throws TooManyListenersException;

	/**
	 * Removes a CANEventListener from the list of objects that are notified
	 * when a CAN event occur 
	 */    
	public native void removeEventListener(CANEventListener listener);

	/**
	 * Sets the CAN interrupt mask
	 */    
	public void setEventMask(int mask)
	{
		// The int is narrowed to a byte, so only its low 8 bits reach REG_IER; for example 0x1FF
		// writes 0xFF. The bits line up with the IER_* constants, from IER_RIE at 0x01 to IER_BEIE
		// at 0x80. Unlike the native setters, this throws no CANException.
		this.writeRegister(CAN.REG_IER, (byte)mask);
	}

	/**
	 *  Puts the device into a low power state
	 *  @exception CANException
	 *  	Throws a CANException if the device could not be put in the siesta
	 * 		mode
	 */
	public native void setSiestaMode() throws CANException;

	/**
	 *  Reads directly from the register located at 'address'
	 */
	public native byte readRegister(byte address);

	/**
	 *  Writes directly into the register located at 'address' with the
	 * 		value specified at 'value'
	 */
	public native void writeRegister(byte address, byte value);
}
