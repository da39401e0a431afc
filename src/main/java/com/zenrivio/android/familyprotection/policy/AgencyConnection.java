package com.zenrivio.android.familyprotection.policy;

import com.zenrivio.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgencyConnection {

	static String TAG = "AgencyComms";
	
	private boolean loggedIn = false;
	private Socket socket = null;		
	
	private static final Pattern RESPONSE_PATTERN = Pattern.compile("(?:\\+220.*)?\\+(\\d+).*", Pattern.DOTALL);
	
	private AgencyConnection() {
		if( Logger.debugEnabled )
			idleTimeoutMinutes = 1;
	}	
	
	
	/**** static methods *********/
	static AgencyConnection instance = null;
	static Object lock = new Object();
	
	public static AgencyConnection getInstance() {
		synchronized (lock) {
			if(instance == null) {
				instance = new AgencyConnection();
				instance.connect();
			}
			else if(!instance.loggedIn) {
				instance.connect();
			}
			return instance;
		}
	}
	
	private boolean login(String username, String password) {
		boolean result = false;
		Logger.logDebug("Attempting to login to agency");
		
		try {
			OutputStream os = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			
			byte[] response = new byte[1024];

			in.read(response, 0, response.length);
			String header = new String(response);

			String userRequest = "ICA 1.0:USER " + username;
			os.write(userRequest.getBytes());
			os.flush();
			Arrays.fill(response, (byte) 0);

			in.read(response, 0, response.length);
			String userResponse = new String(response);

			if (!userResponse.contains("+2")) {
				Logger.logError("Bad response on attempt to login to Agency(username), response: " + userResponse);
				return result;
			}
			String passwordRequest = "ICA 1.0:PASS " + password;

			os.write(passwordRequest.getBytes());
			os.flush();
			Arrays.fill(response, (byte) 0);

			in.read(response, 0, response.length);
			String passResponse = new String(response);

			if (!passResponse.contains("+2") && !passResponse.startsWith("lease")) {
				Logger.logError("Bad response on attempt to login to Agency(password), response: "	+ passResponse);
				return result;
			}

			
		} catch (Exception e) {
			Logger.logException("Error during agency login attempt", e);
			return result;
		}
	
		
		Logger.logDebugTag(TAG,"Agency handshake completed." );
		loggedIn = true;
		return true;
	}
	
	public static void terminate() {
		synchronized (lock) {
			Logger.logDebugTag(TAG, "Terminating agency connection.");
			if(instance != null) {
				instance.disconnect();
			}
		}
	}
	
	private void connect() {
		PolicyManager mgr = PolicyManager.getInstance();		
		
		disconnect();
		
		int attempts = 0;
		do {
			attempts++; 
			loggedIn = false;
			
			Logger.logDebugTag(TAG, "Agency server: " + mgr.getAgencyServer());
			Logger.logDebugTag(TAG, "Agency port: " + mgr.getAgencyPort());
			
			InetSocketAddress address = new InetSocketAddress(mgr.getAgencyServer(), Integer.parseInt(mgr.getAgencyPort()));
 			
			try {
				socket = new Socket();				
				socket.connect(address, 15000);		
				socket.setKeepAlive(true);
				
				Logger.logDebugTag(TAG, "Established new Agency connection.");
				
				Logger.logDebug("Socket connection created to agency at after " + attempts + " attempt(s), attempting to login...");
				
				String username = mgr.getUserSession().getAccountName();
				String password = mgr.getUserSession().getPassword();
				
				Logger.logDebugTag(TAG, "Agency username: "+username);
				Logger.logDebugTag(TAG,"Agency password: <hidden>");
				if (!login(username, PolicyManager.hashAccountId(password))) {
					Logger.logError("Unable to login to agency, terminating the agency connection!");
					this.disconnect();
					loggedIn = false;
					
					try { if (socket != null) {
 							socket.close();
						}
					} catch (Exception e1) {/* eat it */
					}
					
				} else {
					loggedIn = true;
				}
			} catch (IOException e) {
				socket = null;
				Logger.logError("Unable to make socket connection to agency on attempt # " + attempts +" [server/port]: [" + mgr.getAgencyServer() + "/" + mgr.getAgencyPort() + "]");				
			}		
		} while (!loggedIn && mgr.swapAgencyBackup());
		
		if(loggedIn) {			
			lastActivity = System.currentTimeMillis();
			startIdleTimer();
		} else {
			Logger.logError("Failed to create socket connection to agency after " + attempts +" attempt(s)");
		}
	}
	
	final void disconnect() {
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.logException("Error while closing the agency socket.", e);
			} finally {
				socket = null;
			}
		}	
		stopIdleTimer();
	}

	/****** idle timeout handling ********/
	private Timer idleTimer;
	private TimerTask idleTask;
	long lastActivity;
	int idleTimeoutMinutes = 5;
	
	private void startIdleTimer() {
		idleTimer = new Timer();		
		idleTask = new IdleCheckTask(this);
		idleTimer.scheduleAtFixedRate(idleTask, 60 * 1000, 60 * 1000);
		Logger.logDebugTag(TAG, "Agency idle timer started...");
	}
	
	private void stopIdleTimer() {
		Logger.logDebugTag(TAG, "Canceling idle timer.");
		if(idleTimer != null) {
			idleTimer.cancel();
		}
	}
	
	public String query(String domain) throws AgencyResponseException, AgencyUnavailableException {
		synchronized (lock) {
			String category = null;				
			
			if(socket == null || (!loggedIn)) {  
					connect();
				if(!loggedIn || socket == null) {
					throw new AgencyUnavailableException();
				}
			}
			
			// Send query " url "
			int retry = 0;
			while (retry < 3 && category == null) {
				try {
					OutputStream os = socket.getOutputStream();
					InputStream in = socket.getInputStream();					
					byte[] response = new byte[1024];
					Arrays.fill(response, (byte) 0);
					String queryRequest = "ICA 1.0:" + domain;
					os.write(queryRequest.getBytes());
					in.read(response, 0, response.length);
					String queryResponse = new String(response);				
					Logger.logDebug("Agency connection response for url: " + domain + "--> " + queryResponse);
					Matcher matcher = RESPONSE_PATTERN.matcher(queryResponse);
					
					if (matcher.matches()) {
						category = matcher.group(1);
						Logger.logDebugTag(TAG, "Agency connection found category: " + category + " for url: " + domain);
					} else {
						Logger.logDebugTag(TAG, "Agency connection was terminated unexpectedly on connection attempt: " + (retry + 1) + "; response: " + queryResponse);
						throw new AgencyResponseException(queryResponse);
					}
					Logger.logDebugTag(TAG, "UrlCat for " + domain + " [" + category + "]");
					
				} catch (Exception e) {
					boolean specialHandling = false;
					if (e instanceof AgencyResponseException) {
						specialHandling = true;
					} else {
						Logger.logDebugTag(TAG, "Agency connection was terminated unexpectedly - " + e.toString());
					}
					if (retry == 2) {
						if(specialHandling){
							throw (AgencyResponseException) e;
						}
						throw new AgencyUnavailableException();
					}
					// the socket may have been closed by the agency: log in again for the next try
					connect();
				}
				retry++;
			}
			
			lastActivity = System.currentTimeMillis();
			return category;
		}
	}
}
