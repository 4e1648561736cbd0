package se.galtavia.comm;

/**
 * data starts out as 8 bytes; length, not data.length, gives the bytes in use.
 */
public class CANFrame
{
	// The CAN ID
	public int ID;

	// Flags true if the CAN ID is a extended CAN id
	public boolean extendedID;

	// Flags true if the frame is a remote frame request frame
	public boolean remoteFrameRequest; 

	// Length of frame
	public int length;
	
	//The Data field of the frame is an array of bytes. 
	public byte data[] = new byte[8];
}
