package se.galtavia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import se.galtavia.system.Network;

/**
 *  A HTTP 1.1 Server for the J2ME Platform.
 *  <br>
 *  Serves files and CGI scripts
 *  <br>
 *  Generic uri:
 *  <br>
 *  GET /document?variable1=value1&variable2=value2 HTTP/1.1
 *  <br>
 *  or
 *  <br>
 *  GET /cgi-bin/script?variable1=value1&variable2=value2 HTTP/1.1
 *  <br>
 *  Uri for HTTP forms is:
 *  <br>
 *  POST /document HTTP/1.1
 *  <br>
 *  or
 *  <br>
 *  POST /cgi-bin/script HTTP/1.1
 *  <br>
 *  where the variables are encoded in the message body.
 *  <br>
 *  All variables are stored by the HttpServer in a hashtable and can be
 *      retrieved by using the corresponding keyword.
 *  <br>
 *  HTTP Server: Supports files and CGI scripts on different layers.
 *  <br>
 *  CGI scripts are written using the HttpCgi interface and registered with addCgi.
 *  <ul>
 *  <li> setPort - Declare the port where the server will listen.
 *  <li> setRoot - Sets the root directory where the server searches files.
 *  <li> setScriptDir - Sets the directory where the server searches CGI scripts.
 *  <li> setListen - Sets the number of connections the server will listen to.
 *  <li> setServerName - Sets an alternative server name.
 *  <li> setVerbose - Turns on/off verbose messages.
 *  <li> addCgi - Registers a CGI script (must be implementing HttpCgi).
 *  <li> removeCgi - Removes a CGI script.
 *  <li> setErrorCgi - With this method you can register another error cgi instead 
 *           of the internal error handler.
 *  <li> setMaxRequestLength - Sets the maximum size of the request.
 *  <li> getPort - Returns the port number.
 *  <li> getRoot - Returns the file root directory.
 *  <li> getScriptDir - Returns the script directory.
 *  <li> getListen - Returns the number of connections the server will listen to.
 *  <li> getServerName - Returns the server name.
 *  <li> getVerbose - Returns the verbose setting.
 *  <li> getMaxRequestLength - Returns the maximum allowed size of a request.
 *  <li> run - The Runnable function.
 *  <li> close - Closes the server.
 *  </ul>
 *  <br>
 *  In short:
 *  <br>
 *  It is built for HTTP 1.1 access, but should also work with HTTP 1.0.
 *  <br>
 *  Supports the GET, HEAD and POST methods.
 *  <br>
 *  Note: multiple headers of the same type are not supported or checked for.
 *  <br>
 * @see se.galtavia.net.HttpCgi
 */
public class HttpServer implements Runnable {

    private int port;               // Port number
    private int listen;             // max number of incoming connections
    private StreamConnection sc;    // The connection channel
    private static boolean closeServer;     // Indicates if the server should stop
	
    private Hashtable variables;
    private String requestDocument;
    private String requestHost;
    private int requestPort;
    private String requestMethod;
    private String requestUri;
    private String requestVersion;
    protected Object lock;

    /**
     * These settings are static, so every HttpServer, including the sessions, shares one copy.
     * Constructing another HttpServer resets them all.
     */
    private static String root;         // File root directory
    private static String logFile;      // Name of log file
    private static OutputStream los;    // Log output stream
    private static String scriptDir;    // CGI script directory
    private static String serverName;           // The name this server is going to use
    private static int inputSize;
    private static int outputSize;
    private static HttpCgi errorScript;
    private static HttpCgi[] cgiScripts;
    private static String[] scriptNames;
    private static int scripts;
    private static int maxVariables;
    private static String defaultIndex;
    private static boolean multiThreaded;       //Are we multithreaded or not
    private static int threads;         // Number of threads to launch if we are multithreaded
    private HttpServer[] sessions;      // The collection of sessions if we are multithreaded
    private boolean free;       // If this session is free for work or not
    private boolean session;    // If this is a session or not
    private static boolean verboseFlag;         // Verbose on/off
	
    // The different content types
    private static final String[] contentTypes = {
        "text/html",                    // .html
        "image/jpeg",                   // .jpg
        "image/gif",                     // .gif
        "text/plain",                    // .txt
        "application/octet-stream",     // .class
        "application/octet-stream"      // .bin
    };
    /**
     * This array runs parallel to contentTypes: types[i] maps to contentTypes[i], and the last
     * entry is the fallback type.
     */
    private static final String[] types = {
        ".html", ".jpg", ".gif", ".txt", ".class", ".bin"
    };
    private static final String httpdVersion = "Galtavia-Java-HttpServer/0.3";
    private static final String protocolVersion ="HTTP/1.1";
		
    private static final int receiveTimeout = 5000;      // timeout value in millis
	
	
    /**
     *   Sets up the server and default values, the following are used:
     *  <br>
     *   Port is 80
     *  <br>
     *   Listen is defined to 5 (i.e. 5 incoming connections)
     *  <br>
     *   Default root folder for files is "/html"
     *  <br>
     *   Default root folder for CGI scripts is "/cgi-bin"
     *  <br>
     *   Default size of data headers is 10000 bytes
     *  <br>
     *   Default size of output buffer is 10000 bytes
     *  <br>
     *   Default parsing is 20 variables.
     *  <br>
     * Default index page is index.html
     * <br>
     *  No logging
     * <br>
     *  Multithreaded with 4 threads
     * <br>
     *  Not verbose
     * <br>
     *  Internal error page
     * <br>
     */
    public HttpServer() {
		
	this.port = 80;
	this.listen = 5;
	this.root = "/html";
	this.scriptDir = "/cgi-bin";
	this.inputSize = 10000;
	this.outputSize = 10000;
	this.errorScript = new internalErrorScript();
	this.serverName = null;
	this.maxVariables = 20;
	this.defaultIndex = "index.html";
		
	this.logFile = null;
	this.multiThreaded = true;
	this.threads = 4;
	this.verboseFlag = false;
		
	closeServer = false;
	sc = null;
	this.session = false;

	cgiScripts = new HttpCgi[5];
	scriptNames = new String[5];
	scripts = 0;
	variables = null;
    }
	
