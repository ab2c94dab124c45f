/*
 * Gathers execute-queue thread statistics from a server's runtime MBeans over JMX on a worker
 * thread while the calling thread waits up to a timeout. getEgurkhaThreadUsingJMX copies its
 * arguments into fields, starts this thread and then polls in checkForTimeout. run builds one
 * comma-separated line per queue in al_measures and HTML-marked trace text in debugArrayList, then
 * publishes the pair in outputArrayList and sets the volatile done flag last. On timeout the
 * worker is interrupted and stopped, and the caller merges its timeout messages with whatever the
 * worker had published; an instance can be started only once.
 */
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

import weblogic.management.runtime.ExecuteThread;

public class EgurkhaThreadUsingJMXJSPHelper extends Thread {
	/**
	 * Class name prefixed to every stack trace that run records.
	 */
	private String entity = getClass().getName();
	/**
	 * Result pair read by the caller thread: element 0 is the measure lines, element 1 the debug
	 * lines.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written after outputArrayList on every exit from run, so a caller that reads true through
	 * this volatile also sees the published result.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Seconds when passed in; checkForTimeout rewrites it in milliseconds.
	 */
	long timeout;

	/**
	 * Close failures are swallowed so cleanup in a catch block cannot throw a second exception.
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
		// Only constructs the object; without start() nothing is collected.
		new EgurkhaThreadUsingJMXJSPHelper();
	}

	/**
	 * Returns a two-element list, measures then debug lines; after a timeout before the worker
	 * published, it is an empty measures list followed by the timeout messages.
	 */
	public ArrayList getEgurkhaThreadUsingJMX(String host, int port,
			String serverName, String s_user, String s_password,
			String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// Must come after the field assignments, because run reads them on the new thread.
		start();

		ArrayList outputList = new ArrayList();

		double d;
		ArrayList al = null;

		// Blocks the calling thread until run sets done or the timeout elapses.
		ArrayList outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {

			// 1.0 marks a finished worker, 0.0 a timeout.
			d = ((Double) outList.get(0)).doubleValue();

			if (d == 1) {
				outputList = outputArrayList;
			} else {
				al = (ArrayList) outList.get(1);
				// The copy is shallow, so element 1 is still the worker's own debug list.
				outputList = new ArrayList(outputArrayList);
				// The worker had not published yet, so an empty measures list keeps element 0 in
				// the same place as in a normal result.
				if (outputList == null || outputList.isEmpty()
						|| outputList.size() <= 0) {
					outputList.add(new ArrayList()); // adding "dummy" to maintain
														// consistency
					outputList.add(al);
				} else {
					// Timeout messages are appended to the worker's debug list only in debug mode.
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

			// For serverName "AdminServer" this names
			// "com.bea:Name=AdminServer,Type=ServerRuntime"; characters such as a comma or an
			// equals sign in the name raise MalformedObjectNameException.
			service = new
					ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");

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
			// Publishes an empty measures list with the debug lines and sets done so the caller
			// stops waiting at once.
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
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port,
					jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package holds the client provider for the chosen
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();

			if (debug) {
				debugArrayList
						.add("<BR> This is after establishing the connection " + connection);
			}

			try {

				// The inner try logs a failure while reading attributes on its own, and lines
				// already in al_measures for earlier queues are kept.
				final ObjectName[] executeQueueRuntimes = (ObjectName[]) connection.getAttribute(service, "ExecuteQueueRuntimes");
				final int exeQRTLength = executeQueueRuntimes.length;
				String name = null;
				for (int i = 0; i < exeQRTLength; i++) {

					// Get attributes
					name = (String) connection.getAttribute(executeQueueRuntimes[i], "Name");

					final Integer getExecuteThreadCurrentIdleCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ExecuteThreadCurrentIdleCount");
					final Integer getPendingRequestCurrentCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "PendingRequestCurrentCount");
					final Integer getServicedRequestTotalCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ServicedRequestTotalCount");
					final Double percentageutilization;
					final ExecuteThread[] ex = (ExecuteThread[]) connection.getAttribute(executeQueueRuntimes[i], "ExecuteThreads");
					final int getExecuteThreadCount = ex.length;

					// Busy threads as a percentage of all threads; with 15 threads and 5 idle, (15
					// - 5) * 100.0 = 1000.0, divided by 15 gives 66.666…; without the guard, zero
					// threads would give NaN.
					if (getExecuteThreadCount == 0) {
						percentageutilization = 0.0;
					} else {
						Double d = (getExecuteThreadCount - getExecuteThreadCurrentIdleCount
								.intValue()) * 100.0;
						percentageutilization = d / getExecuteThreadCount;

					}
					if (debug) {
						debugArrayList
								.add("<BR>~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

						debugArrayList
								.add("<BR>IdleThreads : " + getExecuteThreadCurrentIdleCount);
						debugArrayList.add("<BR>% thread utilization : " + percentageutilization);
						debugArrayList
								.add("<BR>getPendingRequestCurrentCount : " + getPendingRequestCurrentCount);
						debugArrayList
								.add("<BR>getServicedRequestTotalCount : " + getServicedRequestTotalCount);
						debugArrayList
								.add("<BR>getExecuteThreadCount : " + getExecuteThreadCount);
						debugArrayList
								.add("<BR>******************************************************************");
					}

					// Line format: name, idle count, utilization, pending count, serviced total.
					String output = "eGurkhaWLTHREAD:"
							+ name
							+ ","
							+ getExecuteThreadCurrentIdleCount
							+ ","
							+ percentageutilization
							+ ","
							+ getPendingRequestCurrentCount
							+ ","
							+ getServicedRequestTotalCount;

					al_measures.add(output);
				}

				closeConnector(connector);

			} catch (Exception ex) {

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

		// A fresh list replaces the published one, whether collection succeeded or failed after
		// the name was built.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		done = true;

	}// run method

	/**
	 * Polls done every 250 ms on the caller's thread; a timeout of 2 s becomes 2000 ms and expires
	 * after eight polls, returning [0.0, messages]; a finished worker gives [1.0,
	 * outputArrayList].
	 */
	private ArrayList checkForTimeout(EgurkhaThreadUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long timeOutValue = this.timeout;
		long sleepTime = 250L;
		// Converts seconds to milliseconds in both the local and the field.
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
				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);

				logMessage = "";

				ct.interrupt();

				Thread.yield();

				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// stop() ends the worker wherever it is, so done stays false and outputArrayList
				// holds only what the worker had already published.
				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;
			// Shortens the final poll so the total wait does not pass the timeout.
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
	 * The static sleep() pauses the calling thread, not the worker; it sleeps toward an absolute
	 * deadline, so a 250 ms request that wakes after 100 ms sleeps 150 ms more.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long currentTime = System.currentTimeMillis();
		long nextMeasureTime = currentTime + sleepPeriod;

		while (sleepPeriod > 0L) {
			try {
				sleep(sleepPeriod);
			} catch (Exception e) {
				// Interruptions are printed and the loop sleeps the remaining time.
				System.out.println(e);
			}

			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the full stack trace text, or ex.toString() if writing the trace
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// The trace text follows directly after the trailing " :".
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

}// class EgurkhaThreadUsingJMXJSPHelper
