/*
 * Reads thread pool figures from a WebLogic server over JMX on a worker thread, with a time limit.
 * getEgurkhaThreadPoolTest copies its arguments into fields, starts the thread and waits in
 * checkForTimeout, which polls the volatile done flag. run builds the RuntimeService object name,
 * connects to the runtime MBean server, follows ServerRuntime to ThreadPoolRuntime, and turns that
 * MBean's attributes into one measure line. run ends by storing a measures list and a debug list
 * in outputArrayList before setting done. On timeout the caller stops the thread and merges its
 * own messages into the result.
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

/**
 * Each instance can be used once only, because Thread.start is allowed once per thread.
 */
public class EgurkhaThreadPoolTestJSPHelper extends Thread {

	private String entity = getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	public volatile boolean done = false;
	String host = null;
	/**
	 * JMX port, passed as an int to JMXServiceURL.
	 */
	int port = 0;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	long timeout;

	/**
	 * Ignores null and swallows any exception from close, so run can call it at every exit, even
	 * before a connection exists.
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

	public static void main(String[] args) {
		EgurkhaThreadPoolTestJSPHelper obj = new EgurkhaThreadPoolTestJSPHelper();
		obj.getEgurkhaThreadPoolTest("192.168.11.212", 7008, "weblogic", "PASSWORD_PLACEHOLDER", "t3", true, 120);
	}

	/**
	 * Blocks until run ends or timeout seconds pass and returns [measures, debug]. On timeout it
	 * returns a copy of what run had stored, with the timeout messages appended to its debug list
	 * only when debug is on and both entries exist, or used as the debug entry when run had stored
	 * nothing.
	 */
	public ArrayList getEgurkhaThreadPoolTest(String host, int port, String s_user, String s_password,
			String s_protocol, boolean debug, long timeout) {
		this.host = host;
		this.port = port;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// start must follow the field assignments, since run reads them on the new thread.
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
				if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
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
	}

	@Override
	public void run() {
		// Only the object name of the runtime service MBean is built here, the root from which
		// ServerRuntime is read; no connection is made yet.
		try { // build the name of the RuntimeService MBean
			service = new ObjectName(
					"com.bea" + ":Name=RuntimeService" + ",Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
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
		try { // read the thread pool runtime attributes
			// Closes any earlier connector before a new one is opened; on the first run the field
			// is null and the call does nothing.
			closeConnector(connector);
			// connect to the runtime MBean server

			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";

			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// The credentials go under the JNDI security keys, and the provider package lets
			// JMXConnectorFactory load WebLogic's connector for the given protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

			connector = JMXConnectorFactory.connect(serviceURL, h);

			connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList.add("<BR> Hello ..This is after establishing the connection " + connection);
			}

			// There are two hops: the runtime service yields the ServerRuntime name, and its
			// ThreadPoolRuntime attribute names the pool MBean read below.
			ObjectName serverRT = (ObjectName) connection.getAttribute(service, "ServerRuntime");
			ObjectName ThreadRT = (ObjectName) connection.getAttribute(serverRT, "ThreadPoolRuntime");
			if (debug) {
				debugArrayList.add("<BR> ServerRT is  " + serverRT);
				debugArrayList.add("<BR> ThreadRT is  " + ThreadRT);
			}

			int threadIdle = 0;
			int executeThread = 0;
			int hoggingThreadCount = 0;
			int standByThreadCount = 0;
			double throughPut = 0.0;
			int queueLength = 0;

			// Each value is cast to its boxed type. A different type or a missing attribute
			// throws, goes to the catch below, and no measure line is produced.
			threadIdle = ((Integer) connection.getAttribute(ThreadRT, "ExecuteThreadIdleCount")).intValue();
			executeThread = ((Integer) connection.getAttribute(ThreadRT, "ExecuteThreadTotalCount")).intValue();
			hoggingThreadCount = ((Integer) connection.getAttribute(ThreadRT, "HoggingThreadCount")).intValue();
			standByThreadCount = ((Integer) connection.getAttribute(ThreadRT, "StandbyThreadCount")).intValue();
			queueLength = ((Integer) connection.getAttribute(ThreadRT, "QueueLength")).intValue();
			throughPut = ((Double) connection.getAttribute(ThreadRT, "Throughput")).doubleValue();

			Object arrObj[] = (ExecuteThread[]) connection.getAttribute(ThreadRT, "ExecuteThreads");
			// count the threads currently marked active
			int actCount = 0;
			// Active threads are counted by name prefix; for example, 5 threads of which 2 have
			// names starting with [ACTIVE] give 2.
			for (int i = 0; i < arrObj.length; i++) {
				ExecuteThread execThread = (ExecuteThread) arrObj[i];
				String actName = execThread.getName();
				if (actName.startsWith("[ACTIVE]")) {
					actCount = actCount + 1;
				}
			}

			closeConnector(connector);
			// The fields follow the prefix in this order: active, total, idle, hogging, standby,
			// queue length, throughput, followed by two spaces.
			al_measures.add("eGurkhaThreadPool:" + actCount + "," + executeThread + "," + threadIdle + ","
					+ hoggingThreadCount + "," + standByThreadCount + "," + queueLength + "," + throughPut + "  ");
		} catch (Exception e) {
			// Unlike the first block, a failure here does not return early: run still stores its
			// lists, with the measures left empty.
			if (debug) {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector(connector);
		}
		// A fresh list is assigned before done is set, so the caller's read after done finds
		// exactly these two entries.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	/**
	 * Returns [1.0, outputArrayList] when run finishes, or [0.0, timeout messages] after stopping
	 * the thread. With timeout 120 the limit is 120000 ms, reached after 480 polls of 250 ms each,
	 * because done is checked only after each full sleep.
	 */
	private ArrayList checkForTimeout(EgurkhaThreadPoolTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		// take thread timeout value in seconds & convert it msecs
		timeout = timeout * 1000;

		do {
			suspendForPeriod(sleepTime);
			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			// if threadTimeout is exceeded, we'll forcefully terminate it
			totalSleepTime += sleepTime;

			// interrupt wakes the thread from interruptible waits, and stop then forces it to end.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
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
			// time left before timeout
			long nextSleepTime = sleepTime;
			// When less than 250 ms remain, the last sleep is cut to the remainder so the check
			// lands on the deadline.
			if (timeout - totalSleepTime < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;
			sleepTime = nextSleepTime;

		} while (sleepTime > 0);
		// This should indicate that sleepTime is less than or equal to
		// zero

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
	 * Sleeps until a deadline fixed at entry, re-sleeping the remaining milliseconds after an
	 * early wakeup or an interrupt, which is only printed.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long currentTime;
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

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
	 * Returns the message, then the stack trace of ex as text, or ex.toString() if writing it
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String execptionMessage = "[StackTrace] :" + userMessage + " :";
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage += sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage += ex.toString();
		}
		return execptionMessage;
	}

}