    /**
     * Only used to create the sessions that are used when running multithreaded server.
     */
    private HttpServer(boolean session) {
	// A session takes its settings from the static fields. Only sessions get a lock, which
	// superServer uses to hand them connections.
	this.variables = new Hashtable(maxVariables);
	this.lock = new Object();
	sc = null;
	this.session = session;
    }
	
    /**
     * Sets the port number the listener will use.
     * Needs to be invoked prior to run().
     * @param port int
     */	
    public void setPort(int port) {
	// Once a connection has been assigned, the port no longer changes.
	if(sc != null)
	    return;
	this.port = port;
    }
	
    /**
     * Retrieves the port number used by this server
     * @return int
     */
    public int getPort() {
	return port;
    }

    /**
     * Set the verbose setting
     * @param b boolean true to turn on verbose mode.
     */
    public void setVerbose(boolean b) {
	verboseFlag = b;
    }
	
    /**
     * Returns the verbose setting
     * @return boolean true if the server is in verbose mode.
     */
    public boolean getVerbose() {
	return verboseFlag;
    }
	
    /**
     * Sets this server to multithreaded operation
     * @param m boolean
     */
    public void setMultiThreaded(boolean m) {
	multiThreaded = m;
    }

    /** 
     * Returns the multithreaded flag setting
     * @return boolean
     */
    public boolean getMultiThreaded() {
	return multiThreaded;
    }
	
    /**
     * Sets the number of threads this server handles.
     * @param n int The number of threads to Spawn
     */
    public void setThreads(int n) {
	threads = n;
    }

    /**
     * Returns the number of threads the server is set to handle.
     * @return int The number of threads.
     */
    public int getThreads() {
	return threads;
    }
	
    /** 
     * Sets the number of incoming connection handles to
     * listen to.
     * @param listen int
     */
    public void setListen(int listen) {
	if(sc != null)
	    return;
	this.listen = listen;
    }
	
    /**
     * Returns the number of listeners to incoming
     * connections.
     * @return int
     */
    public int getListen() {
	return listen;
    }
	
    /**
     * Sets the server name.
     * @param s String The alternative server name used.
     */
    public void setServerName(String s) {
	serverName = s;
    }
	
    /**
     * Returns this servers name.
     * @return String The servername
     */
    public String getServerName() {
	return serverName;
    }

    /**
     * Sets the number of variables to parse
     * @param m int
     */
    public void setMaxVariables(int m) {
	maxVariables = m;
    }
	
    /**
     * Returns the number of variables the server is set
     * to parse.
     * @return int
     */
    public int getMaxVariables() {
	return maxVariables;
    }
	
    /**
     * Sets the default index file to fetch when
     * no filename is specified in the request
     * (e.g. http://server.example/)
     * @param index String
     */
    public void setDefaultIndex(String index) {
	defaultIndex = index;
    }
	
    /**
     * Returns the default index file to search/fetch if no document
     * is specified.
     * @return String
     */
    public String getDefaultIndex() {
	return defaultIndex;
    }
	
    /**
     * Sets the log file to write to
     * @param s String 
     */
    public void setLogName(String s) {
	// Any earlier log stream is closed before the new one is opened.
	if(los != null) {
	    try {
		los.close();
	    } catch(IOException e) {}
	}
	try {
	    logFile = s;
	    // If opening fails, both fields are null and writeLog writes nothing.
	    los = Connector.openOutputStream("file:"+s+";append=true");
	} catch(IOException e) {
	    logFile = null;
	    los = null;
	}
    }

    /**
     * Returns the name of the log file
     * @return String
     */
    public String getLogName() {
	return logFile;
    }
	
    /** 
     * Sets the root directory for files (server side)
     * @param root String 
     */
    public void setRoot(String root) {
	// One trailing '/' is dropped so that root + "/file" joins with a single slash, for example
	// "/html/" + "/a.html".
	if(root.endsWith("/"))
	    this.root = root.substring(0, root.length()-1);
	else
	    this.root = root;
    }
	
    /**
     * Returns the root directory.
     * @return String
     */
    public String getRoot() {
	return root;
    }

    /** 
     * Sets the directory for scripts (server side)
     * @param script String 
     */
    public void setScriptDir(String script) {
	if(script.endsWith("/"))
	    this.scriptDir = script.substring(0, script.length()-1);
	else
	    this.scriptDir = script;
    }

    /**
     * Returns the script directory.
     * @return String
     */
    public String getScriptDir() {
	return scriptDir;
    }

    /**
     * Sets an alternative error script than
     * the default. Used to report errors.
     * @param errorScript HttpCgi
     */
    public void setErrorCgi(HttpCgi errorScript) {
	this.errorScript = errorScript;
    }

    /**
     * Sets the maximum length of a request. (Default is 10000)
     * @param length int
     */
    public void setMaxRequestLength(int length) {
	// A negative length is stored as 0.
	if(length < 0)
	    this.inputSize = 0;
	else
	    this.inputSize = length;
    }
	
    /**
     * Returns the maximum allowed length of a request.
     * @return int
     */
    public int getMaxRequestLength() {
	return inputSize;
    }
	
    /**
     * Used by HttpServer to check if a thread is free. 
     * MUST be synchronized on the lock.
     */
    protected boolean isReady() {
	return free;
    }

