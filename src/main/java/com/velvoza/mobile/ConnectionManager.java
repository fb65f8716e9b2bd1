/*
 * Tracks per-server connection state in a static map and runs login on background threads,
 * reporting outcomes to registered Handlers as integer event codes. connect starts a coordinator
 * thread that waits for any earlier disconnectAll teardown, tears down sessions still marked
 * connecting or connected, marks the target as connecting (1) and launches a ConnectionThread.
 * That thread connects, logs in and maps each ErrorInfo code to a state change and an event.
 * broadcastEvent bumps a shared counter, feeds ConnectivityStateReceiver through handleEvent, then
 * posts the code to every listener, while eventHandler schedules retries and reconnects. init must
 * run before any call that touches app.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.mobile.ux.LoginActivity;
import com.velvoza.mobile.ux.SecondStepVerificationActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionManager {
	private static final String TAG = "o";
	/**
	 * Runs one connect-and-login attempt for a single server; its own interrupted flag is set by
	 * interrupt and never cleared, so isInterrupted stays true even after Thread.sleep has thrown
	 * and cleared the platform flag.
	 */
	public static class ConnectionThread extends Thread {
    	private final ServerInfo server;
    	private final Context context;
    	
    	/**
    	 * Case 10 of handleResponse waits on this monitor and, once woken, returns busy as its
    	 * continue-login answer; both are public static so code outside this class can set busy
    	 * and notify.
    	 */
    	public static Object lock = new Object();
    	public static boolean busy = false;
    	private boolean interrupted = false;
		public ConnectionThread(ServerInfo server, Context context) {
			super("InterruptableConnectionThread");
			this.server = server;
			this.context = context;
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			interrupted = true;
		}
		
		@Override
		public boolean isInterrupted() {
			return interrupted;
		}
		
		/**
		 * Maps an ErrorInfo code to a state change and an event, returning true only when run
		 * should go on to mark the server connected; that happens only in case 10 when busy is
		 * true after the wait, and every other path returns false.
		 */
		private boolean handleResponse(ErrorInfo response) {
			boolean continuation = false;
			long connectionId = server.getId();
			switch (response.getCode()) {
			case 2:
				setState(connectionId, 0);
				broadcastEvent(12);
				break;
			case 3:
				Map<String, String> extras = response.getExtras();
				String error_code = extras.get("ErrorCode");
				// A missing or non-numeric ErrorCode makes parseInt throw NumberFormatException;
				// run catches only InterruptedException and MalformedURLException.
				int errorCode =  Integer.parseInt(error_code);
				// Code 27 skips this block and falls into default; other codes either broadcast a
				// retry event while reconnecting (18 for code 24, otherwise 21) or mark the server
				// disconnected and broadcast 1.
				if (errorCode != 27) {
					if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
						if (!isInterrupted())
							broadcastEvent(errorCode == 24 ? 18 : 21);
					}
					else {
						setState(connectionId, 0);
						broadcastEvent(1);
					}
					break;
				}
				//error code 27 falls through to the generic error handling
			default:
                // While reconnecting there is no state change or event: a 1002 message reaches
                // eventHandler after 1500 ms and calls reconnect with currentServer.
                if(ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                	Message msg = Message.obtain();
                    msg.what = 1002;
                    msg.obj = context;
                    eventHandler.sendMessageDelayed(msg, 1500);
                    continuation = false;
                }
                else {
                	Logger.error(TAG, "Error in connection." + response.getDescription());
	                // Only a server not already at 0 is reset and announced, so once it is at 0 a
	                // further failure broadcasts nothing.
	                if (ConnectionManager.getState(connectionId) != 0) {
	                	setState(connectionId, 0);
                		if (isInterrupted())
                			continuation = false;
                		else
                			broadcastEvent(1);
	                }
                }
				break;
			case 6:
				setState(connectionId, 0);
				if (isInterrupted())
        			continuation = false;
        		else
        			broadcastEvent(11, server);
					break;
			case 9:
				setState(connectionId, 0);
				if (isInterrupted())
        			continuation = false;
        		else
        			broadcastEvent(3, server);
				break;
			case 10: 
				// Holding lock is required for lock.wait(); wait releases the monitor until
				// another thread calls notify on it.
				synchronized(lock){
					Command pendingCommand = app.fetchServerInfo();
					String pendingCommandResult = pendingCommand == null ? null: pendingCommand.getResult();
					// A null command or an "Error" result aborts: the toast and disconnectAll are
					// posted to the main looper because this code runs on the connection thread.
					if (pendingCommand == null ||
						pendingCommandResult.equalsIgnoreCase("Error")) {
						new Handler(app.getMainLooper()).post(new Runnable() {
						    @Override
						    public void run() {
						    	DialogUtils.makeToastFromResource(context, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
						        disconnectAll();
						    }
						});
						continuation = false;
					}
					else {
						Activity currentActivity = app.getCurrentActivity();
						Intent intent = new Intent(app.getCurrentActivity(), SecondStepVerificationActivity.class);
						intent.putExtra("ServerId", server.getId());
						intent.putExtra("Provider", response.getDescription());
						app.getCurrentActivity().startActivity(intent);
						// The server list stays on the back stack; any other activity, captured
						// before startActivity, is finished.
						if (!(currentActivity instanceof ServerListActivity)){
						    	currentActivity.finish();
					    };
						//wait until the verification screen reports the result
						try {
							// Blocks this connection thread until another thread notifies lock;
							// busy is then read as the answer.
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continuation = busy;
					}
				}
				break;
			case 11:
				setState(connectionId, 0);
				if (isInterrupted())
					continuation = false;
	            else                    	
				broadcastEvent(14, server);
				break;
			case 12:
				setState(connectionId, 0);
				if (isInterrupted())
					continuation = false;
               else                    	
				broadcastEvent(5);
				break;
			case 13:
				setState(connectionId, 0);
				if (isInterrupted())
					continuation = false;
               else                    	
				broadcastEvent(19);
				break;
		    case 14:
				setState(connectionId, 0);
				if (isInterrupted())
					continuation = false;
               else                    	
				broadcastEvent(22);
				break;
			}
			return continuation;
		}
    	/**
    	 * Connects, then logs in; a connect error is handled and ends the run, a login error ends
    	 * it unless handleResponse returns true, and success marks the server connected under
    	 * stateLock.
    	 */
    	public void run() {
    		long connectionId = server.getId();
			try {
				if (app.getSession() != null) {
					Thread.sleep(3000);
				}
				
				Logger.debug(TAG, "Server: " + server);
				// Bit value 4 of the server flags turns auto scaling on; flags 6 gives 6 & 4 = 4,
				// enabled, flags 3 gives 0, disabled.
				app.setAutoScaling((server.getFlags() & 4) != 0);
    			ErrorInfo errorInfo = app.connectToServer(server);
    			if(errorInfo != null) {
    				handleResponse(errorInfo);
    			}
    			else {
	    			ErrorInfo errorLogin = app.loginWithCredentials(server); 
	    			server.resetState();
	    			boolean continueLogin = false;
					if (errorLogin != null) {
	    				continueLogin = handleResponse(errorLogin);
	    				if(!continueLogin)
	    					return;
	    			}
    				try {
	    				// Holding stateLock while checking isInterrupted pairs with refresh, which
	    				// interrupts under the same lock, so an attempt cancelled first is dropped
	    				// with app.disconnect and one committed first is seen by refresh as
	    				// connected.
	    				stateLock.lock();
	    				if (!isInterrupted()) {
		    				setState(connectionId, 2);
		    				currentServer = server;
		    				saveLastConnectionId(connectionId);
		    				ConnectivityStateReceiver.registerHandler(eventHandler);
		    				broadcastEvent(0);
	    				}
	    				else
	    					app.disconnect();
    				}
    				finally {
    					stateLock.unlock();
    				}
    			}
			}
			catch (InterruptedException e) {
				// An interrupt during the sleep or a blocking call lands here; the session is kept
				// while any server is marked connected or connecting.
				if (!isConnected() && !isConnecting())
					app.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				setState(connectionId, 0);
				if (!isInterrupted())
					broadcastEvent(1);
			}
    	}
	}
	/**
	 * Guards the commit step in ConnectionThread.run against refresh; it is separate from the
	 * class monitor used by the synchronized static methods.
	 */
	private static Lock stateLock = new ReentrantLock();
	/**
	 * Bumped by every broadcastEvent and exposed by getConnectionId, so it counts broadcast
	 * events.
	 */
	private static long connectionIdCounter;
	
	/**
	 * Stays -1 until init reads a stored value or a login succeeds; persisted under LastConnId.
	 */
	private static long lastConnectionId = -1;
	private static MainApplication app;
		
	//map: connection id -> connection state (0 disconnected, 1 connecting, 2 connected)
	private static Map<Long, Integer> connectionStates = new HashMap<Long, Integer>();
	//current connection
	public static ServerInfo currentServer;
	public static ConnectionThread connectionThread;
	/**
	 * Starts as an unstarted Thread, so join in connect returns at once until disconnectAll has
	 * replaced it.
	 */
	private static Thread disconnectThread = new Thread();
	/**
	 * Without credentials or token it opens the login screen with the server id, or returns
	 * quietly when context is null as from reconnect; otherwise all work runs on a new thread so
	 * the caller never blocks on the joins.
	 */
	public synchronized static void connect(final Context context, final ServerInfo server) {
		if (!server.hasCredentials() && !server.hasToken()) {
			if (context != null) {
				//we need to get the credentials and then complete this call
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("ServerId", server.getId());
				context.startActivity(intent);
			}
			return;
		}
    	final Thread disconnecting = disconnectThread; // an earlier disconnectAll's teardown must end before this login
    	Thread thread = new Thread(new Runnable() {

      		@Override
      		public void run() {
      			try { disconnecting.join(); } catch (InterruptedException ex) { ex.printStackTrace(); }
      			boolean hasPreviouslyConnected = false;
    			// Every server still at 1 or 2 is reset to 0 before the new attempt is marked 1.
    			for (Long key : connectionStates.keySet()) {
    				if (getState(key) == 2 ||
      					getState(key) == 1) {
        				setState(key, 0);
        				hasPreviouslyConnected = true;
      				}
			  	}
      			// The teardown thread is started and joined only when something was reset, so the
      			// new login begins after app.disconnect has returned.
      			Thread thread = new Thread(new Runnable() {
      				@Override
      				public void run() {
        				app.disconnect();
        				broadcastEvent(2, null);
        				ConnectivityStateReceiver.unregisterHandler(eventHandler);
                              }
      			});
      			if (hasPreviouslyConnected) {
      				thread.start();
      				try {
      					thread.join();
      				}
      				catch (InterruptedException ex) {
      					ex.printStackTrace();
      				}
     			}
      			setState(server.getId(), 1);
      			broadcastEvent(9);
      			// The previous attempt is only flagged, not awaited; its run sees the flag under
      			// stateLock and disconnects instead of committing, and its handleResponse
      			// suppresses most broadcasts.
      			if(connectionThread != null){
      				connectionThread.interrupt();
      			}
      			// Uses the current activity as context because the caller's context may be null.
      			connectionThread = new ConnectionThread(server, app.getCurrentActivity());
      			connectionThread.start();
        	}
    	});
    	thread.start();
  	}
  
  	/**
  	 * Resets every server at 1 or 2 to 0 and, only if any was, starts the teardown and records it
  	 * in disconnectThread so a later connect waits for it.
  	 */
  	public synchronized static void disconnectAll() {
  		boolean hasPreviouslyConnected = false;
  	    for (Long key : connectionStates.keySet()) {
  	    	if ((getState(key)== 2) ||
  	        	(getState(key)== 1)) {
  	    		setState(key, 0);
  	    		hasPreviouslyConnected=true;
  	    	}
  	    }
  	    if(hasPreviouslyConnected) {
  	    	Thread thread = new Thread(createDisconnectTask());
  	    	disconnectThread = thread;
  	    	thread.start();
  	    	ConnectivityStateReceiver.unregisterHandler(eventHandler);
  	    }
  	}
  
	private static Runnable createDisconnectTask() {
		return new Runnable() {
  			@Override
  		    public void run() {
  		        app.disconnect();
  		        broadcastEvent(2, null);
  		    }
  		};
	}
  
	/**
	 * Always starts a teardown but resets only the given id; this thread is not recorded in
	 * disconnectThread, so connect does not wait for it.
	 */
	public synchronized static void disconnect(long connectionId) {
		Thread thread = new Thread(createDisconnectTask());
		thread.start();
		
		setState(connectionId, 0);
		ConnectivityStateReceiver.unregisterHandler(eventHandler);
	}
  
  	public synchronized static boolean isConnected() {
  		if (connectionStates.containsValue(2))
  			return true;
  		return false;
  	}
  	
  	public synchronized static boolean isConnecting() {
  		if (connectionStates.containsValue(1))
  			return true;
  		return false;
  	}
  
  	/**
  	 * Unknown ids count as disconnected because getState returns 0 for them.
  	 */
  	public static boolean isConnected(long connectionId) {
    	return (getState(connectionId) == 2);
  	}
  
  	public static boolean isConnecting(long connectionId) {
    	return getState(connectionId) == 1;
  	}
  
  	public static ServerInfo getCurrentServer() {
  		return currentServer;
  	}
  
  	public synchronized static void setState(long connectionId, int state) {
  		connectionStates.put(connectionId, state);
  	}
  
  	/**
  	 * A missing entry reads as 0, so callers never see null.
  	 */
  	private synchronized static int getState(long connectionId) {
  		Integer state = connectionStates.get(connectionId);
  		if (state == null)
  			return 0;
  		return state;
  	}
  	//listeners
  	private static Set<Handler> listeners = new HashSet<Handler>();
  
  	public static void addListener(Handler listener) {
  		synchronized (listeners) {
  			listeners.add(listener);
  		}
  	}
  
  	public static void removeListener(Handler listener) {
  		synchronized (listeners) {
  			listeners.remove(listener);
  		}
  	}
  
  	/**
  	 * Per call: bump the counter, let handleEvent update ConnectivityStateReceiver, then send the
  	 * code to each listener while holding listeners, so add and remove wait until the loop ends.
  	 */
  	public static void broadcastEvent(int code) {
  		nextConnectionId();
      
  		handleEvent(code);
      
  		synchronized (listeners) {
  			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
  				Handler listener = (Handler) (iter.next());
  				listener.sendEmptyMessage(code);
  	      	}
  		}
    }
	/**
	 * Each listener gets its own obtained Message with obj set to the server or null, since one
	 * Message cannot be queued twice.
	 */
	public static void broadcastEvent(int code, ServerInfo obj) {
  		nextConnectionId();
      
  		handleEvent(code);
      
  		synchronized (listeners) {
  			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
  				Handler listener = (Handler) (iter.next());
  				Message msg = Message.obtain();
  				msg.what = code;
  				msg.obj = obj;
  				listener.sendMessage(msg);
  			}
  		}
  	}
  	/**
  	 * Codes not listed here leave ConnectivityStateReceiver unchanged.
  	 */
  	private static void handleEvent(int code) {
		switch (code) {
	  		case 0:
	  			ConnectivityStateReceiver.onConnected();
	  			break;
	  		case 1:
	  		case 12:
	  			ConnectivityStateReceiver.onConnectionFailed();
	  			break;
	  		case 3:
	  		case 6:
	  		case 7:
	  		case 11:
	  		case 15:
	  			ConnectivityStateReceiver.onConnectionStopped();
	  			break;
	  		case 18:
	  		case 21:
	  			// A reconnect is scheduled after 1500 ms only when the current server is still
	  			// marked connecting and the receiver is reconnecting.
	  			if (getState(getCurrentServer().getId()) == 1 && ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
	                new java.util.Timer().schedule(
	              		  new java.util.TimerTask() {
	              		      @Override
	              		      public void run() {
	              		    	reconnect();
	              		      }
	              		  }, 
	              		  1500
	              		);
	  			}
	  			break;
  		}	
	}
	/**
	 * Stores the application and restores the last connection id.
	 * @param app
	 */
  	public static void init(MainApplication app) {
  		ConnectionManager.app=app;
  		// Mode 0 is Context.MODE_PRIVATE; -1 comes back when no id was saved.
  		lastConnectionId = app.getSharedPreferences(
                "XProtectMobile_Preferences", 0).
                getLong("LastConnId", -1);
      }
  	
	public static void nextConnectionId() {
		connectionIdCounter++;
	}
	
	public static long getConnectionId() {
    	return connectionIdCounter;
	}

	public static void saveLastConnectionId(long connectionId) {
		lastConnectionId = connectionId;
		// commit writes synchronously, so the id is stored before run registers the handler.
		app.getSharedPreferences(
                "XProtectMobile_Preferences", 0).
                edit().putLong("LastConnId", connectionId).commit();
	}
  
	public static long getLastConnectionId() {
		return lastConnectionId;
	}
	
	/**
	 * If anything is connected, disconnects all; otherwise cancels a pending attempt by
	 * interrupting connectionThread, resetting every id at 1 to 0 and broadcasting 7, and the
	 * inner lock/unlock on the reentrant stateLock only raises and lowers its hold count.
	 */
	public static void refresh() {
		// stateLock is taken before the class monitor, in the same order as ConnectionThread.
		stateLock.lock();
		try {
		synchronized (ConnectionManager.class) {
		if (isConnected())
			disconnectAll();
		else {
			try {
				stateLock.lock();
				if (isConnecting()) {
					if (connectionThread != null && !connectionThread.isInterrupted()) {
						connectionThread.interrupt();
						connectionThread = null;
					}
					for (Long key : connectionStates.keySet()) {
						if (getState(key) == 1) {
							setState(key, 0);
						}
					}
					broadcastEvent(7, null);
				}
			}
			finally {
				stateLock.unlock();
			}
		}
		}
		}
		finally {
			stateLock.unlock();
		}
	}
	/**
	 * With a null context, a server lacking credentials and token is skipped and no login screen
	 * opens.
	 */
	public static void reconnect() {
		connect(null, currentServer);
	}
	
	
