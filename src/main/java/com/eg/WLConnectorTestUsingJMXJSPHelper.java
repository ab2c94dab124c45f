/*
 * Collects connector connection-pool statistics from an application server over JMX on a worker
 * thread, with a caller-side timeout. getWLConnectorTestUsingJMX copies the connection settings
 * into fields, starts this thread, then polls the volatile done flag through checkForTimeout. run
 * builds the ServerRuntime name, connects, walks ConnectorServiceRuntime, then ConnectionPools,
 * then ConnectorConnectionPoolRuntime, and writes a measures list and a debug list into
 * outputArrayList. Each instance can be started only once, since Thread.start throws on a second
 * call.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLConnectorTestUsingJMXJSPHelper extends Thread {
	/**
	 * Prefixes every stack-trace message with the runtime class name.
	 */
	private String entity = getClass().getName();
	/**
	 * Filled only at the end of run, with the measures list (empty on early failure) at index 0
	 * and the debug messages at index 1; the calling thread reads it once done is true.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One string per pool runtime: the prefix "WLConnectorTest:" then 11 comma-separated values,
	 * from the pool name through MaxCapacity.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Set as the last step of run, after outputArrayList is filled, so the polling thread never
	 * returns a half-built result.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Seconds on entry; checkForTimeout multiplies it by 1000 in place, so it holds milliseconds
	 * afterwards.
	 */
	long timeout;

	/**
	 * Close errors are swallowed so cleanup inside catch blocks cannot throw again; a null
	 * connector is a no-op.
	 */
	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				// ignore
			}
			ctx = null;
		}
	}

	public static void main(String[] args) {
		WLConnectorTestUsingJMXJSPHelper obj = new WLConnectorTestUsingJMXJSPHelper();
		System.out.println(obj.getWLConnectorTestUsingJMX("192.168.8.243", 8001, "MServer1", "weblogic", "<password>", "t3", true, 120));
	}
	/**
	 * checkForTimeout returns [1.0, outputArrayList] when run finished, else [0.0, timeout
	 * messages]. On finish the shared list is returned as is; on timeout a shallow copy is taken,
	 * and if run wrote nothing the result becomes [empty list, timeout messages], e.g. a 120 s
	 * timeout with no reply. If run did fill it and debug is on, the timeout messages are appended
	 * to run's own debug list.
	 */
	public ArrayList getWLConnectorTestUsingJMX(String host, int port, String s_server, String s_user, String s_password, String s_protocol, boolean debug, long timeout) {
		this.host = host;
		this.port = port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// Fields must be set before start because run reads them on the new thread.
		start();
		ArrayList outputList = new ArrayList();
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);
				} else {
					if (outputList.size() == 2 && debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
		}
		return outputList;
	}
	@Override
	public void run() {
		try {
			// A server name holding a comma, equals sign or colon makes the key list malformed and
			// takes the first catch.
			service = new ObjectName("com.bea:Name=" + s_server + ",Type=ServerRuntime");
			if (debug)
				debugArrayList.add("<BR> Connected after authentication");
		} catch (javax.management.MalformedObjectNameException e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
			// Early failures still add an empty measures list plus the debug list, keeping the
			// two-element result shape.
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;

		} catch (Exception e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: . User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		try {
			// Drops any connector left over before opening a new one.
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// Targets the path /jndi/weblogic.management.mbeanservers.runtime under the given
			// protocol, host and port, e.g. t3.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
			/*
			 * Using Hashtable to set JMX protocol provider package name for WEBLOGIC JMX Connector
			 * Security credentials for getting connection are specific to Weblogic server
			 */
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package to search for the client provider of this
			// protocol; the credentials above go in the same environment map.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			if (debug)
				debugArrayList.add("<BR> This is after establishing the connection " + connection);

			try {

				// Each getAttribute returns ObjectNames of child runtime beans, so the walk needs
				// one round trip per level plus one per measured attribute.
				ObjectName connServiceRT = (ObjectName) connection.getAttribute(service, "ConnectorServiceRuntime");
				ObjectName[] conPoolsRT = (ObjectName[]) connection.getAttribute(connServiceRT, "ConnectionPools");
				int connPoolLength = conPoolsRT.length;
				if (debug) {
					debugArrayList.add("ConnectionPools  length :" + connPoolLength);
				}
				for (int x = 0; x < connPoolLength; x++) {
					// Every pool yields an array of connector pool runtimes; each element produces
					// one measure line, and an empty array adds nothing.
					ObjectName[] ctrConPoolsRT = (ObjectName[]) connection.getAttribute(conPoolsRT[x], "ConnectorConnectionPoolRuntime");
					int ctrConPoolsRTLength = ctrConPoolsRT.length;
					for (int y = 0; y < ctrConPoolsRTLength; y++) {
						// String.valueOf turns a null attribute into the text "null" instead of
						// throwing.
						String PoolName = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "Name"));
						String ActiveConnectionsCurrentCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ActiveConnectionsCurrentCount"));
						String ActiveConnectionsHighCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ActiveConnectionsHighCount"));
						String ConnectionsCreatedTotalCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ConnectionsCreatedTotalCount"));
						String ConnectionsDestroyedTotalCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ConnectionsDestroyedTotalCount"));
						String ConnectionsMatchedTotalCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ConnectionsMatchedTotalCount"));
						String ConnectionsRejectedTotalCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "ConnectionsRejectedTotalCount"));
						String FreeConnectionsCurrentCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "FreeConnectionsCurrentCount"));
						String FreeConnectionsHighCount = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "FreeConnectionsHighCount"));
						String TransactionSupport = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "TransactionSupport"));
						String RecycledTotal = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "RecycledTotal"));
						String MaxCapacity = String.valueOf(connection.getAttribute(ctrConPoolsRT[y], "MaxCapacity"));
						if (debug) {
							debugArrayList.add("<br><b>Measures for " + PoolName + "</b>");
							debugArrayList.add("<br>Active connections current count     : " + ActiveConnectionsCurrentCount);
							debugArrayList.add("<br>Active connections high count        : " + ActiveConnectionsHighCount);
							debugArrayList.add("<br>Connections created total count      : " + ConnectionsCreatedTotalCount);
							debugArrayList.add("<br>Connections destroyed total count    : " + ConnectionsDestroyedTotalCount);
							debugArrayList.add("<br>Connections matched total count      : " + ConnectionsMatchedTotalCount);
							debugArrayList.add("<br>Connections rejected total count     : " + ConnectionsRejectedTotalCount);
							debugArrayList.add("<br>Free connections current             : " + FreeConnectionsCurrentCount);
							debugArrayList.add("<br>Free connections high count          : " + FreeConnectionsHighCount);
							debugArrayList.add("<br>Supports transaction                 : " + TransactionSupport);
							debugArrayList.add("<br>Recycled connections total count     : " + RecycledTotal);
						}
						// TransactionSupport goes only to the debug output, while MaxCapacity
						// appears only here, as the last field.
						al_measures.add("WLConnectorTest:" + PoolName + "," + ActiveConnectionsCurrentCount + ","
								+ ActiveConnectionsHighCount + "," + ConnectionsCreatedTotalCount + "," + ConnectionsDestroyedTotalCount + ","
								+ ConnectionsMatchedTotalCount + "," + ConnectionsRejectedTotalCount + "," + FreeConnectionsCurrentCount + ","
								+ FreeConnectionsHighCount + "," + RecycledTotal + "," + MaxCapacity);

					}
				}
				closeConnector(connector);
			} catch (Exception ex) {
				// A failure on any attribute stops the remaining pools, but lines already added to
				// al_measures are kept and still returned.
				if (debug) {
					logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
					logMessage = printOutStackTrace(entity + ":" + logMessage, ex);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				closeConnector(connector);
			}
		} catch (Exception e) {
			if (debug) {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
		}
		// Reached after success and after either later catch, so outputArrayList always ends with
		// exactly two elements.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}
	/**
	 * Sleeps in 250 ms slices and checks done after each one, so even a timeout of 0 waits one
	 * slice. A 120 s timeout becomes 120000 ms, allowing up to 480 checks before the worker is
	 * interrupted and stopped.
	 */
	private ArrayList checkForTimeout(WLConnectorTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		timeout = timeout * 1000;
		do {
			suspendForPeriod(sleepTime);
			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;

			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupt first, yield to let the worker react, then stop it; the result is
				// [0.0, the two timeout messages].
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// Calculate the next sleep time
			long nextSleepTime = sleepTime;
			// Shortens the final slice so the total wait does not pass the timeout, e.g. 100 ms
			// left gives a 100 ms slice.
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;

		} while (sleepTime > 0);
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}
	/**
	 * Sleeps until a fixed deadline, going back to sleep for the remaining time if woken early; an
	 * interrupt is printed and the wait continues.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}

			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}
	/**
	 * Returns the message, then the full stack trace of ex as text, or ex.toString() if writing
	 * the trace fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// Output is "[StackTrace] :" + message + " :" followed by the trace text.
		String header = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		java.io.StringWriter sw = null;
		java.io.PrintWriter pw = null;
		try {
			sw = new java.io.StringWriter();
			pw = new java.io.PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		return header + execptionMessage;
	}
}