    /**
     * Used by the HttpServer to set a connection to a free thread.
     * MUST be synchronized on the lock after isReady()
     */
    protected void setConnection(StreamConnection conn) {
	sc = conn;
    }

	
    /**
     * Add an cgi script to the listener.
     * @param cgi HttpCgi The script to add.
     */	
    public boolean addCgi(HttpCgi cgi) {
	String name = cgi.getName();

	// Names are unique: adding an existing name replaces its script. The method always returns
	// true.
	for(int i = 0; i < scripts; i++) {
	    if(scriptNames[i].compareTo(name) == 0) {
		// Replace
		cgiScripts[i] = cgi;
		return true;
	    }
	}
		
	// Check if we need to expand the table
	if (scripts >= scriptNames.length) {
	    String[] tmpList = new String[scriptNames.length + 5];
	    System.arraycopy(scriptNames, 0, tmpList, 0, scriptNames.length);
	    scriptNames = tmpList;
	    HttpCgi[] tmpCgi = new HttpCgi[cgiScripts.length + 5];
	    System.arraycopy(cgiScripts, 0, tmpCgi, 0, cgiScripts.length);
	    cgiScripts = tmpCgi;
	}
	// Add
	scriptNames[scripts] = cgi.getName();
	cgiScripts[scripts] = cgi;
	scripts++;
	return true;
    }

    /**
     * Removes a specific cgi script.
     * @param cgi String The script to remove
     */
    public void removeCgi(String cgi) {
	for (int i = 0; i < scripts; i++) {
	    if(scriptNames[i].compareTo(cgi) == 0) {
		// The last entry moves into the freed slot, so script order is not kept.
		scripts--;
		if(i == scripts) {
		    cgiScripts[i] = null;
		    scriptNames[i] = null;
		} else {
		    cgiScripts[i] = cgiScripts[scripts];
		    scriptNames[i] = scriptNames[scripts];
		}
	    }
	}
    }	

    /**
     * The Runnable function. A session waits for connections and runs subServer(),
     *  otherwise the session threads are started (if multithreaded) and superServer() is run.
     *  <br>
     * Runnable.run()
     */
    public void run() {
	Network.setCldcSoTimeout(10000);
	if(session) {
	    while(!closeServer) {
		try {
		    // free is true only while the session waits inside lock.wait(). superServer checks it
		    // under the same lock, so a connection is only given to a session that is waiting.
		    synchronized(lock) {
			free = true;
			lock.wait();
			free = false;
		    }
		    // close() notifies every session after setting closeServer. A woken session must not
		    // serve sc then, because no connection was assigned.
		    if(closeServer)
			break;
		    subServer();
		} catch(InterruptedException e) {
		} catch(HttpException e) {
		    verbose(e.getMessage());
		} finally {
		    // Per-request state is reset here so the next request on this session starts empty.
		    // The table is cleared, not replaced.
		    requestDocument = null;
		    requestHost = null;
		    requestPort = 0;
		    requestMethod = null;
		    requestUri = null;
		    requestVersion = null;
		    variables.clear();
		}
	    }
	} else {
	    try {
		Thread.currentThread().setName("HttpServer");
		if(multiThreaded) {
		    sessions = new HttpServer[threads];
		    for(int i = 0; i < threads; i++) {
			sessions[i] = new HttpServer(true);
			new Thread(sessions[i], "HttpServer "+i).start();
		    }
		}
		// This runs on the calling thread and returns only after the server stops or fails.
		superServer();
	    } catch(HttpException e) {
		close();
		verbose(e.getMessage());
	    }
	}
    }


    /**
     * If multithreaded, the server listens and distributes all connections to the
     * sessions created on startup. A connection is closed if no session is free.
     * <br>
     * If not multithreaded it acts as subServer itself.
     */
    protected void superServer() throws HttpException {
		
	writeLog("Server started ["+serverName+":"+port+"]");
		
	StreamConnectionNotifier scn = null;
	try {
	    scn = (StreamConnectionNotifier) Connector.open("serversocket://:"+port, Connector.READ_WRITE);
			
	    while(!closeServer) {
		// acceptAndOpen blocks. close() opens a connection to this port so that the call returns,
		// and the check below then drops that connection.
		StreamConnection cn = scn.acceptAndOpen();
		if(!closeServer) {
		    if(multiThreaded) {
			int i;
			// Sessions are tried in index order. If none is free, the connection is closed without
			// any response.
			for(i = 0; i < threads; i++) {
			    synchronized(sessions[i].lock) {
				if(sessions[i].isReady()) {
				    sessions[i].setConnection(cn);
				    sessions[i].lock.notify();
				    break;
				}
			    }
			}
			if(i == threads) {
			    try {
				cn.close();
			    } catch (IOException e) {}
			}
		    } else {
			// Without sessions, the request is served on this thread. A fresh table is used each
			// time, because nothing clears it afterwards.
			sc = cn;
			variables = new Hashtable(maxVariables);
			try {
			    subServer();
			} catch(HttpException e) {
			    writeLog(e.getMessage());
			}
		    }
		} else {
		    cn.close();
		    break;
		}
	    }
			
	    if(los != null)
		los.close();
			
	    scn.close();
			
	} catch(IOException e) {
	    try {
		if(scn != null)
		    scn.close();
		if(los != null)
		    los.close();
	    } catch(IOException ex) { }
	    throw new HttpException("Error in superServer: \"" + e.getMessage() + "\"");
	}
    }

