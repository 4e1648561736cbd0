package se.galtavia.ppp;

import java.util.TooManyListenersException;

import javax.comm.SerialPort;

import se.galtavia.system.Network;

/**
 * Interface to <II>Point-To-Point Protocol </II> (PPP).
 *
 * <p> This class allows to set up a Point-To-Point Connection over a
 * Serial Port. <TAG>PPPEvents</TAG> are delivered by an internal event
 * thread to a single <TAG>PPPEventListener</TAG>, registered with
 * <TAG>addEventListener</TAG>.
 *
 * <p>
 * A timeout can be set with setTimeout before calling up().
 *
 * @see #addEventListener
 * @see Dialer
 */
public class PPP implements Runnable
{

  protected PPPEventListener eventListener;

  // Local Variables

  protected String username;
  protected String password;

  protected int mru;
  protected boolean passive;
  protected byte[] remoteAddress;
  protected byte[] localAddress;
  protected boolean chap;
  protected boolean pap;
  protected boolean opened;
  protected boolean gateway;
  protected byte[] dnsAddress;
  protected byte[] winsAddress;

//  Global Variables

  protected PPPEventThread evThread;
  protected static boolean usage = false;
  protected int iface = -1;
  protected int timeout;
  protected int state;

//  Native Interface

  protected native int connect(SerialPort serialPort, String options, int timeout, int iface);

  protected native int disconnect(int iface);

  protected native int nativeInitialize(int iface);

  protected native int nativeFinalize(int iface);

  protected native int waitEvent(int timeout);

  protected native int interruptWait(int event, int iface);

  protected native int getInterfaceCount();

  protected native boolean getInterfaceUsage(int iface);

  protected native byte[] getLocalIp(int iface);

  public PPP(int iface)
  {
    super();
    // The iface must exist in the driver and must not already be in use.
    if (iface < 0 || iface >= getInterfaceCount())
      throw new IllegalArgumentException("iface must be between 0 and " + getInterfaceCount());
    if (getInterfaceUsage(iface))
      throw new IllegalArgumentException("iface number already in use");
    this.eventListener = null;
    pap = chap = passive = false;
    opened = false;
    state = -1;
    this.iface = iface;
    this.localAddress = null;
    this.remoteAddress = null;
    this.winsAddress = null;
    this.dnsAddress = null;
  }

  /**
   * Adds a PPPEventListener with the PPP Class.
   * This method <B>must be invoked first</B> to ensure events are
   * correctly passed on.
   * @param listener PPPEventListener to add.
   * @exception java.util.TooManyListenersException When an attempt
   * to add a second EventListener is performed.
   */

  public void addEventListener(PPPEventListener listener)
      throws java.util.TooManyListenersException
  {
    // Only one listener is kept. Adding a second one throws instead of replacing the first.
    if (eventListener != null)
      throw new java.util.TooManyListenersException("Only one listener allowed");
    eventListener = listener;
  }

  /**
   * Removes a PPPEventListener from the PPP Class.
   * @param listener PPPEventListener to remove.
   */

  public void removeEventListener(PPPEventListener listener)
  {
    // The argument is ignored. The single listener is always cleared.
    eventListener = null;
  }

  /**
   * Closes the PPP Thread. An Interrupt is sent to PPP Thread
   * to ensure it leaves the waitEvent() state. This method
   * will return immediately without waiting for the PPP process
   * to actually shut down.
   */

  public synchronized void close()
  {
    if (opened == false)
      return;

    // Driver Part

    this.disconnect(iface);

    // Interface Part

    evThread.end();
    // Setting the end flag alone does not wake a thread blocked in waitEvent. The interrupt makes
    // waitEvent return so the loop can check the flag.
    this.interruptWait(PPPEvent.INTERRUPTED, iface);
    // usage is static and is shared by every PPP instance, whatever its iface.
    usage = false;
    opened = false;
  }

  /**
   * Closes the connection, same as <TAG>close()</TAG>.
   */

  public void finish()
  {
    close(); 
  }

