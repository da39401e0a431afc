package com.zenrivio.android.familyprotection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.policy.model.SubscriptionType;
import com.zenrivio.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server implementation. Used to serve static assets associated with the
 * block page during browser blocking scenarios. This HTTP server is not intended
 * to serve universal HTTP requests; these services supply static files associated
 * with the Family Protection block page and <b>only</b> the Family Protection block
 * page.
 *
 * On startup, the server binds to a free port and waits up to 3 seconds for it;
 * on a failure it tries again, waiting up to 6 seconds.
 *
 * <p>Only HTTP GET requests are supported. HTTP POST requests with query parameters will
 * not be handled correctly.
 *
 */
public class HttpServerService extends Service implements Runnable {
    // end points for serving static assets of the block page
    public static String baseUrl;
    public static String incognitoTabUrl;
    public static String incognitoTabMaaUrl;
    /**
     * Single server per process; start() stops it and replaces it with a new instance on each call.
     */
    private static HttpServerService instance = null;
    private static Context appContext = null;
    private ExecutorService executor;
    private boolean running = false;
    private ServerSocket serverSocket = null;
    /**
     * Stays -1 until a bind succeeds; start() checks for -1 to decide whether to retry.
     */
    private int port = -1;
    
    /**
     * Runnable implementation. Handle requests from individual clients in their 
     * own thread.
     */
    private class ClientSocketRunnable implements Runnable {
        private Socket socket;