    /**
     * One session for one connection. Any data sent back is produced by the file
     * or the CGI script that is requested. <br>
     * The only request method that uses the body of the incoming data is the POST method.
     * Files are searched for in the root directory, and will eventually add the defaultIndex. 
     * Scripts are searched for in the scripts directory. CGI scripts can be added/removed
     * with the addCgi/removeCgi methods.
     */
    protected void subServer() throws HttpException {
	InputStream is = null;      // Input from the connection
	OutputStream os = null;  // Output to the connection
	int pos;                        // Used to indicate the position in the data buffer.
	byte[] bbuf;    // Databuffer
	String temp;
	byte[] body;    // Data body

	try {
	    is = sc.openDataInputStream();
	    os = sc.openDataOutputStream();

	    // The whole header, plus any body bytes that arrive with it, must fit in inputSize bytes.
	    bbuf = new byte[inputSize];
	    int datasize = readHeader(is, bbuf);
			
	    // Parse and decode the request data
	    pos = parseHeader(bbuf, datasize);
			
	    // The key is lowercase because parseHeader lowercases header names.
	    temp = (String)variables.get("content-length");
	    if(temp != null) {
		// Try to read "length" bytes as body. Before that, initiate body array.

		int length = Integer.parseInt(temp);
		if(length < 0)
		    throw new HttpError(400, "Bad Request");
		if(length > inputSize)
		    throw new HttpError(413, "Request Entity Too Large");
		// This is the part of the body already in bbuf. Example: datasize 120 and pos 100 gives 20
		// bytes copied, and the rest is read into body from offset 20.
		int copied = datasize - pos;
		// Bytes after the declared length (a trailing line break) are not part of the body
		if(copied > length)
		    copied = length;
		body = new byte[length];
		System.arraycopy(bbuf,pos,body,0,copied);

		if(length-copied > 0) {
		    // This is only reached when copied was not clamped, so datasize-pos equals the bytes
		    // already copied. readBody returns only once body is exactly full or its timeout
		    // fires.
		    readBody(is, body, datasize-pos);
		}
	    } else {
		body = null;
	    }
				
	    if(requestMethod.compareTo("POST") == 0) {
		temp = (String)variables.get("content-type");
		// A form may come without a body; its type may carry parameters (";charset=...")
		if(body != null && temp != null && temp.startsWith("application/x-www-form-urlencoded"))
		    decodePostForm(body);
	    }
			
	    if(los != null)
		writeLog(requestMethod + " " + requestDocument);

	    if(requestMethod.compareTo("GET") == 0 || 
	       requestMethod.compareTo("HEAD") == 0 || 
	       requestMethod.compareTo("POST") == 0) {
				
		// This is a prefix match on the decoded document path, for example "/cgi-bin/x".
		if(requestDocument.startsWith(scriptDir)) {
		    returnScript(requestDocument, os);
		} else {
		    returnFile(requestDocument, os);
		}
				
	    } else {
		throw new HttpError(405, "Method not allowed/supported");
	    }
			
	    is.close();
	    os.close();
	    sc.close();
			
			
	} catch(HttpError e) {
	    try {
		returnError(e.getCode(), e.getMessage(), os);
	    }catch(IOException ex) { }
	    if (is != null) try { is.close(); } catch(IOException ex) { }
	    if (os != null) try { os.close(); } catch(IOException ex) { }
	    if (sc != null) try { sc.close(); } catch(IOException ex) { }
	    writeLog("Error in subServer: \"" + e.getMessage() + "\"");
	    throw new HttpException("Error in subServer: \"" + e.getMessage() + "\"");
	} catch (Exception e) {
	    // A broken connection is only closed; any other failure is answered with 500 and logged
	    if (!(e instanceof IOException)) {
		try {
		    returnError(500, "Internal Server Error", os);
		} catch(Exception ex) { }
		writeLog("Error in subServer: \"" + e + "\"");
	    }
	    if (is != null) try { is.close(); } catch(IOException ex) { }
	    if (os != null) try { os.close(); } catch(IOException ex) { }
	    if (sc != null) try { sc.close(); } catch(IOException ex) { }
	} catch(Error e) {
	    if (is != null) try { is.close(); } catch(IOException ex) { }
	    if (os != null) try { os.close(); } catch(IOException ex) { }
	    if (sc != null) try { sc.close(); } catch(IOException ex) { }
	    System.out.println("Exception caught in subserver");
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	}
    }

	
    /**
     * Stops the server.
     * <br>
     * This will send a fake connection to itself in order to make it stop listening.
     */
    public void close() {
	// Only the main instance can stop the server, and only once. Sessions return here at once.
	if (session || closeServer)
	    return;

	closeServer = true;

	// Shut down the server.
		
	try {
	    // This connection exists only to wake the blocked acceptAndOpen in superServer.
	    StreamConnection cn = (StreamConnection)Connector.open("socket://0.0.0.0:"+port, Connector.READ_WRITE);
	    cn.close();
	} catch(IOException e) {
	}
		
	// Waiting sessions wake and exit. A session busy with a request exits after finishing it.
	if(multiThreaded) {
	    for(int i = 0; i < threads; i++) {
		synchronized(sessions[i].lock) {
		    sessions[i].lock.notify();
		}
	    }
	}
    }

