/*
 * Collects per-queue thread statistics from a WebLogic server on a worker thread, with a time
 * limit. getWeblogicThreadStats copies its arguments into fields, starts this object as a thread,
 * and then waits in checkForTimeout, which polls the volatile done flag. Meanwhile run looks up
 * the server's MBean home over JNDI and reads each ExecuteQueueRuntime MBean it returns. Each
 * normal exit of run puts two entries into outputArrayList, a list of measure lines and a list of
 * debug messages, before it sets done. If the limit passes first, the caller stops the thread and
 * merges its own timeout messages into whatever run had stored.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;
import weblogic.management.runtime.ExecuteThread;

/**
 * Each instance can be used for one measurement only, because Thread.start cannot be called twice
 * on the same thread.
 */
public class EgurkhaThreadJSPHelper extends Thread {

	/**
	 * Fully qualified class name, used as the prefix of the error and status messages.
	 */
	private String entity = getClass().getName();
	/**
	 * Result read by the caller: index 0 holds the measure lines and index 1 the debug list, both
	 * filled by run.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * run sets this last, after outputArrayList is complete; because it is volatile, that write
	 * also makes the list contents visible to the polling caller.
	 */
	public volatile boolean done = false;
	String host = null;
	String port = null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Holds seconds as passed in; checkForTimeout multiplies it by 1000 in place to get
	 * milliseconds.
	 */
	long timeout;

	/**
	 * Builds a WebLogic JNDI context from the provider URL and credentials; any NamingException
	 * subtype it throws is sorted by the catch blocks in run.
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * Returns an empty string when ctx is null or closes without error, and an error text when
	 * close throws; callers add only nonblank results to the debug list.
	 */
	protected String closeContext(Context ctx) {
		if (ctx != null) {
			try {
				ctx.close();
				ctx = null;
			} catch (Exception e) {
				return (entity + ":closeContext: Error in Context close");
			}
		}
		return "";
	}

	/**
	 * Runs one collection with debug on and a 120-second limit, then prints the two-entry result.
	 */
	public static void main(String[] args) {
		EgurkhaThreadJSPHelper obj = new EgurkhaThreadJSPHelper();
		System.out.println(obj.getWeblogicThreadStats("192.168.9.165", "7001", "weblogic", "PASSWORD_PLACEHOLDER",
				"AdminServer", "t3", true, 120));
	}

	/**
	 * Blocks the caller until run finishes or timeout seconds pass. On timeout the result is a
	 * copy of what run had stored; the timeout messages are added to its debug list only when
	 * debug is on and both entries exist, or become the debug entry when run had stored nothing.
	 */
	public ArrayList getWeblogicThreadStats(String host, String s_port, String s_user, String s_password,
			String s_server, String s_protocol, boolean debug, long timeout) {
		this.host = host;
		port = s_port;
		this.s_server = s_server;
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
			// A status of 1 means run finished in time, so its list is returned unchanged.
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
					// run stored nothing, so both entries are built here: empty measures and the
					// timeout messages, whether or not debug is on.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;
	}

	@Override
	public void run() {
		MBeanHome home = null;
		Context ctx = null;
		Set allMBeans = null;
		// A missing or empty server name falls back to a fixed name, which becomes part of the
		// JNDI lookup below.
		if (s_server == null || s_server.equals("")) {
			s_server = "localhome";
		}
		// create the context and look up the server's MBean home
		try {
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port, s_user, s_password);
			// The server's MBean home is bound under this prefix followed by the server name; an
			// unknown name raises NameNotFoundException, which has its own catch below.
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);

			allMBeans = home.getMBeansByType("ExecuteQueueRuntime");
			// An absent or empty set of queues ends the run like a failure, with empty measures
			// and the debug list.
			if (allMBeans == null || allMBeans.size() == 0) {
				if (debug) {
					debugArrayList.add(entity + ":getWeblogicThreadStats: <BR>" + " No Execute Queue Runtime " + "<BR>");
				}
				if (closeContext(ctx).trim().length() > 0) {
					debugArrayList.add(closeContext(ctx));
				}
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}

