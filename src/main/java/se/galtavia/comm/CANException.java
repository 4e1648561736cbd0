package se.galtavia.comm;

/**
 * This exception is thrown by methods of the CAN class, in case of 
 * unrecoverable trouble with the device.
 */
public class CANException extends Exception
{
	/**
     * Creates a CANException.
     */
    public CANException(){super();}
    
    /**
     * Set a message describing the exception.
     */
    public CANException(String message){super(message);}
}