    /**
     * Internal read method to get the header of a request.
     * @param is InputStream
     * @param data byte[]
     * @return int Number of bytes read
     */
    private int readHeader(InputStream is, byte[] data) 
	throws HttpError, IOException {

	// tryCount is a budget in milliseconds. Each empty poll sleeps 40 ms and spends 40, so about
	// 126 empty polls (around 5 s) pass before the timeout. Any data that arrives refills the
	// budget.
	int tryCount = receiveTimeout;
	int index = 0;
	int maxSize = data.length;
		
	// Read header
		
	while(true) {
	    int available,len;
	    if ((available = is.available()) > 0) {
		// The check runs before reading, so the buffer never overflows. A header larger than
		// inputSize is answered with 414.
		if (index + available > maxSize)
		    throw new HttpError(414, "Request URI too long");
		len = is.read(data, index, available);
		// len now counts every byte held in the buffer, not just this read, and the terminator
		// scan restarts from 0 over all of it. The returned total may include body bytes that
		// followed the header.
		len += index;
		// Either we got all header and body or just header.
		for(int i = 0; i + 3 < len; i++) {
		    if(data[i] == (byte)'\r' && 
		       data[i+1] == (byte)'\n' &&
		       data[i+2] == (byte)'\r' && 
		       data[i+3] == (byte)'\n')
			return len;
		}
		index += len - index;
				
		tryCount = receiveTimeout;
	    } else {
		try {
		    Thread.sleep(40);
		} catch(InterruptedException e) {
		    // Do nothing
		}
		tryCount-=40;
	    }
	    if(tryCount < 0)
		throw new IOException("Read header timeout");
	}
    }
	
    /**
     * Read the body of a POST method.
     * @param is InputStream
     * @param data byte[]
     * @param index int
     * @return int Size of the data read
     * @throws IOException
     */
    private int readBody(InputStream is, byte[] data, int index) 
	throws IOException, HttpError {

	int maxSize = data.length;
	int available, len;
	int tryCount = receiveTimeout;

	while(true) {
	    if ((available = is.available()) > 0) {
		if (index + available > maxSize)
		    throw new HttpError(413, "413 Request Entity Too Large");
		len = is.read(data, index, available);
		index += len;
		tryCount = receiveTimeout;
	    } else {
		try {
		    Thread.sleep(40);
		} catch(InterruptedException e) {
		    // Do nothing
		}
		tryCount-=40;
	    }
	    if(tryCount < 0)
		throw new IOException("Read body timeout");
	    // This is the only normal exit: the buffer must be filled exactly. More bytes than fit
	    // give 413.
	    if (index == maxSize)
		return index;
	}
    }


    /**
     * Parses header and checks the different parameters and sets them into the HashTable
     * variables.
     * @param data byte[] The data input data
     * @param len int Length of date
     * @return int Offset of the body in the data
     */
    private int parseHeader(byte[] data, int len) throws HttpError {

	int i=0;              

	// Find first space (thus method)
	while(data[i] != ' ' && i < len)
	    i++;
		
	// The method is uppercased, so "get" is handled as GET.
	requestMethod = new String(data, 0, i);
	requestMethod = requestMethod.toUpperCase();
		
	// Skip spaces (thus start of uri)
	while(data[i] == ' ' && i < len)
	    i++;
		
	int start = i;
		
	// Find next space (thus end of uri)
	while(data[i] != ' ' && i < len)
	    i++;

	requestUri = new String(data, start, i-start);
	if (requestUri.startsWith("http:"))
	    decodeAbsoluteURI(data, start, i-start);
	else
	    decodeRelativeURI(data, start, i-start);
		
	// Skip spaces (thus the version number)
	while(data[i] == ' ' && i < len)
	    i++;
		
	start = i;
		
	// find next space or end of line
	while((data[i] != ' ' && data[i] != '\r') && i < len)
	    i++;
	requestVersion = new String(data, start, i-start);

	while((data[i] == ' ' || data[i] == '\r' || data[i] == '\n') && i < len)
	    i++;

		
	// Parse the remaining header lines
	String headerName;
	while(i < len) {
	    String headerValue;
	    if(data[i] == ' ') {
		// Next line is just continuing, so make one line
		// If trailing spaces are found, look for next non-space char
		while(data[i] == ' ' && i < len) 
		    i++;
	    }
			
	    // the next header starts here
	    start = i;
	    // Parse string until ':' (thus header name)
	    while((data[i] != (byte)':') && i<len) 
		i++;
			
	    headerName = new String(data, start, i-start);
	    headerName = headerName.toLowerCase();
			
	    if(headerName.compareTo("expect") == 0) {
		// Not supported
		throw new HttpError(417, "Expectation failed");
	    }
			
	    i++;
			
	    // Parse string until next space or end of line (thus header value)
	    while(data[i] == ' ' && i < len) 
		i++;
			
	    start = i;
	    while ((data[i] != '\r' && data[i] != ' ') && i < len)
		i++;
			
	    // The value stops at the first space, and the rest of the line is skipped below. Example:
	    // "User-Agent: Foo Bar" stores only "Foo". Header names are lowercased, and a later header
	    // with the same name replaces the earlier one.
	    headerValue = new String(data, start, i-start);

	    if(data[i] == ' ') {
		// Search for end of line
		while(data[i] != '\r' && i < len)
		    i++;
	    }
	    // Put the header (header name and value) into a hash table
	    variables.put(headerName, headerValue);
			
	    // Skip CR LF
	    i++;
	    i++;
			
	    // Check for end of header
	    if(data[i] == '\r' && data[i+1] == '\n') {
		break;
	    }
	}
		
	// Check and normalize the HTTP version
	if(requestVersion.compareTo(protocolVersion) != 0) {
	    // Another 1.x version is kept, rebuilt from its numbers, for example "HTTP/1.0". A version
	    // above 1.1 gets 505.
	    String version = requestVersion.substring(requestVersion.indexOf('/')+1);
	    int majorVersion = Integer.parseInt(version.substring(0, version.indexOf('.')));
	    int minorVersion = Integer.parseInt(version.substring(version.indexOf('.')+1));
	    if((majorVersion > 1) || ((majorVersion == 1) && (minorVersion > 1)))
		throw new HttpError(505, "Unsupported version of HTTP: " + majorVersion + "." + minorVersion);
	    version = "HTTP/";
	    version += majorVersion;
	    version += ".";
	    version += minorVersion;
	    requestVersion = version;
	}
	return i+2;
    }
	
