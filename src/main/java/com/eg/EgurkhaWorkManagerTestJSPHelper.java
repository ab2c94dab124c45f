/*
 * Reads WorkManager runtime statistics for one named server over JMX on a worker thread, with the
 * calling thread bounded by a timeout. getEgurkhaWorkManagerTest stores its arguments in fields,
 * starts the thread and polls in checkForTimeout. run queries every matching WorkManagerRuntime
 * MBean, adds one comma-separated line per MBean to al_measures and trace text to debugArrayList,
 * then publishes both in outputArrayList before setting done. On timeout the caller interrupts and
 * stops the worker and combines its own messages with any published result.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class EgurkhaWorkManagerTestJSPHelper extends Thread {
	private String entity = getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Volatile and written last in run, so seeing true also makes outputArrayList visible to the
	 * caller.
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
	 * Given in seconds; converted to milliseconds in checkForTimeout.
	 */
	long timeout;

	/**
	 * Any close failure is ignored so that the catch blocks in run finish their cleanup.
	 */
	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {

			}
			ctx = null;
		}
	}

	public static void main(String[] arg) {
		// Runs one collection in debug mode with a 120-second timeout and prints the returned
		// pair.
		EgurkhaWorkManagerTestJSPHelper obj = new EgurkhaWorkManagerTestJSPHelper();
		System.out.println(
				obj.getEgurkhaWorkManagerTest("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3",
						true, 120));
	}

	/**
	 * Result is [measure lines, debug lines]; when the worker times out before publishing, element
	 * 0 is an empty list and element 1 holds the timeout messages.
	 */
	public ArrayList getEgurkhaWorkManagerTest(String host, int port, String s_server, String s_user, String s_password,
			String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// run depends on the fields set just above, so start() must stay after them.
		start();

		ArrayList outputList = new ArrayList();

		double d;
		ArrayList al = null;

		ArrayList outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {

			d = ((Double) outList.get(0)).doubleValue();

			if (d == 1) {
				outputList = outputArrayList;
			} else {
				al = (ArrayList) outList.get(1);
				// Shallow copy: appending to element 1 below changes the worker's debugArrayList
				// itself.
				outputList = new ArrayList(outputArrayList);
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList()); // adding "dummy" to maintain
														// consistency
					outputList.add(al);
				} else {
					// Only in debug mode are timeout messages added to an already-published
					// result.
					if (outputList.size() == 2 && debug == true) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
		}
		return outputList;
	}

	public void run() {

		try {

			// A constant name, so the catch blocks below cover only a construction failure.
			service = new ObjectName(
					"com.bea:Name=RuntimeService," + "Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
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
			// Early exit: empty measures and the debug lines, with done set so the caller returns
			// without waiting for the timeout.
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
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();

			if (debug) {
				debugArrayList.add("<BR> This is after establishing the connection " + connection);
			}

			// Each loop pass assigns all five values before building its line, so the -5 defaults
			// never reach the output.
			String appName = "";
			String name = "";
			long compReq = -5;
			int pendingRequests = -5;
			int stuckThreadCount = -5;

			// Matches MBeans of any domain whose keys include ServerRuntime equal to s_server,
			// Type=WorkManagerRuntime, and Name and ApplicationRuntime with any value, plus any
			// other keys; the null query applies no extra filter, and set order is not fixed.
			Set mySet = connection
					.queryNames(new ObjectName("*:*,ServerRuntime=" + s_server + ",Name=*,ApplicationRuntime=*,"
							+ "" + "" + "Type=WorkManagerRuntime"), null);
			Iterator it = mySet.iterator();
			while (it.hasNext()) {

				ObjectName workManagerRuntime = (ObjectName) it.next();
				// Get attributes

				name = (String) connection.getAttribute(workManagerRuntime, "Name");
				appName = (String) connection.getAttribute(workManagerRuntime, "ApplicationName");
				// CompletedRequests is read as a Long and the others as Integer; a mismatched type
				// throws into the outer catch, keeping lines from earlier MBeans.
				compReq = ((Long) (connection.getAttribute(workManagerRuntime, "CompletedRequests"))).longValue();
				pendingRequests = ((Integer) (connection.getAttribute(workManagerRuntime, "PendingRequests")))
						.intValue();
				stuckThreadCount = ((Integer) (connection.getAttribute(workManagerRuntime, "StuckThreadCount")))
						.intValue();

				// Line format: application name first, then work manager name, completed, pending
				// and stuck-thread counts.
				String s_measures = "eGurkhaWorkManager:" + appName + "," + name + "," + compReq + ","
						+ pendingRequests + "," + stuckThreadCount;
				al_measures.add(s_measures);

				if (debug) {
					// Print Results
					debugArrayList.add("<BR> Name  : " + name);
					debugArrayList.add("<BR> Application name :   " + appName);
					debugArrayList.add("<BR> CompletedRequests  :" + compReq);
					debugArrayList.add("<BR> PendingRequests   " + pendingRequests);
					debugArrayList.add("<BR> StuckThreadCount  " + stuckThreadCount);
				}
			}

			closeConnector(connector);

		} catch (Exception e) {
			if (debug) {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			closeConnector(connector);
		}

		// Replaces the result list after both success and connection or query failure.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		done = true;

	}// run method

	/**
	 * Sleeps the caller in 250 ms steps; a timeout of 120 s becomes 120000 ms, and reaching it
	 * interrupts and stops the worker and returns [0.0, messages], while done returns [1.0,
	 * outputArrayList].
	 */
	private ArrayList checkForTimeout(EgurkhaWorkManagerTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long timeOutValue = this.timeout;
		long sleepTime = 250L;
		// Stores the millisecond value back into the field as well.
		this.timeout = (timeOutValue *= 1000L);

		do {
			suspendForPeriod(sleepTime);

			if (this.done) {

				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeOutValue) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);

				logMessage = "";

				ct.interrupt();

				Thread.yield();

				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The stopped worker never sets done, so the caller uses only what it had already
				// published.
				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;
			// Keeps the last step from overshooting the remaining time.
			if (timeOutValue - totalSleepTime < sleepTime) {
				nextSleepTime = timeOutValue - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0L);

		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();

		Thread.yield();

		ct.stop();

		mainList.add(new Double(0.0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps the current caller thread until the computed deadline, re-sleeping the remainder
	 * after an early wake-up.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long currentTime = System.currentTimeMillis();
		long nextMeasureTime = currentTime + sleepPeriod;

		while (sleepPeriod > 0L) {
			try {
				sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}

			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the printed stack trace, falling back to ex.toString() if printing
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String logMessage = "[StackTrace] :" + userMessage + " :";

		String execptionMessage = null;

		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();

			pw.close();
		} catch (Exception e2) {
			execptionMessage = ex.toString();
		}

		return logMessage + execptionMessage;
	}

}// class EgurkhaWorkManagerTestJSPHelper