  /**
   * Starts the PPP event Thread. Must be called <II>before</II>
   * <TAG>up()</TAG>.
   */

  public synchronized void open()
  {
    if (usage == true)
      ;
    if (opened == true)
      return;
    // A thread from an earlier session is joined until its run loop finishes, so nativeFinalize of
    // the old session cannot overlap nativeInitialize of the new one. Interrupted, the caller's
    // thread keeps its interrupt and nothing is opened.
    if (evThread != null) {
      if (evThread.isEnded() == false)
        try {
          evThread.join();
        }
        catch (InterruptedException IE) {
          Thread.currentThread().interrupt();
          return;
        }
    }
    // The thread starts itself in its constructor, so after this line it is already blocked in
    // waitEvent.
    evThread = new PPPEventThread(this);

    usage = true;
    opened = true;
    state = -1; // will be set by PPPEventThread when started
  }

  /**
   * Notifies the listener with a <TAG>STARTING</TAG> event.
   */

  public final void run()
  {
    if (eventListener != null) {
      PPPEvent event = new PPPEvent(this, PPPEvent.STARTING);
      eventListener.pppEvent(event);
    }
  }

  /**
   * Sets Authentication for the session.
   * Authentication can be enabled with either PAP or CHAP.
   * Authentication is disabled if enable is set to false.
   * @param enable indicates if Authentication is enabled.
   * @param chapauth indicates if CHAP is requested (PAP if set to false)
   */

  public void setAuthenticate(boolean enable, boolean chapauth)
  {
    // PAP and CHAP are never both set. CHAP wins when chapauth is true.
    if (enable) {
      if (chapauth) {
        chap = true;
        pap = false;
      }
      else {
        chap = false;
        pap = true;
      }
    }
    else 
      chap = pap = false;
  }

  /**
   * Sets the IP. This method must be called <Emphasis>before </EMPHASIS>
   * <TAG>up()</TAG> is performed.
   * @param localIp Local IP Address.
   */

  public void setLocalAddress(byte[] localIp)
  {
    this.localAddress = localIp;
  }

  /**
   * Indicate if the PPP process may release the PPP connection in
   * some cases where normal operations would be to maintain it. Default
   * is false.
   * @param passive indicates if PPP may release the connection
   */

  public void setPassive(boolean passive)
  {
    this.passive = passive;
  }

  /**
   * Sets the Password for identification.
   * The Password will be used <II>both</II> for PAP
   * and CHAP.
   * @param password identification password
   */

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Sets the Remote IP. This method must be called <Emphasis>before </EMPHASIS>
   * <TAG>up()</TAG> is performed.
   * @param remoteIp Remote IP Address.
   */

  public void setRemoteAddress(byte[] remoteIp)
  {
    this.remoteAddress = remoteIp;
  }

  /**
   * Sets the DNS Address.
   * Specifies a DNS Server IP address that is passed to the PPP
   * connection options.
   * @param dnsAddress IP Address of a DNS Server
   */

  public void setDnsAddress(byte[] dnsAddress)
  {
    this.dnsAddress = dnsAddress;
  }

  /**
   * Sets the WINS Server Address.
   * @param winsAddress IP Address of a WINS Server
   */

  public void setWinsAddress(byte[] winsAddress)
  {
    this.winsAddress = winsAddress;
  }

  /**
   * Sets the User Name for identification.
   * The User Name will be used <II>both</II> for PAP
   * and CHAP.
   * @param username identification User Name
   */

  public void setUsername(String username)
  {
    this.username = username;
  }

  /**
   * Sets the Maximum Size for Received Packets.
   * @param mru New Maximum Size for Received packets.
   * @see #getMRU
   */

  public void setMRU(int mru)
  {
    this.mru = mru;
  }

  /**
   * Retrieves the Maximum Size for Received Packets.
   * @see #setMRU
   * @return Maximum Size for Received Packets
   */

  public int getMRU()
  {
    return this.mru;
  }

  /**
   * Retrieves the state of the PPP Interface with Modem
   * @return state of Modem (PPPEvent)
   */

  public int getState()
  {
    return this.state;
  }