    /**
     * A decode method for the POST method request to decode the 
     * form values; i.e. forma=content&formb=content
     * @param data byte[] Input data
     */
    private void decodePostForm(byte[] data) {

	int inpos = 0;
	int outpos = 0;
	int len = data.length;
	byte[] decoded = new byte[len];
	byte thechar;
	String tempName = null;
	String thevar = null;
	int wordStart = 0;
		
	// Names and values are decoded into one shared buffer, and wordStart marks where the current
	// word begins. '+' becomes a space and %XX becomes one byte.
	while(inpos < len) {
	    thechar = data[inpos];
	    if(thechar == (byte)'&') {
		thevar = new String(decoded, wordStart, outpos-wordStart);
		// A field without '=' has no name and is left out
		if(tempName != null)
		    variables.put(tempName, thevar);
		tempName = null;
		inpos++;
		wordStart = outpos;
		continue;
	    }
	    if(thechar == (byte)'=') {
		tempName = new String(decoded, wordStart, outpos-wordStart);
		inpos++;
		wordStart = outpos;
		continue;
	    }
	    if(thechar == (byte)'%') {
		thechar = unescape(data[inpos+1], data[inpos+2]);
		inpos+=3;
		decoded[outpos++] = thechar;
		continue;
	    }
	    if(thechar == (byte)'+') {
		thechar = (byte)' ';
		inpos++;
		decoded[outpos++] = thechar;
		continue;
	    }
	    inpos++;
	    decoded[outpos++] = thechar;
	}
	thevar = new String(decoded, wordStart, outpos-wordStart);
	if(tempName != null)
	    variables.put(tempName, thevar);
    }


    /**
     * Generate error pages on demand.
     * @param errorNumber int - The error number to use as reference.
     * @param errorMessage String - The message to ouput
     * @param os OutputStream
     */
    private void returnError(int errorNumber, String errorMessage, OutputStream os) 
	throws HttpException, IOException {
		
	// The status line always says HTTP/1.1. The error script writes the remaining headers, the
	// blank line and the body.
	String header = protocolVersion + " " + errorNumber + " " + errorMessage + "\r\n";

	if(errorNumber == 405) {
	    // Check for allow header
	    header += "Allow: GET, HEAD, POST\r\n";
	}

	variables.put("error", errorNumber + " " + errorMessage);
	os.write(header.getBytes());
		
	errorScript.execute(variables, os);
    }

	
    /**
     * Search through the script list to see if script exists.
     * @param file String The filename of the script to search for.
     * @param os OutputStream
     */
    private void returnScript(String file, OutputStream os) throws HttpException, HttpError, IOException {
	int i = 0;
	// find the script to call if any
		
	String temp = file.substring(file.lastIndexOf('/')+1);

	for(; i < scripts; i++) {
	    if(temp.compareTo(scriptNames[i]) == 0) {
		// Each connection carries one request and is closed afterwards, hence "Connection: close".
		String header = protocolVersion + " 200 OK\r\nServer: " + httpdVersion + "\r\nConnection: close\r\n";
				
		// The status line and these headers are written without the blank line, so the script's
		// output must end the header block.
		os.write(header.getBytes());
		if(requestMethod.compareTo("HEAD") != 0) {
		    cgiScripts[i].execute(variables, os);
		} else {
		    // The script writes no headers for HEAD: the empty line ends them here
		    os.write("\r\n".getBytes());
		}
		break;
	    }	
	}
		
	// Script doesn't exist
	if(i == scripts) {
	    throw new HttpError(404, "Resource not found: " + file);
	}
    }

    /**
     *   Responsible to find the file and add the root directory prior to the file name (i.e.
     *      /html/index.html or something like that).
     *  <br>
     *   Adds content type and content length headers and finally writes the file to the 
     *      OutputStream depeding on the request method (GET/HEAD
     *      (only headers are added)/POST)(i.e. /html/index.html).
     * @param file String The file to send.
     * @param os OutputStream
     */
    private void returnFile(String file, OutputStream os) 
	throws HttpException, HttpError {

	InputStream is = null;          // The inputstream from the file
	int len = 0;                    // The length of the file
	int writecount = 0;             // The number of bytes read per chunk
	byte[] data = new byte[outputSize];    // The buffer for data to send
	int type = types.length;        // Set the type

	// A trailing '/' gets defaultIndex. Example: "/" with root "/html" opens
	// "file:/html/index.html".
	if(file.endsWith("/"))
	    file += defaultIndex;

	// With no extension, the last entry in types is used (application/octet-stream). An unknown or
	// differently-cased extension, for example ".HTML", falls back to the same entry.
	if(file.lastIndexOf('.') == -1) {
	    type--;
	} else {
	    String temp = file.substring(file.lastIndexOf('.'));
	    for(int i = 0; i < type; i++) {
		if(types[i].compareTo(temp) == 0) {
		    type = i;
		    break;
		}
	    }
	    if(type == types.length)
		// Set default type
		type = types.length-1;
	}

	try {
	    is = Connector.openInputStream("file:" + root + file);
	} catch(Exception e) {
	    try {
		if(is != null) is.close();
	    } catch(IOException ex) { /* ignore */ }
	    throw new HttpError(404, "Resource not found: " + file);
	}
		
	try {
	    // The length sent as Content-Length comes from available() on the file stream. The loop
	    // below sends exactly that many bytes.
	    len = is.available();
	    // Get length of the file
	} catch (Exception e) {
	    try {
		if(is != null) is.close();
	    } catch(IOException ex) { /* ignore */ }
	    throw new HttpError(404, "Error getting length of document: " + file);
	}
		
	String header = protocolVersion
		+ " 200 OK\r\nContent-type: " + contentTypes[type] + "\r\n"
		+ "Server: " + httpdVersion + "\r\n"
		+ "Content-Length: " + len + "\r\n"
		+ "Connection: close\r\n\r\n";
		
	try {
	    os.write(header.getBytes());
	} catch(Exception e) {
	    try {
		if(is != null) is.close();
	    } catch(IOException ex) { /* ignore */ }
	    throw new HttpError(404, "Error sending header information: " + file);
	}
		
	if(requestMethod.compareTo("HEAD") != 0) {
	    while(len > 0) {
		try {
		    // The file goes out in chunks of at most outputSize bytes. Example: 25000 bytes with
		    // outputSize 10000 is sent as 10000, 10000, 5000.
		    if(len > outputSize)
			writecount = is.read(data, 0, outputSize);
		    else
			writecount = is.read(data, 0, len);
		} catch (Exception e) {
		    try {
			if(is != null) is.close();
		    } catch(IOException ex) { /* ignore */ }
		    throw new HttpError(404, "Error reading document body: " + file);
		}
				
		try {
		    os.write(data, 0, writecount);
		    len -= writecount;
		} catch(Exception e) {
		    try {
			if(is != null) is.close();
		    } catch(IOException ex) { /* ignore */ }
		    throw new HttpError(404, "Error sending document body: " + file);
		}
	    }
	}
		
	try {
	    is.close();
	} catch (Exception e) {
	    try {
		if(is != null) is.close();
	    } catch(IOException ex) { /* ignore */ }
	    throw new HttpError(404, "Error closing document: " + file);
	}
    }
	