        ClientSocketRunnable(Socket socket) {
            this.socket = socket;
        }
        /**
         * Interpret the socket's HTTP GET request and reply to the client. In most cases the block
         * page has been requested, so extract the request and create the associated assets directory
         * path based on the file extension. Once resolved, use the path to create an inputstream that
         * will be sent back to the save requestor.
         */
        public void run() {
            // Kept outside the try so the IOException log can include the request line.
            String request = null;
            BufferedReader in = null;
            
            try {
            	// open up input stream to read requestor's request and output stream to send file in response
            	in = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192); // 8K input buffer
            	// Only the request line is read; headers and any body are ignored.
            	request = in.readLine();
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		
				if (request != null) {
					// Lines ending in any other version, such as HTTP/1.0, get a 404.
					if (request.startsWith("GET") && request.endsWith("HTTP/1.1")) {
						// extract request and parameters from the incoming request
						String filename = request.substring(4, request.length() - 9).trim();
						Logger.logDebug("ClientSocket HTTP Request: " + filename);
						
						// These two pages trigger the block as a side effect, and still go on to
						// be served like any other file.
						if (request.contains("/denied/incognitotabunload.html")) {
                            showIncognitoBlock();
						}
                        if (request.contains("/denied/incognito-concession.html")) {
                            showIncognitoBlock();
                        }

                        // disallow requests for the Apache '..' '/.ht' ls/cd conventions used
                        // here to resolve resource file paths
                    	if ((filename.indexOf("..") !=-1) || (filename.indexOf("/.ht") != -1) || (filename.endsWith("~"))) {
                        	// disallow parent directory access (also disallows accidental filenames with '..' and '/.ht*' strings)
                            String errorResponse = WEB_403_RESP; 
                            // The 403 answer also triggers the incognito block page.
                            out.write((buildResponseHeaders("403", errorResponse.length(), null) + errorResponse).getBytes());
                    		out.flush();
                    		showIncognitoBlock();
                    	}  else {
    	                	// if filename contains query paramters strip them out
    	                	String mimeFilename = filename.substring(filename.lastIndexOf("/"));
    	                	if (mimeFilename.indexOf("?")>0) {
    	                		mimeFilename = mimeFilename.substring(0, mimeFilename.indexOf("?")); 
    	                	}
    							
    	                	Logger.logDebug("ClientSocket requested page: " + mimeFilename);
    	                	try {
    		                	// attempt to open requested file and return to requestor
    	            	    	InputStream htmlPage = appContext.getAssets().open(getAssetFolder(mimeFilename) + mimeFilename);
    	            			// countStreamBytes reads the stream to count it and then resets it, so
    	            			// copyStream must run after it to send the body.
    	            			out.write((buildResponseHeaders("200", countStreamBytes(htmlPage), mimeFilename)).getBytes());
    	            			copyStream(htmlPage, out);
    	            			out.flush();
    	            			htmlPage.close();
    	                    } catch (FileNotFoundException fnfe) {
    	                    	// requested file not found. indicate this in an error response
    	                        Logger.logDebug("HttpServer error: Requested file not found.");
    	                    	sendNotFound(out);
    	                    }
                    	}
					} else {
						// unsupported request; send a file not found response
						Logger.logDebug("HttpServer error - Unknown request: " + request);
						// The page is blocked after the 404 has been sent.
						sendNotFound(out);
						showIncognitoBlock();
					}
				}
            } catch (IOException ioe) {
                Logger.logError(ioe.toString());
                Logger.logError("Error in client connection to HttpServerService" + (request == null ? "" : (", " + request)));
            } finally {
            	// Closing is best-effort; a failure here is logged and the socket is still closed.
            	if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						Logger.logError("Error in HttpServerService client buffered stream shutdown\n" + e);
					}
            	}
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    	Logger.logError("Error in HttpServerService client socket shutdown\n" + e);
                    }
                }
            }
        }
        
        /**
         * Send file not found response to client.
         * @param out output stream representing client response
         * @throws IOException on stream error
         */
        private void sendNotFound(OutputStream out) throws IOException {
            String errorResponse = WEB_404_RESP; 
            out.write((buildResponseHeaders("404", errorResponse.length(), null) + errorResponse).getBytes());
    		out.flush();						
        }
        
        /**
         * Copy an io stream.
         * @param src the source stream
         * @param dest the destination stream
         */
        private void copyStream(InputStream src, OutputStream dest) {
        	try {
				// Stops when available() reports 0, so the copy ends at whatever the stream
				// reports as buffered.
				byte[] buffer = new byte[1000];
				
				while (src.available() > 0) {
					int read = src.read(buffer);
					dest.write(buffer, 0, read);
				}
			} catch (IOException ioe) {
				Logger.logError("Error in HttpServerService: " + ioe);
			}
		}
    }
    
    /**
     * Counts the bytes available in the given inputstream, then resets it.
     * @param inStream the stream to measure
     * @return number of bytes read
     */
    private long countStreamBytes(InputStream inStream) {
		long count = 0L;

		try {
			byte[] buffer = new byte[1000];
			while (inStream.available() > 0) {
				count += inStream.read(buffer);
			}
			inStream.reset();
		} catch (IOException ioe) {
			Logger.logError("Error in HttpServerService: " + ioe);
		}

		return count;
	}

	/**
     * Get status string for response status code.
     * @param status status code
     * @return status string
     */
    private String getStatusText(String status) {
		// Any code not listed, including 500, maps to "Internal Server Error".
		return (status.equalsIgnoreCase("200")) ? "OK" :
			   (status.equalsIgnoreCase("403")) ? "Forbidden" :
			   (status.equalsIgnoreCase("404")) ? "Not Found" :
			   (status.equalsIgnoreCase("301")) ? "Moved Permanently" :
			   "Internal Server Error";
	}
	
	/**
	 * Return http response headers in string format.
	 * @param status http status code
	 * @param contentLength response content length
	 * @param filename file returned in response, if any
	 * @return http response headers
	 */
	private String buildResponseHeaders(String status, long contentLength, String filename) {
		// The status line says HTTP/1.0 even though requests must end in HTTP/1.1.
		String headers = "HTTP/1.0 " + status + " " + getStatusText(status) + "\r\n" +
			"Date: " + new Date().toString() + "\r\n" +
			"Server: FamilyProtectionServer 1.0\r\n" +
			"Content-Type: " + getMimeType(filename) + "\r\n" +
			"Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n";
	
		// A length of -1 leaves Content-Length out.
		if (contentLength != -1L) {
			headers += "Content-Length: " + contentLength + "\r\n";
		}
		
		headers += "Last-modified: " + new Date(System.currentTimeMillis()).toString() + "\r\n\r\n";
		
		return headers;
	}

    /**
     * This method is unused by the HttpServer service.
     * 
     * @param intent
     *            Unused
     * @return not used
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


	/**
	 * Set the service flag and show the Incognito block page for the
	 * current subscription type.
	 */
	public static void showIncognitoBlock() {
        // Sets the flag before blocking. Needs start() to have run, because appContext and the
        // URLs are set there.
        FilteringAndMonitoringService.getInstance().enabled = true;
		FilteringAndMonitoringService.getInstance().blockSite(appContext, getIncognitoUrl());
	}

    /**
     * Start the server and listen for incoming connections.
     */
    @Override
    public void run() {
        // bind to whatever free port is assigned to us, then allow call to init() to return
        synchronized (this) {
            bindServerSocket();
            notifyAll();

            if (serverSocket == null || !serverSocket.isBound() || serverSocket.isClosed()) {
                return;
            }
            // running is set only once the socket is bound and open.
            running = true;
        }

        try {
            // Five accept failures in a row end the loop; a successful accept sets the count back
            // to zero.
            for (int clientConnectErrorCount = 0; clientConnectErrorCount < 5; ) { // will shutdown on almost all conn errors
                Socket socket = null;
                try {
                    socket = serverSocket.accept();
                    clientConnectErrorCount = 0; // reset error count for each successful accept
                    // The pool has two threads, so at most two clients are served at once; the
                    // rest queue.
                    executor.execute(new ClientSocketRunnable(socket));
                } catch (Exception e) {
                    Logger.logError("Error in HttpServerService while listenining for client connections\n" + e);
                    ++clientConnectErrorCount;
                    if (clientConnectErrorCount == 5) {
                        Logger.logError("Max num of errors reached on client connect, HttpServerService shutting down");
                    }
                }
            }
        } finally {
            try {
                // Runs however the loop ends, so the socket and pool are never left open.
                stopServer(); // close the open serverSocket and shutdown thread pool
            } catch (Exception e) {
                Logger.logError("Error while shutting down HttpServerService\n" + e);
            }
        }
    }

    /**
     * Stop the server thread and shut down the client thread pool.
     *
     * @throws IOException
     *             on socket failure on close
     */
    private synchronized void stopServer() throws IOException {
        // The executor is shut down in the finally block, so it goes down even if close() throws.
        running = false;
        if (serverSocket != null && !serverSocket.isClosed()) {
            Logger.logDebug("Shutting down HttpServerService");
            try {
                serverSocket.close();
            } finally {
                serverSocket = null;
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /**
     * Holds the monitor while waiting; wait() releases it so run() can bind and notify. Returns
     * after the notify or after initWaitMs.
     */
    private void startServer(int initWaitMs) {
        synchronized (this) {
            if (running) {
                try {
                    stopServer();
                } catch (Exception e) {
                    Logger.logError("Error while stopping existing server thread instance during startup\n" + e);
                }
            }
            // Reentrant; this thread already holds the same monitor.
            synchronized (this) {
                executor = Executors.newFixedThreadPool(2);
                Thread httpServerThread = new Thread(this, "HttpServerServiceThread");
                // Daemon, so it does not keep the process alive on its own.
                httpServerThread.setDaemon(true);
                httpServerThread.start();
                try {
                    wait(initWaitMs);
                } catch (InterruptedException ie) {
                    // allow default resolution mechanism to handle
                }
            }
        }
    }


    /**
     * Setup the serverSocket and bind to a free port. We'll try up to 5
     * times; the port stays -1 if all attempts fail.
     */
    private void bindServerSocket() {
        int portAttemptCount = 0;
        while (portAttemptCount < 5) {
            // Leaves the loop once a bind works, and makes no attempt if a socket already exists.
            if (serverSocket != null) break;

            ++portAttemptCount;            
            try {
                // Port 0 lets the system choose a free port. The backlog is 100, and a null host
                // means the loopback address, so only local clients can connect.
                serverSocket = new ServerSocket(0, 100, InetAddress.getByName(null));
                port = serverSocket.getLocalPort();
                Logger.logDebug("HttpServerService bound to port: " + port);
            } catch (Exception e) {
                serverSocket = null;
                Logger.logError("HttpServerService unable to bind to port," + (portAttemptCount < 5 ? " retrying..." : " attempts exhausted."));
            }
        }
    }

    /**
     * Start the server and build the block page urls from its port.
     */
    public static synchronized void start(Context context) {
        appContext = context;
        if (instance != null) {
            try {
                instance.stopServer();
            } catch (IOException e) {
                Logger.logError("Error while stopping the previous HttpServerService\n" + e);
            }
        }
        instance = new HttpServerService();
        // The retry doubles the wait to 6000 ms on a new server thread.
        instance.startServer(3000);
        
        if (instance.getPort() == -1) {
            instance.startServer(6000);
            if (instance.getPort() == -1) {
                Logger.logError("Unable to start HttpServerService");
            }
        }
        
        // URLs are built from whatever port was set.
        baseUrl = "http://incognito.blockpage.example:" + instance.getPort() + "/denied/";
        incognitoTabUrl = baseUrl + "incognitotab.html";
        incognitoTabMaaUrl = baseUrl + "incognitotab_maa.html";
     }

    /**
     * Retrieve the incognito url for the current subscription type.
     * 
     * @return url
     */
    public static String getIncognitoUrl() {
        // A missing subscription type reads as "" and selects the standard URL.
        boolean isMaa = appContext.getSharedPreferences(
                PreferenceKey.KEY_APPLICATION_INFO.toString(),
                Context.MODE_PRIVATE).getString(
                PreferenceKey.KEY_SUBSCRIPTION_TYPE.toString(), "")
                .equals(SubscriptionType.MAA.name());
        return isMaa ? incognitoTabMaaUrl : incognitoTabUrl;
    }

    /**
     * Retrieve the port the server is using.
     */
    private synchronized int getPort() {
        return port;
    }

    /**
     * Get assets path based on rqeuested file name. For example, html files live under assets/html,
     * images under assets/images, css files under assets/css.
     * @param filename filename being requested by client
     * @return the associated assets folder, if any
     */
    private String getAssetFolder(String filename) {
		// Files of other types get an empty folder, so the path stays rooted at the file name's
		// leading slash.
		return (filename == null) ? "" :
			   (filename.endsWith(".html")  || filename.endsWith(".htm"))   ? "html" :
			   (filename.endsWith(".gif")   || filename.endsWith(".jpg") ||
			    filename.endsWith(".jpeg")  || filename.endsWith(".png"))   ? "images" :
			   (filename.endsWith(".css"))  ? "css" : "";
    }
    
    /**
     * Get mime type based on filename.
     * @param filename filename being requested by client
     * @return mime type
     */
    private String getMimeType(String filename) {
		// A null filename, as used by error responses, gives text/plain.
		return (filename == null) ? "text/plain" :
			   (filename.endsWith(".html")  || filename.endsWith(".htm")) ? "text/html" :
			   (filename.endsWith(".gif"))  ? "image/gif" :
			   (filename.endsWith(".jpg")   || filename.endsWith(".jpeg")) ? "image/jpeg" :
			   (filename.endsWith(".css"))  ? "text/css" :
			   (filename.endsWith(".png"))  ? "image/png" :
			   "text/plain";
    }

	/**
	 * 404/Not found response content
	 */
	private final static String WEB_404_RESP =
		"<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n" + 
		"<HTML><HEAD>\r\n" +
		"<TITLE>404 Not Found</TITLE>\r\n" +
		"</HEAD><BODY>\r\n" +
		"<H1>Not Found</H1>\r\n" +
		"The requested URL was not found on this server.\r\n" +
		"</BODY></HTML>\r\n";
	
	/**
	 * 403/Forbidden response conten
	 */
	private final static String WEB_403_RESP =
		"<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n" + 
		"<HTML><HEAD>\r\n" +
		"<TITLE>403 Not Found</TITLE>\r\n" +
		"</HEAD><BODY>\r\n" +
		"<H1>Forbidden</H1>\r\n" +
		"You do not have permission to access the requested URL.\r\n" +
		"</BODY></HTML>\r\n";

}
