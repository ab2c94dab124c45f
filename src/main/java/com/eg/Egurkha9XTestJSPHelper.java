package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/*******************************************************************************
 * This is a Egurkha Thread9XTest jsp helper class. It collects the work manager
 * request counts and the heap usage over JMX.
 *******************************************************************************/

public class Egurkha9XTestJSPHelper extends Thread {

	private String entity = this.getClass().getName();

	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList(); // temperary arraylist

	ArrayList al_measures = new ArrayList(); // measurement collection arraylist

	ObjectName service;

	MBeanServerConnection connection; // MBean server connection created by

	// JSR160 connector Factory

	JMXConnector connector = null; // JSR160 JMXConnector

	public volatile boolean done = false;

	String host = null;

	int port = 0;

	String serverName = null;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	long timeout;

	public static void main(String args[]) {

		Egurkha9XTestJSPHelper obj = new Egurkha9XTestJSPHelper();

		System.out.println(obj.getEgurkhaThread9XTest(
				"192.168.9.165", 7001, "weblogic",
				"<password>", "t3", true, 120));

	}

	public ArrayList getEgurkhaThread9XTest(String host, int port,
			String s_user, String s_password, String s_protocol, boolean debug,
			long timeout) {

		this.host = host;
		this.port = port;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		start();

		// Code for checking the timeout

		ArrayList outList = new ArrayList();
		ArrayList al = new ArrayList();
		ArrayList outputList = new ArrayList();
		double d = 0;

		outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			d = ((Double) outList.get(0)).doubleValue();
			if (d == 1) { // Success
				outputList = outputArrayList;
			} else { // On timeout, return the debug messages with an empty
						// measures list
				al = (ArrayList) outList.get(1);

				outputList = new ArrayList(outputArrayList);

				if (outputList != null && !outputList.isEmpty()
						&& outputList.size() > 0) {
					// if debug is set to true and vector contains 2 elements
					if (outputList.size() == 2 && debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				} else {
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;

	} // end of method

	public void run() {

		try {
			service = new ObjectName(
					"com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			if (debug) {

				debugArrayList.add("<BR> Connected after authentication");
			}

		} catch (MalformedObjectNameException e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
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
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,
					port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList
						.add("<BR> This is after establishing the connection "
								+ connection);
			}
			ObjectName serverRT = (ObjectName) connection.getAttribute(service,
					"ServerRuntime");
			ObjectName[] ThreadRT = (ObjectName[]) connection.getAttribute(
					serverRT, "WorkManagerRuntimes");

			if (debug) {
				debugArrayList.add("<BR> ServerRT is  " + serverRT);
				debugArrayList.add("<BR> ThreadRT is  " + ThreadRT);
				debugArrayList.add("<BR> ThreadRT size is " + ThreadRT.length);
			}

			long heapFree = -5, heapTotal = -5;
			Object pendingReq = new Object(); // pending request count
			Object servicedReq = new Object(); // completed request count
			long totalPending = 0;
			String servicedString = "";

			for (int x = 0; x < ThreadRT.length; x++) {

				pendingReq = ((Integer) connection.getAttribute(ThreadRT[x],
						"PendingRequests"));

				long l = -1;

				// skip work managers whose pending count is not a number
				try {

					l = Long.parseLong(pendingReq.toString());
				} catch (Exception grr) {
					continue;
				}

				totalPending = totalPending + l;
				servicedReq = ((Long) connection.getAttribute(ThreadRT[x],
						"CompletedRequests"));
				servicedString = servicedString + "|"
						+ connection.getAttribute(ThreadRT[x], "Name") + "#"
						+ servicedReq.toString();

				if (debug) {
					debugArrayList
							.add("<BR> servicedString is " + servicedString);
				}
			}
			closeConnector(connector);

			Runtime rt = Runtime.getRuntime();
			heapTotal = rt.totalMemory();
			heapFree = rt.freeMemory();

			if (servicedString == null || servicedString.length() == 0)
				servicedString = "none";

			al_measures.add("eGurkhaNEWPERF:" + totalPending + "," + servicedString + ","
					+ heapTotal + "," + heapFree);

		} catch (Exception e) {
			if (debug) {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
		}

		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	/**
	 * It checks for the timeout for this class to run
	 * 
	 * @param helper
	 *            the thread to interrupt and stop on timeout
	 * @return a list holding a success flag (1 or 0) and the output or debug
	 *         list
	 */
	private ArrayList checkForTimeout(Egurkha9XTestJSPHelper helper) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250; // Keep sleeptime to be 250 ms

		// convert timeout to ms
		timeout = timeout * 1000;

		do {
			suspendForPeriod(sleepTime);

			if (done == true) {
				// Success
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}

			// increment the sleeptime
			totalSleepTime += sleepTime;

			// check for timeout
			if (totalSleepTime >= timeout) {

				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				helper.interrupt();
				Thread.yield();

				// kill the thread
				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				helper.stop();

				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;

			// if the remainder is less than the sleep time, then sleep for that
			// much time.
			if (timeout - totalSleepTime < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;

			// call sleep for the remainder of the time from the last known
			// measure time
			sleepTime = nextSleepTime;

		} while (sleepTime > 0);

		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		helper.interrupt();
		Thread.yield();
		helper.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * This method suspends execution for the given sleepPeriod .If the thread
	 * was interrupted while sleeping it continues sleeping for the remainder of
	 * the period rather than returning immediately. It returns even if no
	 * thread interrupted this thread
	 * 
	 * @param sleepPeriod
	 *            the time to sleep in ms
	 */

	private void suspendForPeriod(long sleepPeriod) {

		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;

		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the given message followed by the stack trace of the exception.
	 */

	public String printOutStackTrace(String userMessage, Exception ex) {
		String logMessage = new String("[StackTrace] :" + userMessage + " :");
		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();

			pw.close();
		}

		catch (Exception e2) {
			execptionMessage = ex.toString();
		}

		return logMessage + execptionMessage;
	}

	/**
	 * This is a utility method to close the connector, ignoring any error.
	 * 
	 * @param target
	 *            the JMXConnector to close
	 */

	protected void closeConnector(JMXConnector target) {
		if (target != null) {
			try {
				target.close();
			} catch (Exception e) {
			}
			target = null;
		}
	}
}