    /**
     * This method is used to decode URI's according to the
     * absolute URI pattern: 
     * <br>
     * Request-URI    = "*" | absoluteURI | abs_path | authority
	 *
     * <br>
     * absoluteURI    = scheme ":" (net_path | opaque_part)
     * <br>
     * net_path       = "//" authority [ abs_path ]
     * <br>
     * abs_path       = "/"  path_segments
     * <br>
     * scheme         = alpha *( alpha | digit | "+" | "-" | "." )
     * <br>
     * authority      = server | reg_name
     * <br>
     * server         = [ [ userinfo "@" ] hostport ]
     * <br>
     * userinfo       = *( unreserved | escaped | ";" | ":" | "&" | "=" | "+" | "$" | "," )
     * <br>
     * hostport       = host [":" port]
     * <br>
     * host           = hostname | ipv4address | ipv6reference
     * <br>
     * hostname       = *( domainlabel "." ) toplabel [ "." ]
     * <br>
     * domainlabel    = alphanum | alphanum *( alphanum | "-" ) alphanum
     * <br>
     * toplabel       = alpha | alpha *( alphanum | "-" ) alphanum
     * <br>
     * ipv4address    = 1*digit "." 1*digit "." 1*digit "." 1*digit
     * <br>
     * ipv6reference  = "[" ipv6address "]"
     * <br>
     *
     * <br>
     * Note: There is no support or check of the data values!
     * <br>
     * @param data byte[]
     * @param start int
     * @param length int
     */
    private void decodeAbsoluteURI(byte[] data, int start, int length) {
		
	String host = null;
	String port = null;
	int j = start + 7;      // the "http://" is skipped
	int i;
		
	for(i = start + 7; i < start + length; i++) {
	    if(data[i] == (byte)':') {
		host = new String(data, j, i-j);
		j = i+1;
	    } else if(data[i] == (byte)'/') {
		if(host == null) {
		    host = new String(data, j, i-j);
		    break;
		} else {
		    port = new String(data, j, i-j);
		    break;
		}
	    }
	}
		
	if (host != null)
	    variables.put("host", host);
	if (port != null)
	    variables.put("port", port);
		
	if(start + length - i > 0)
	    decodeRelativeURI(data, i, length-i+start);
	else {
	    if(host == null) {
		host = new String(data, j, i-j);
		variables.put("host", host);
	    } else {
		port = new String(data, j, i-j);
		variables.put("port", port);
	    }
	}
    }

    /**
     * Decode the URI Request-URI according to the relative 
     * path pattern of the URI.
     *<br>
     * A decode method for the URI Request-URI -> getRequest.
     * <br>
     * Request-URI    = abs_path [ "?" query ]
     * <br>
     * abs_path       = "/"  path_segments
     * <br>
     * path_segments  = segment *( "/" segment )
     * <br>
     * segment        = *pchar *( ";" param )
     * <br>
     * param          = *pchar
     * <br>
     * pchar          = unreserved | escaped | ":" | "@" | "&" | "=" | "+" | "$" | ","
     * <br>
     * Also (possibly) decodes the escape sequences %XX ..
     * <br>
     * query          = *uric
     * <br>
     * uric           = reserved | unreserved | escaped
     * <br>
     *
     * <br>
     * Note: There is no support or check of the data values!
     * <br>
     * @param data byte[] Input data
     * @param start int Start offset of URI
     * @param length int Length of URI
     */
    private void decodeRelativeURI(byte[] data, int start, int length) {

	int inpos = start;              // Indicates the position in the input array 
	byte thechar ;                  // Indicates the "actual char" to decode 
	String tempName = null;
	String thevar = null;
	boolean noVariables = false;
	int wordStart = 0;
	int outpos = 0;
	byte[] decoded = new byte[length];

	// Find document
	while(inpos < start + length) {
	    thechar = data[inpos];
	    // Only the text before the first '?' becomes the document. It is stored under "document",
	    // which a query field of that name replaces in the table but not in requestDocument.
	    if (thechar == (byte)'?') {
		// Found document!
		requestDocument = new String(decoded, 0, outpos);
		requestDocument = removeDots(requestDocument);
		noVariables = true;
		wordStart = outpos;
		inpos ++;
		variables.put("document", requestDocument);
		continue;
	    }
				
	    if(thechar == (byte)'&') {
		thevar = new String(decoded, wordStart, outpos-wordStart);
		// A word without '=' has no name and is left out
		if(tempName != null)
		    variables.put(tempName, thevar);
		tempName = null;
		wordStart = outpos;
		inpos++;
		continue;
	    }
				
	    if(thechar == (byte)'=') {
		tempName = new String(decoded, wordStart, outpos-wordStart);
		inpos++;
		wordStart = outpos;
		continue;
	    }
				
	    if(thechar == (byte)'%') {
		thechar = unescape(data[inpos+1], data[inpos+2]);
		inpos+=3;
		decoded[outpos++] = thechar;
		continue;
	    }
				
	    if(thechar == (byte)'+') {
		thechar = (byte)' ';
		inpos++;
		decoded[outpos++] = thechar;
		continue;
	    }
				
	    inpos++;
	    decoded[outpos++] = thechar;
	}
		
	if(!noVariables) {
	    requestDocument = new String(decoded, 0, outpos);
	    requestDocument = removeDots(requestDocument);
	    variables.put("document", requestDocument);
	} else {
	    thevar = new String(decoded, wordStart, outpos-wordStart);
	    if(tempName != null)
		variables.put(tempName, thevar);
	}
    }