/**
 * Probes the server off the main thread and reports connected, unreachable when the current server
 * has credentials, or no credentials otherwise.
 */
private static void checkConnectionId(){
		  new Thread("Check connection Id") {
			  public void run() {
				  if(app.checkServerAlive()){
					  //CONNECTION
					  ConnectivityStateReceiver.onConnected();
				  }
				  else{
					  //DISCONNECTION
					  if(currentServer.hasCredentials()) {
						  ConnectivityStateReceiver.onServerUnreachable();
					  }
					  else{
						  ConnectivityStateReceiver.onNoCredentials();
					  }
				  }
			  }
		  }.start();
	  }

	  /**
	   * Created with the no-argument constructor, so it binds to the looper of the thread that
	   * initializes this class; 8 polls network availability every 1500 ms until it is up.
	   */
	  private static Handler eventHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1000:
	                    // Removing pending 8 messages before resending keeps at most one queued,
	                    // so repeated 1000 messages push the check back instead of stacking.
	                    removeMessages(8);
	                    sendEmptyMessageDelayed(8, 1500);
	                    break;
	                case 1001:
	                	removeMessages(1001);
	                	removeMessages(8);
	                    checkConnectionId();
	                    break;
	                case 8:
	                    if (ConnectivityStateReceiver.isNetworkAvailable(app)) {
	                    	ConnectivityStateReceiver.onNetworkAvailable();
	                    }
	                    else {
	                        this.sendEmptyMessageDelayed(8, 1500);
	                    }
	                    break;
	                case 1002:
	                	reconnect();
	                    break;
	            }
	            super.handleMessage(msg);
	        }
	  };
	
}