			if (debug) {
				debugArrayList.add(entity + ":getWeblogicThreadStats: context lookup created");
			}
		} catch (NoPermissionException npe) {
			// The specific naming exceptions are caught before Exception, so each of them gets its
			// own message; all of them end with the same empty result.
			if (debug) {
				logMessage = entity + ":getWeblogicThreadStats Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity + ":getWeblogicThreadStats: Please check the URL. Server name <b>" + s_server
						+ "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity + ":getWeblogicThreadStats: There is no server running at :" + s_protocol + "//"
						+ host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = entity + ":getWeblogicThreadStats: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		// collect the thread measures of each execute queue
		try {
			// These counters are overwritten for each queue in turn.
			int getExecuteThreadCurrentIdleCount = 0;
			int getPendingRequestCurrentCount = 0;
			long getPendingRequestOldestTime = 0;
			int getServicedRequestTotalCount = 0;
			int getExecuteThreadCount = 0;
			double percentageutilization = 0.0;
			double value = 0.0;
			Iterator it = allMBeans.iterator();
			while (it.hasNext()) {
				ExecuteQueueRuntimeMBean exe_queue = (ExecuteQueueRuntimeMBean) it.next();
				// A failure on one queue is logged and skipped, so the remaining queues are still
				// read.
				try {
					String name = exe_queue.getName();
					getExecuteThreadCurrentIdleCount = exe_queue.getExecuteThreadCurrentIdleCount();
					getPendingRequestCurrentCount = exe_queue.getPendingRequestCurrentCount();
					getServicedRequestTotalCount = exe_queue.getServicedRequestTotalCount();
					ExecuteThread[] ex = exe_queue.getExecuteThreads();
					// The thread total is taken from the length of the thread array.
					getExecuteThreadCount = ex.length;
					if (getExecuteThreadCount == 0) {
						percentageutilization = 0;
					} else {
						// This is the busy share of the threads. With 10 threads and 3 idle, 100.0
						// * (10 - 3) / 10 = 70.0; the 100.0 literal keeps the division in floating
						// point.
						percentageutilization = ((100.0) * (getExecuteThreadCount - getExecuteThreadCurrentIdleCount))
								/ (getExecuteThreadCount);
					}

					if (debug) {
						debugArrayList.add("<BR>~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
						debugArrayList.add("<BR>IdleThreads : " + getExecuteThreadCurrentIdleCount);
						debugArrayList.add("<BR>% thread utilization : " + percentageutilization);
						debugArrayList.add("<BR>getPendingRequestCurrentCount : " + getPendingRequestCurrentCount);
						debugArrayList.add("<BR> Request rate : " + value);
						debugArrayList.add("<BR>getPendingRequestOldestTime : " + getPendingRequestOldestTime);
						debugArrayList.add("<BR>getServicedRequestTotalCount : " + getServicedRequestTotalCount);
						debugArrayList.add("<BR>getExecuteThreadCount : " + getExecuteThreadCount);
						debugArrayList.add("<BR>******************************************************************");
					}
					// The line holds the prefix, then queue name, idle count, utilization, pending
					// count and serviced total, separated by commas.
					String output = "eGurkhaWLTHREAD:" + name + "," + getExecuteThreadCurrentIdleCount + ","
							+ percentageutilization + "," + getPendingRequestCurrentCount + ","
							+ getServicedRequestTotalCount;
					al_measures.add(output);

				} catch (Exception e) {
					if (debug) {
						logMessage = entity
								+ ":getWeblogicThreadStats: Exception while iterating ExecuteQueueRuntimeMBean  ";
						logMessage = printOutStackTrace(logMessage, e);
						debugArrayList.add(logMessage);
						logMessage = null;
					}
				}
			}
			home = null;
			// The context is also closed on the success path.
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
		} catch (Exception e) {
			// Only failures outside the per-queue try land here, such as iterating the set; any
			// measures already collected are left out and an empty list is returned instead.
			if (debug) {
				logMessage = entity + ":getWeblogicThreadStats: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		// Measures go first and debug second, and done is set after both are stored, so the caller
		// never sees a half-built list.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	/**
	 * Returns [1.0, outputArrayList] when run finishes, or [0.0, timeout messages] after stopping
	 * the thread. ct is this same object, passed in by getWeblogicThreadStats.
	 */
	private ArrayList checkForTimeout(EgurkhaThreadJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		// take thread timeout value in seconds & convert it msecs
		timeout = timeout * 1000;
		// done is checked only after each sleep, so a 250 ms sleep counts in full even if run ends
		// partway through it. With timeout 120 the limit is 120000 ms, which is reached after 480
		// polls.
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
			// When less than 250 ms remain, the next sleep is shortened so the check lands on the
			// deadline instead of after it.
			if (timeout - totalSleepTime < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;
			sleepTime = nextSleepTime;

		} while (sleepTime > 0);
		// This should indicate that sleepTime is less than or equal to
		// zero
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		// Same shape as the timeout result, with status 0 and the debug messages.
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
	 * Sleeps until a deadline fixed once at entry. An early wakeup or an interrupt only prints the
	 * exception, and the loop then sleeps the remaining milliseconds, so the full period always
	 * passes.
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