    /**
     * This method is used during request URI decoding and should be invoked
     * if an escape-char % is detected.
     * <br>
     * The input shall look like: "%41" e.g. -> "A" and thus (1000001) as a 
     * byte/hex code/value character.
     * @param INbyte1 int The first byte.
     * @param INbyte2 int The last byte.
     * @return byte The unescaped char/byte.
     */
    private byte unescape (int INbyte1, int INbyte2)
    {
		
	int byte1 = INbyte1 & 0xff;
	int byte2 = INbyte2 & 0xff;
		
	if (byte1 < '9'+1)
	    byte1 -= '0';
	else
	    if (byte1 < 'F'+1)
		byte1 = byte1 + 10 - 'A';
	    else
		if (byte1 < 'f'+1)
		    byte1 = byte1 + 10 - 'a';
		
	if (byte2 < '9'+1)
	    byte2 -= '0';
	else
	    if (byte2 < 'F'+1)
		byte2 = byte2 + 10 - 'A';
	    else
		if (byte2 < 'f'+1)
		    byte2 = byte2 + 10 - 'a';
		
	// Each hex digit maps to 0..15, upper or lower case. Example: "%2F" gives 2*16+15 = 47, the
	// byte for '/'.
	return (byte)((byte1 << 4) | byte2);
    }


    /**
     * Used to write to the log file.
     * @param m String The string to write.
     */
    private static synchronized void writeLog(String m) {
	if(los == null)
	    return;
	try {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(new Date());
	    los.write(cal.getTime().toString().getBytes());
	    los.write(' ');
	    los.write(m.getBytes());
	    los.write('\n');
	} catch (IOException e) {}
    }

	
    /**
     * Send internal verbose messages.
     * @param msg String
     */
    protected synchronized void verbose(String msg) {
	if(verboseFlag) {
	    System.out.println("[HttpServer] " + msg);
	}
    }
	
    /**
     *   Removes "/../" and "/./" sequences from the Request-URI.
     * @param uri String The string to search through.
     * @return String The modified string.
     */
    private String removeDots(String uri) {

	String newUri = "";
	int uriLength = uri.length();
		
	for(int i = 0; i < uriLength; i++) {
	    // skip the dots
	    if(uri.regionMatches(false, i, "/../", 0, 4)) { 
		int temp = newUri.lastIndexOf('/');
		if(temp != -1) 
		    newUri = newUri.substring(0, newUri.lastIndexOf('/', temp));
		else
		    newUri = "";
		i += 2;
	    } else if(uri.regionMatches(false, i, "/./", 0, 3)) {
		i += 1;
	    } else {
		newUri += uri.charAt(i);
	    }
	}
	return newUri;
    }
	
    private class internalErrorScript implements HttpCgi {
	public internalErrorScript() {
			
	}
		
	public String getName() {
	    return "error.cgi";
	}
		
	public void execute(Hashtable var, OutputStream outputstream) throws IOException {
	    // The message and the document come from the request: their markup is escaped
	    String temp = escape(var.get("error"));
	    String tempData = "Content-type: text/html\r\n\r\n"
				+ "<HTML><HEAD><TITLE>"
				+ temp
				+ "</TITLE></HEAD><BODY>\n"
				+ "<H1>"
				+ temp
				+ "</H1>\nError trying to access the document: \""
				+ escape(var.get("document"))
				+ "\"\n<HR>"
				+ httpdVersion
				+ "</BODY></HTML>";
	    outputstream.write(tempData.getBytes());
	}

	/**
	 * Returns the text with the characters that HTML gives a meaning to as entities.
	 */
	private String escape(Object o) {
	    String s = String.valueOf(o);
	    StringBuffer buf = new StringBuffer();
	    for(int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if(c == '<')
		    buf.append("&lt;");
		else if(c == '>')
		    buf.append("&gt;");
		else if(c == '&')
		    buf.append("&amp;");
		else if(c == '"')
		    buf.append("&quot;");
		else
		    buf.append(c);
	    }
	    return buf.toString();
	}
    }
	
    /**
     * Exception used for error in the processing of a request.
     */
    private class HttpError extends Exception {
	private int code; // The error code

	/** Constructs an HttpError with an error code and a message */
	public HttpError(int code, String msg)
	{
	    super(msg);
	    this.code = code;
	}

	/** Return the error code associated with this error. */
	public int getCode()
	{
	    return code;
	}
    }

}
