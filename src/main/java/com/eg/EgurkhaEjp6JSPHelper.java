/*
 * Polls a WebLogic server for EJB home runtime statistics on a worker thread, with a time limit on
 * the wait. getEgurkhaEjp6Test copies its arguments into fields, starts the thread and blocks in
 * checkForTimeout until run() sets done or the time limit passes. run() opens a JNDI context,
 * walks every MBean in the server's MBeanHome, and turns entity, stateful and stateless home
 * runtimes into comma-separated measure strings. The result is a two-element list: the measure
 * strings (empty on failure) and the debug messages, with timeout messages appended when the
 * thread is stopped.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class EgurkhaEjp6JSPHelper extends Thread {

	/**
	 * Class name used as the prefix of every debug and error message.
	 */
	private String entity = this.getClass().getName();

	Set runtimes = null;

	/**
	 * Filled only by run(), always with two lists, measures or an empty list, then debugArrayList,
	 * before done is set.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();

	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;

	/**
	 * Written by the worker thread and read by the polling caller; volatile so the caller sees the
	 * final write after the output list is filled.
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
	ArrayList monitoredEjbs = new ArrayList();
	boolean onlySelectEjbs = false;
	/**
	 * Seconds as passed in; checkForTimeout multiplies it by 1000 in place, so each instance
	 * handles a single wait.
	 */
	long timeout;

	protected Context getInitialContext(String url, String s_user,
			String s_pass) throws NamingException {

		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);

		return env.getInitialContext();

	}

	/**
	 * Returns an empty string when the context is null or closes without error, otherwise an error
	 * message; callers add only a non-empty result to the debug list, calling this again to get
	 * that message.
	 */
	protected String closeContext(Context ctx) {

		if (ctx != null) {
			try {

				ctx.close();
				ctx = null;

			} catch (Exception e) {
				return entity + ":closeContext: Error in Context close";
			}
		}
		return "";
	}

	public static void main(String[] args) {

		EgurkhaEjp6JSPHelper obj = new EgurkhaEjp6JSPHelper();
		System.out.println(obj.getEgurkhaEjp6Test("192.168.8.243", "7001",
				"weblogic", "<password>", "AdminServer", "t3", true, null,
				false, 120L));

	}

	/**
	 * Can run once per instance, since a Thread cannot be started twice. It returns
	 * outputArrayList itself when the worker finished, or a copy with the timeout messages merged
	 * in when it did not.
	 */
	public ArrayList getEgurkhaEjp6Test(String host, String s_port,
			String s_user, String s_password, String s_server,
			String s_protocol, boolean debug, ArrayList monitoredEjbs,
			boolean onlySelectEjbs, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.monitoredEjbs = monitoredEjbs;
		this.onlySelectEjbs = onlySelectEjbs;
		this.timeout = timeout;

		this.start();

		ArrayList outputList = new ArrayList();
		// Element 0 is 1.0 when the worker finished and 0.0 when it was stopped; element 1 is the
		// output list or the timeout debug messages.
		ArrayList outList = checkForTimeout(this);
		if (null != outList && !outList.isEmpty() && 0 < outList.size()) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (java.util.ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if (null != outputList && !outputList.isEmpty()
						&& 0 < outputList.size()) {
					// A stopped worker may have already written both lists; the timeout messages
					// are then appended to its debug list, but only in debug mode.
					if ((outputList.size() == 2) && debug) {
						ArrayList alLst = (java.util.ArrayList) outputList
								.get(1);
						alLst.addAll(al);
					}
				} else {
					// The worker wrote nothing, so an empty measure list and the timeout messages
					// are supplied to keep the two-element shape.
					outputList.add(new java.util.ArrayList());
					outputList.add(al);
				}
			}
		}

		return outputList;
	}

	@Override
	public void run() {
		
		Context ctx = null;
		// An unset server name falls back to "localhome", which becomes part of the MBeanHome JNDI
		// name below.
		if (s_server == null || s_server.equals("")) {
			s_server = "localhome";
		}

		try {

			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);
			if (debug) {
				debugArrayList.add(entity
						+ ":getEgurkhaEjp6Test: context lookup created");
			}

		} catch (javax.naming.NoPermissionException npe) {
			if (debug) {
				logMessage = entity
						+ ":getEgurkhaEjp6Test Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));

			outputArrayList.add(new java.util.ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (javax.naming.NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity
						+ ":getEgurkhaEjp6Test: Please check the URL. Server name <b>"
						+ s_server + "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));

			outputArrayList.add(new java.util.ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (javax.naming.CommunicationException ce) {
			if (debug) {
				logMessage = entity
						+ ":getEgurkhaEjp6Test: There is no server running at :"
						+ s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));

			outputArrayList.add(new java.util.ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getEgurkhaEjp6Test: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));

			outputArrayList.add(new java.util.ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}

		try {

			MBeanHome home = null;
			// The home for the named server is found under the JNDI name
			// "weblogic.management.home." plus the server name.
			home = (MBeanHome) ctx.lookup("weblogic.management.home."
					+ s_server);
			Set allMBeans = home.getAllMBeans();
			Iterator it = allMBeans.iterator();

			Object name = new Object();
			Object txCommit = new Object();
			Object txRollback = new Object();
			Object txInflight = new Object();

			Object cacheCount = new Object();
			Object numWaits = null;
			Object numTimeouts = null;
			Object numIdle = null;
			Object numInUse = null;

			while (it.hasNext()) {

				WebLogicMBean mbean = (WebLogicMBean) it.next();
				WebLogicObjectName objectName = mbean.getObjectName();

				// Only the three EJB home runtime types produce a record; all other MBeans are
				// skipped.
				if (objectName.getType().equals("EJBEntityHomeRuntime")) {

					WebLogicMBean mBean = home
							.getMBean(new WebLogicObjectName(objectName
									.getCanonicalName()));
					// Transaction counts come from the MBean fetched again by canonical name,
					// while the cache count comes from the iterated MBean itself.
					name = mBean.getAttribute("Name");
					txCommit = mBean
							.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean
							.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean
							.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					// When filtering is on, the Name attribute must equal an entry of
					// monitoredEjbs; with onlySelectEjbs true a null monitoredEjbs list makes
					// contains throw, which ends up in the processing catch.
					if (onlySelectEjbs) {
						if (monitoredEjbs.contains(name)) {
							// Each record has ten values after the name and type: three
							// transaction counts, the cache count, then four zeros that stand for
							// waits, timeouts, idle and in-use, which only stateless homes report.
							al_measures.add("eGurkhaWLEJB:" + name
									+ ", Entity," + txCommit + "," + txRollback
									+ "," + txInflight + "," + cacheCount
									+ ",0,0,0,0");
						}
					} else {
						al_measures.add("eGurkhaWLEJB:" + name + ", Entity,"
								+ txCommit + "," + txRollback + ","
								+ txInflight + "," + cacheCount + ",0,0,0,0");
					}
				} else if (objectName.getType().equals(
						"EJBStatefulHomeRuntime")) {

					WebLogicMBean mBean = home
							.getMBean(new WebLogicObjectName(objectName
									.getCanonicalName()));
					name = mBean.getAttribute("Name");
					txCommit = mBean
							.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean
							.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean
							.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					if (onlySelectEjbs) {
						if (monitoredEjbs.contains(name)) {
							// The stateful type label carries a run of tab characters inside the
							// record string, kept exactly as written.
							al_measures
									.add("eGurkhaWLEJB:"
											+ name
											+ ",Stateful Session,\t\t\t\t\t\t\t"
											+ txCommit + "," + txRollback + ","
											+ txInflight + "," + cacheCount
											+ ",0,0,0,0");
						}
					} else {
						al_measures.add("eGurkhaWLEJB:" + name
								+ ",Stateful Session,\t\t\t\t\t\t\t"
								+ txCommit + "," + txRollback + "," + txInflight
								+ "," + cacheCount + ",0,0,0,0");
					}

				} else if (objectName.getType().equals(
						"EJBStatelessHomeRuntime")) {

					WebLogicMBean mBean = home
							.getMBean(new WebLogicObjectName(objectName
									.getCanonicalName()));
					name = mBean.getAttribute("Name");
					txCommit = mBean
							.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean
							.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean
							.getAttribute("TransactionsInFlightTotalCount");

					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");
					// Stateless homes fill the four trailing values that the other two types leave
					// as zeros.
					numWaits = mbean.getAttribute("WaiterTotalCount");
					numTimeouts = mbean.getAttribute("TimeoutTotalCount");
					numIdle = mbean
							.getAttribute("CachedBeansIdleCurrentCount");
					numInUse = mbean
							.getAttribute("CachedBeansInUseCurrentCount");

					if (onlySelectEjbs) {
						if (monitoredEjbs.contains(name)) {
							al_measures
									.add("eGurkhaWLEJB:" + name
											+ ",Stateless Session," + txCommit
											+ "," + txRollback + ","
											+ txInflight + "," + cacheCount
											+ "," + numWaits + "," + numTimeouts
											+ "," + numIdle + "," + numInUse);
						}
					} else {
						al_measures.add("eGurkhaWLEJB:" + name
								+ ",Stateless Session," + txCommit + ","
								+ txRollback + "," + txInflight + ","
								+ cacheCount + "," + numWaits + ","
								+ numTimeouts + "," + numIdle + "," + numInUse);
					}
				}

			}

			home = null;
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ": getEgurkhaEjp6Test Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new java.util.ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		// On success the measures and debug lists are added in that order before done is set.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;

	}

	private ArrayList checkForTimeout(EgurkhaEjp6JSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250; // We sleep for 250 milliSec.

		// Converts seconds to milliseconds; for example 120 becomes 120000, checked in 250 ms
		// steps for at most 480 polls.
		timeout = timeout * 1000;

		// Each pass sleeps first and then checks done, so even a worker that finishes at once is
		// seen only after the first sleep.
		do {
			suspendForPeriod(sleepTime);

			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// With timeout 0 the first pass already reaches this branch after 250 ms, so the
			// worker gets a single poll.
			if (totalSleepTime >= timeout) {

				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The worker is interrupted, given a chance to run, then stopped, and the caller
				// gets 0.0 with the timeout messages.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// The last sleep is shortened to the time left; for timeout 1100 ms the fifth pass
			// sleeps 100 ms, and total 1100 then meets the limit.
			if ((timeout - totalSleepTime) < sleepTime) {
				sleepTime = timeout - totalSleepTime;
			}
			// A non-positive sleep ends the wait the same way as a timeout, with a 0.0 result.
			if (sleepTime <= 0) {

				logMessage = " sleepTime less than zero in checkForTimeout :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.interrupt();
				Thread.yield();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;

			} else
				continue;

		} while (true);
	}

	/**
	 * Sleeps until a wall-clock deadline, sleeping again for the remainder whenever Thread.sleep
	 * returns early or is interrupted, so an interrupt does not shorten the pause.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long timeRemaining;
		long currentTime;

		timeRemaining = sleepPeriod;

		while (timeRemaining > 0) {
			try {
				Thread.sleep(timeRemaining);
			} catch (Exception e) {
				System.out.println(e);
			}
			// Now determine how long to sleep for next.
			currentTime = System.currentTimeMillis();
			timeRemaining = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Print out the stack trace of an Exception and return it as a String.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// The message, then the stack trace text when printing succeeds, or ex.toString() when it
		// fails.
		String execptionMessage = "[StackTrace] :" + userMessage + " :";
		try {
			java.io.StringWriter sw = new java.io.StringWriter();
			java.io.PrintWriter pw = new java.io.PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage += sw.toString();
			pw.close();
		} catch (Exception e) {
			execptionMessage += ex.toString();
		}
		return execptionMessage;
	}

}
