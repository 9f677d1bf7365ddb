/*
 * Relays TCP connections: run() accepts clients on the listen port and, for each one, connects
 * onward to the configured host and server port. Each connection gets a SocketFactory shared by
 * two threads. The reader copies client bytes to the server and opens the server socket on demand,
 * while the writer blocks on the factory until that socket exists, then copies server bytes back
 * and feeds them to a DataCollector. Collected bodies go into one HttpDataManager, keyed by the
 * server-side socket's local port recorded in a shared Pair. The static methods set up ports in
 * the server configuration, start and stop the relay for a debug target, and read the collected
 * text.
 */
package com.m7.wide.eclipse.debugger.redirect;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.TomcatConstants;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.SocketUtil;

public class Redirector implements Runnable {
	private static final String REDIRECTOR = "REDIRECTOR";//$NON-NLS-1$

	private static final int BUFFER_SIZE = 4096;

	private int mServerPort;

	private int mListenPort;

	private String mNewSite;

	private HttpDataManager mDataManager;

	private boolean mStop;

	/**
	 * Holds the single server-side socket of one client connection and coordinates the two relay
	 * threads through its monitor.
	 */
	class SocketFactory {
		private final String mAddress;

		private final int mPort;

		private Socket mSocket;

		private volatile boolean mDone;

		SocketFactory(String address, int port) {
			mPort = port;
			mAddress = address;
			mSocket = null;
			mDone = false;
		}

		/**
		 * With block false it connects at once and returns null if that fails. With block true it
		 * waits until another thread has connected, or until close() has run, in which case it
		 * returns null. The final notifyAll wakes any blocked waiter once a socket exists.
		 */
		public synchronized Socket createSocket(boolean block) {
			while (mSocket == null) {
				try {
					if (!block) {
						mSocket = new Socket(mAddress, mPort);
						WideDebugger.log("Create Socket: " + mPort); //$NON-NLS-1$
						break;
					}
					try {
						if (mDone) {
							return null;
						}
						wait();
					} catch (InterruptedException e) {
					}
				} catch (IOException ioe) {
					WideDebugger.log(ioe);
					if (!block) {
						return null;
					}
				}
			}
			this.notifyAll();
			return mSocket;
		}