  /**
   * Retrieves the timeout period for PPP operations.
   */

  public int getTimeout()
  {
    return this.timeout;
  }

  /**
   * Sets the timeout period for PPP operations.
   * Must be set before calling <TAG>up()</TAG>.
   */

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * Retrieves the Local IP. After <TAG>up()</TAG> is
   * issued it might be necessary to ask for updated
   * information.
   * @return the Local IP.
   */

  public byte[] getLocalIp()
  {
    return getLocalIp(this.iface);
  }

  /**
   * Allows for IP Forwarding over the PPP Link
   * @param gateway future setting for IP Forwarding
   */

  public void setGateway(boolean gateway)
  {
    this.gateway = gateway;
  }

  /**
   * Starts a Point To Point Protocol Connection.
   * @param serialPort Port to connect on.
   */

  public void up(SerialPort serialPort)
  {
    String pppArgs = "PPP";
    // Nothing is sent to the driver unless open() has started the event thread first.
    if (opened == false)
      return;

    // Credentials are added only when PAP or CHAP is enabled. They then go into the plain option
    // string passed to connect.
    if (chap || pap) {
      if (username != null)
        pppArgs += " username " + username;
      if (password != null)
        pppArgs += " password " + password;
    }
    if (chap)
      pppArgs += " authentication chap";
    else if (pap)
      pppArgs += " authentication pap";
    else
      pppArgs += " authentication none";
    if (passive)
        pppArgs += " passive yes";
    // An MRU of 0, the field default, leaves the option out.
    if (mru != 0)
        pppArgs += " mru " + mru;
    if (gateway)
        pppArgs += " gateway yes";
    else
        pppArgs += " gateway no";
    if (dnsAddress != null)
        pppArgs += " dns " + Network.byteToStringIP(dnsAddress);
    if (winsAddress != null)
        pppArgs += " wins " + Network.byteToStringIP(winsAddress);
    if (localAddress != null)
        pppArgs += " local " + Network.byteToStringIP(localAddress);
    if (remoteAddress != null)
        pppArgs += " remote " + Network.byteToStringIP(remoteAddress);
    int error = connect(serialPort, pppArgs, this.timeout, this.iface);
    if (eventListener != null) {
      // -0x60 from connect is reported as TIMEOUT and any other negative value as FAILED. No event
      // is sent, and state is left unchanged, when no listener is registered.
      if (error == -0x60) { // Timeout error
        this.state = PPPEvent.TIMEOUT;
        eventListener.pppEvent(new PPPEvent(this, PPPEvent.TIMEOUT));
      }
      else if (error < 0) {
        this.state = PPPEvent.FAILED;
        eventListener.pppEvent(new PPPEvent(this, PPPEvent.FAILED));
      }
    }
  }

  // -----------------------------------------------------------
  // INTERNAL PPP EVENT THREAD CLASS
  // -----------------------------------------------------------

  protected class PPPEventThread extends Thread
  {

    // App interface

    private PPP ppp;
    // Set by one thread and read by another.
    private volatile boolean end = false;
    private volatile boolean ended = false;

    public PPPEventThread(PPP ppp)
    {
      this.ppp = ppp;
      start();
      setName("PPPEventThread");
    }

    public void end()
    {
      end = true;
    }

    public boolean isEnded()
    {
      return ended;
    }

    // Internal Stuff

    public void run()
    {
      int event;

      ppp.nativeInitialize(ppp.iface);

      do {
        event = ppp.waitEvent(0);
        ppp.state = event;
        // Once end is set, events are still stored in state but are no longer passed to the
        // listener. The event source here is the thread, not the PPP object.
        if (end == false && ppp.eventListener != null) 
          ppp.eventListener.pppEvent(new PPPEvent(this, event));
        // A DOWN event ends the loop just as close() does.
        if (event == PPPEvent.DOWN) 
            end = true;
      } while (end == false);
    
      ppp.nativeFinalize(ppp.iface);
    
      // ended is set only after nativeFinalize, which is what open() waits for.
      ended = true;
    }
  } 
}
