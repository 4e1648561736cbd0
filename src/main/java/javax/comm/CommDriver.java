package javax.comm;

/**
 * The Javax Comm API defines a CommPort as an install-time configured 
 * communications port. It is assumed that a vendor implementation will 
 * provide some program or creation mechanism that will configure the javax.comm
 * API to recognize this port as an available port. To do this the API invokes 
 * the following CommDriver interface to configure the port.
 * <p>
 * The Javax Comm architecture classifies communication port into two types: 
 * <ol>    <li> An install-time configured (i.e. CommPort).</li>
 *  <li> A run-time configured (i.e. CommPortIdentifier).</li>  
 * </ol>
 * This interface is useful for describing a CommPort that can be created by a library at 
 * run time . However, the standard Javax.comm API does not provide an 
 * interface to set a CommPort at run time.
 *
 */
 
public interface CommDriver {

    /**
     * This method is invoked when the CommPortIdentifier class creates CommPort 
     * classes. The CommDriver object is responsible for creating all the 
     * available CommPorts.  These CommPorts must be added to CommPortIdentifier. 
     * To add a CommPort, a driver must invoke 
     * CommPortIdentifier.addPortName(String s, 
     * int type, CommDriver driver), where type is a port type. In most cases,
     * this will be a port type of PORT_SERIAL or PORT_PARALLEL.
     * @see CommPortIdentifier#addPortName
     * 
     */
    public void initialize();

    /**
     * 
     * @param name String - the port name
     * @param type int - the port type
     * @return a CommPort for communications via either a parallel or
     *         serial port.
     * @exception PortInUseException
     */
    public CommPort getCommPort(String name, int type) throws PortInUseException;
}