		/**
		 * Closes and forgets the socket. Waiters woken here go back to waiting unless mDone is
		 * set.
		 */
		public synchronized void reset() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				WideDebugger.log(e);
			} finally {
				mSocket = null;
				notifyAll();
			}
		}

		/**
		 * Setting mDone before reset() makes a blocked createSocket(true) return null instead of
		 * waiting again.
		 */
		public synchronized void close() {
			mDone = true;
			reset();
		}
	}

	/**
	 * Copies server-to-client traffic for one connection.
	 */
	class WriteRedirectThread extends Thread {
		DataCollector mCollector;

		private Socket mFromSocket;

		private SocketFactory mFactory;

		@Override
		public void run() {
			while (!mFromSocket.isClosed() && mFromSocket.isConnected()) {
				try {
					BufferedOutputStream out = new BufferedOutputStream(mFromSocket.getOutputStream());
					Socket to_socket = null;
					WideDebugger.log("Writer: wait for to_socket..."); //$NON-NLS-1$
					// Blocks until the reader thread has opened the server socket, since only the
					// reader connects.
					to_socket = mFactory.createSocket(true);
					if (to_socket == null) {
						WideDebugger.log("Writer: done!"); //$NON-NLS-1$
						return;
					}
					WideDebugger.log("Writer: got to_socket"); //$NON-NLS-1$

					BufferedInputStream in = new BufferedInputStream(to_socket.getInputStream());
					byte[] buffer = new byte[BUFFER_SIZE];
					int i;
					while ((i = in.read(buffer)) != -1) {
						out.write(buffer, 0, i);
						out.flush();
						// Each block goes to the client first and then to the collector, which
						// parses it before the next read reuses buffer.
						mCollector.data(buffer, 0, i);
					}
					if (i == -1) {
						WideDebugger.log("Writer: idle reset."); //$NON-NLS-1$
						mFactory.reset();
					}

				} catch (IOException ioe) {
					WideDebugger.log("Writer: " + ioe.getMessage()); //$NON-NLS-1$
				} finally {
					// Closes the client socket shared with the reader, so the while condition
					// fails in both threads, and closes the factory.
					WideDebugger.log("Writer: done!"); //$NON-NLS-1$
					if (mFromSocket != null) {
						try {
							mFromSocket.close();
						} catch (IOException e) {
						}
					}
					mFactory.close();
				}

			}
		}

		WriteRedirectThread(Socket from, SocketFactory factory, Pair pair) {
			super();
			mFromSocket = from;
			mFactory = factory;
			mCollector = new DataCollector(mDataManager, pair);
		}
	}

	/**
	 * Copies client-to-server traffic and is the side that opens the server socket.
	 */
	class ReadRedirectThread extends Thread {
		DataCollector mCollector;

		private Socket mFromSocket;

		private SocketFactory mFactory;

		private Pair mPair;

		@Override
		public void run() {
			while (!mFromSocket.isClosed() && mFromSocket.isConnected()) {
				try {
					BufferedInputStream in = new BufferedInputStream(mFromSocket.getInputStream());
					Socket to_socket = null;
					WideDebugger.log("Reader: wait for to_socket..."); //$NON-NLS-1$
					to_socket = mFactory.createSocket(false);
					if (to_socket == null) {
						WideDebugger.log("Reader: done!"); //$NON-NLS-1$
						return;
					}
					// The server socket's local port becomes the key for this connection's
					// collected data, which getString() later looks up.
					mPair.setKey(new Integer(to_socket.getLocalPort()));
					WideDebugger.log("Reader: got to_socket"); //$NON-NLS-1$

					BufferedOutputStream out = new BufferedOutputStream(to_socket.getOutputStream());
					byte[] buffer = new byte[BUFFER_SIZE];
					int i;
					while ((i = in.read(buffer)) != -1) {
						out.write(buffer, 0, i);
						out.flush();
					}
					if (i == -1) {
						WideDebugger.log("Reader: idle reset."); //$NON-NLS-1$
						mFactory.reset();
					}
				} catch (IOException ioe) {
					WideDebugger.log("Reader: " + ioe.getMessage()); //$NON-NLS-1$
				} finally {
					WideDebugger.log("Reader: done!"); //$NON-NLS-1$
					if (mFromSocket != null) {
						try {
							mFromSocket.close();
						} catch (IOException e) {
						}
					}
					mFactory.close();
				}
			}
		}

		ReadRedirectThread(Socket from, SocketFactory factory, Pair pair) {
			super();
			mFromSocket = from;
			mFactory = factory;
			mPair = pair;
		}
	}

	/**
	 * Mutable key holder shared by the reader, which sets it, and the writer's collector, which
	 * reads it.
	 */
	public static class Pair {
		private Object mKey;

		Object getKey() {
			return mKey;
		}

		private void setKey(Object key) {
			mKey = key;
		}
	}

	/**
	 * newSite is the host that connections are forwarded to, and listenPort is where clients
	 * connect.
	 */
	public Redirector(String newSite, int serverPort, int listenPort) {
		mServerPort = serverPort;
		mListenPort = listenPort;
		mNewSite = newSite;
		mDataManager = new HttpDataManager();
	}

	public void run() {
		ServerSocket serversocket = null;
		try {
			serversocket = new ServerSocket(this.mListenPort);

			WideDebugger.log("Redirecting connections on port " + serversocket.getLocalPort() + " to " + mNewSite); //$NON-NLS-1$//$NON-NLS-2$
			// Runs until mStop is seen after an accept returns. An accept failure is logged and
			// the loop continues.
			do {
				try {
					Socket from_socket = serversocket.accept();
					SocketFactory factory = new SocketFactory(mNewSite, mServerPort);
					Pair pair = new Pair();
					Thread read_thread = new ReadRedirectThread(from_socket, factory, pair);
					read_thread.start();
					Thread write_thread = new WriteRedirectThread(from_socket, factory, pair);
					write_thread.start();
				} catch (IOException ioe) {
					WideDebugger.log(ioe);
				}
			} while (!mStop);
		} catch (BindException be) {
			// Reached when the listen port is already bound, in which case no connections are
			// relayed.
			WideDebugger.log("Could not start server. Port Occupied"); //$NON-NLS-1$
		} catch (IOException ioe) {
			WideDebugger.log(ioe);
		} finally {
			if (serversocket != null) {
				try {
					serversocket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Takes host and server port from the arguments, defaulting to localhost and 901, and listens
	 * one port higher. With no arguments, port 902 is relayed to localhost:901.
	 */
	public static void main(String[] args) {
		String host;
		int i;
		try {
			host = args[0];
		} catch (Exception exception) {
			host = "localhost";
		}
		try {
			i = Integer.parseInt(args[1]);
		} catch (Exception exception) {
			i = 901;
		}
		Thread thread = new Thread(new Redirector(host, i, i + 1));
		thread.start();
	}

	/**
	 * Acts only when ENABLE_OUT_STREAM is true. With a Tomcat map, LISTEN_PORT becomes Tomcat's
	 * HTTP port and a free port from 15000 to 35000 becomes REDIRECT_LISTEN_PORT. Without a map
	 * the ports swap, so LISTEN_PORT "8080" and free port 15000 give LISTEN_PORT "15000" and
	 * REDIRECT_LISTEN_PORT "8080". A Tomcat map that lacks the HTTP port raises CoreException, and
	 * ports change only when a positive port comes back.
	 */
	public static void redirect(ServerConfiguration serverConfig) throws CoreException {
		Boolean startRedirector = (Boolean) serverConfig.getProperty("ENABLE_OUT_STREAM", Boolean.FALSE); //$NON-NLS-1$
		if (startRedirector.booleanValue() == true) {
			Map configMap = (Map) serverConfig.getProperty("TOMCAT_CONFIG_MAP"); //$NON-NLS-1$
			if (configMap != null) {
				String port = (String) configMap.get(TomcatConstants.HTTP_PORT_CONFIGURATION);
				if (port == null) {
					throw new CoreException(new Status(IStatus.ERROR, WideDebugger.getUniqueIdentifier(), IStatus.ERROR,
							RedirectorMessages.getString("Redirector.cannotRedirect"), null)); //$NON-NLS-1$
				}
				int redirectPort = SocketUtil.findUnusedLocalPort("", 15000, 35000); //$NON-NLS-1$
				if (redirectPort > 0) {
					serverConfig.setProperty("LISTEN_PORT", port); //$NON-NLS-1$
					serverConfig.setProperty("REDIRECT_LISTEN_PORT", Integer.toString(redirectPort)); //$NON-NLS-1$
				}
			} else {
				String portString = (String) serverConfig.getProperty("LISTEN_PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					int redirectPort = SocketUtil.findUnusedLocalPort("", 15000 ,35000); //$NON-NLS-1$
					if (redirectPort > 0) {
						serverConfig.setProperty("LISTEN_PORT", Integer.toString(redirectPort)); //$NON-NLS-1$
						serverConfig.setProperty("REDIRECT_LISTEN_PORT", portString); //$NON-NLS-1$
					}
				} catch (NumberFormatException e) {
					WideDebugger.log(e);
				}
			}
		}
	}

	/**
	 * Starts a redirector that listens on REDIRECT_LISTEN_PORT and forwards to LISTEN_PORT, on
	 * localhost or on the Tomcat engine's non-empty default host. It stores the redirector on the
	 * debug target for stop() and getString(). A port that is missing or not a number is logged,
	 * and nothing starts.
	 */
	public static void start(DebugTarget debugTarget, String string) {
		ServerConfiguration serverConfig = debugTarget.getDebugConfig().getServerConfiguration();
		Boolean startRedirector = (Boolean) serverConfig.getProperty("ENABLE_OUT_STREAM", Boolean.FALSE); //$NON-NLS-1$
		if (startRedirector.booleanValue()) {
			String portString = (String) serverConfig.getProperty("REDIRECT_LISTEN_PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String serverPortString = (String) serverConfig.getProperty("LISTEN_PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				int listenPort = Integer.parseInt(portString);
				int serverPort = Integer.parseInt(serverPortString);
				String host = "localhost";
				Map configMap = (Map) serverConfig.getProperty("TOMCAT_CONFIG_MAP"); //$NON-NLS-1$
				if (configMap != null) {
					String engineDefaultHost = (String) configMap.get("Server.Service.Engine.defaultHost"); //$NON-NLS-1$
					if (engineDefaultHost != null && engineDefaultHost.length() > 0) {
						host = engineDefaultHost;
					}
				}
				Redirector redirector = new Redirector(host, serverPort, listenPort);
				Thread thread = new Thread(redirector);
				thread.start();
				debugTarget.setAttribute(REDIRECTOR, redirector);
			} catch (NumberFormatException e) {
				WideDebugger.log(e);
			}
		}
	}

	public static void stop(DebugTarget debugTarget) {
		Redirector redirector = (Redirector) debugTarget.getAttribute(REDIRECTOR);
		if (redirector != null) {
			// The flag is set before the wake-up connection below, so the accept loop sees it once
			// that connection is accepted.
			redirector.mStop = true;
			Socket socket = null;
			int port = redirector.mListenPort;
			// Connect once so that the blocking accept() returns and sees mStop
			try {
				socket = new Socket(InetAddress.getByName(null), port);
			} catch (IOException e) {
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ioe) {
					}
				}
			}

		}
	}

	/**
	 * port is the server-side local port recorded in Pair. "" comes back when no redirector is
	 * attached or nothing was stored for that port.
	 */
	public static String getString(DebugTarget debugTarget, int port) {
		Redirector redirector = (Redirector) debugTarget.getAttribute(REDIRECTOR);
		if (redirector != null) {
			return redirector.mDataManager.getValueString(new Integer(port));
		}
		return ""; //$NON-NLS-1$
	}
}
