/*
 * Reads WebLogic cluster runtime counters for one named server over a JNDI context, doing the
 * remote work on this thread while the calling thread waits against a deadline. getWLClusterTest
 * copies the connection settings into fields, starts run, and then blocks in checkForTimeout,
 * which sleeps in steps until run sets the volatile done flag or the timeout passes. run looks up
 * the server's MBeanHome, scans its ServerRuntime MBeans for the one whose name equals s_server,
 * and formats that server's ClusterRuntime counters as one comma-separated "WLClusterTest:" line.
 * The caller gets a two-entry list: the measures list, then a list of HTML-marked debug strings.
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
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * Extends Thread so run does the remote calls while the caller of getWLClusterTest waits; fields
 * written before start are visible to run because Thread.start orders those writes before the new
 * thread begins.
 */
public class WLClusterTestJSPHelper extends Thread {
	private String entity = this.getClass().getName();
	/**
	 * ServerRuntime MBeans found in run's first phase and scanned in its second; null until the
	 * lookup succeeds.
	 */
	Set runtimes = null;
	/**
	 * Result handed back to the caller: run appends the measures list and then debugArrayList, so
	 * a complete result has two entries.
	 */
	ArrayList outputArrayList = new ArrayList();
	/**
	 * Diagnostic lines with HTML breaks; most are added only when debug is true, but a non-blank
	 * close error is added regardless.
	 */
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Holds one "WLClusterTest:" line per ServerRuntime whose name equals s_server.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;

	/**
	 * Volatile so the polling thread sees the write; run sets it only after both result entries
	 * are added, so seeing true means outputArrayList is complete.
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
	 * Given in seconds; checkForTimeout multiplies it by 1000 in place, so afterwards it holds
	 * milliseconds.
	 */
	long timeout;

	// establish connection to t3 protocol
	protected Context getInitialContext(String url, String s_user,
	    String s_pass) throws NamingException {

		// Authenticates with the given user and password as principal and credentials; the caller
		// owns the returned context and closes it through closeContext.
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	// close connection
	protected String closeContext(Context ctx) {
		// Returns an empty string on success or for a null context and an error text if close
		// throws, so callers log only a non-blank result.
		if (ctx != null) {
			try {
				ctx.close();
				ctx = null;
			} catch (Exception r) {
				return entity + ":closeContext: Error in Context close";

			}
		}
		return "";
	}

	/**
	 * Sample run with a 120-second timeout that prints the two-entry result list.
	 */
	public static void main(String[] args) {
		WLClusterTestJSPHelper obj = new WLClusterTestJSPHelper();
		ArrayList list = obj.getWLClusterTest("192.168.8.243", "8001",
		    "weblogic", "<password>", "MServer1", "t3", true, 120);
		System.out.println(list);

	}

	/**
	 * Blocks until run finishes or the timeout in seconds passes, then returns [measures, debug];
	 * because it calls start, an instance can serve only one call.
	 */
	public ArrayList getWLClusterTest(String host, String s_port, String s_user,
	    String s_password, String s_server, String s_protocol, boolean debug,
	    long timeout) {
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// Starts run on the new thread before polling, so the remote calls and the deadline wait
		// go on in parallel.
		this.start();
		ArrayList outputList = new ArrayList();

		// Element 0 is a Double flag, 1.0 when run finished and 0.0 on timeout; element 1 is
		// either outputArrayList or the timeout messages.
		ArrayList outList = checkForTimeout(this);
		if (null != outList && (!outList.isEmpty()) && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1.0) {
				// On completion the worker's own list is returned, not a copy.
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList) outList.get(1);
				// On timeout the worker was stopped at an unknown point, so its partial list is
				// copied: with no entries a [empty measures, timeout messages] pair is built, with
				// both entries and debug on the messages are appended, and a single entry matches
				// neither branch and is returned as copied.
				outputList = new ArrayList(outputArrayList);
				if (null == outputList || outputList.isEmpty()
				    || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);
				} else if (outputList.size() == 2 && debug) {
					ArrayList alLst = (ArrayList) outputList.get(1);
					// The copy is shallow, so this is the worker's debugArrayList itself, and that
					// list gains the messages too.
					alLst.addAll(al);
				}
			}
		}
		return outputList;
	}

	/**
	 * Every exit adds exactly two entries to outputArrayList, measures first, and then sets done.
	 */
	public void run() {
		MBeanHome home = null;
		Context ctx = null;
		if (s_server == null || s_server.equals("")) {
			// If service name is not configured, the call will call on current
			// Managed Server to which the test is connected
			s_server = "localhome";
		}
		try {
			ctx = getInitialContext("" + s_protocol + "://" + host + ":"
			    + port + "", s_user, s_password);
			// A server name with no matching home entry surfaces as NameNotFoundException and is
			// handled below.
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server
			    + "");
			runtimes = home.getMBeansByType("ServerRuntime");
			// No runtimes means no measures: the result becomes [empty list, debug] and run ends
			// early.
			if (runtimes == null || runtimes.size() == 0) {
				if (debug) {
					debugArrayList.add(entity
					    + ":getWLClusterTest: <BR> No ServerRuntime " + "<BR>");
				}
				// Only a non-blank close error is logged.
				if (closeContext(ctx).trim().length() > 0) {
					debugArrayList.add(closeContext(ctx));
				}
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			if (debug) {
				debugArrayList.add(entity
				    + ":getWLClusterTest: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity
				    + ":getWLClusterTest Exception: User may not have sufficient permission ";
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
				logMessage = entity
				    + ":getWLClusterTest: Please check the URL. Server name <b>"
				    + s_server + "</b> is not found :";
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
				logMessage = entity
				    + ":getWLClusterTest: There is no server running at :"
				    + s_protocol + "//" + host + ":" + port + " : ";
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
				logMessage = entity
				    + ":getWLClusterTest: Exception thrown while creating the Weblogic Context ";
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

		// Every runtime is scanned and only those whose name equals s_server add a line; if none
		// matches, the result carries an empty measures list.
		try {
			Iterator i = runtimes.iterator();
			while (i.hasNext()) {

				ServerRuntimeMBean srt = (ServerRuntimeMBean) i.next();
				if (srt.getName().equals(s_server)) {
					// A server outside any cluster adds no measure line, only a debug note.
					if (srt.getClusterRuntime() == null) {
						if (debug) {
							debugArrayList
							    .add("WLClusterTest.jsp : Server not part of any clusters");
						}
					} else {
						ClusterRuntimeMBean crt = srt.getClusterRuntime();
						if (debug) {
							debugArrayList
							    .add("<br>server Name is            : " + s_server);
							debugArrayList
							    .add("<br>Alive Server Count        : "
							        + crt.getAliveServerCount());
							debugArrayList
							    .add("<br>Fragments Sent            : "
							        + crt.getFragmentsSentCount());
							debugArrayList
							    .add("<br>fragments Received        : "
							        + crt.getFragmentsReceivedCount());
							debugArrayList
							    .add("<br>Foreign Fragments Dropped : "
							        + crt.getForeignFragmentsDroppedCount());
							debugArrayList
							    .add("<br>Multicast Messages Lost   : "
							        + crt.getMulticastMessagesLostCount());
							debugArrayList
							    .add("<br>Resend Requests           : "
							        + crt.getResendRequestsCount());
							debugArrayList
							    .add("<br>Primary Count             : "
							        + crt.getPrimaryCount());
						}
						// Counter order is alive servers, fragments sent, fragments received,
						// foreign fragments dropped, multicast messages lost, resend requests,
						// primary count; for example 2,100,98,0,0,1,5 gives
						// "WLClusterTest:2,100,98,0,0,1,5".
						String output = "WLClusterTest:"
						    + crt.getAliveServerCount() + ","
						    + crt.getFragmentsSentCount() + ","
						    + crt.getFragmentsReceivedCount() + ","
						    + crt.getForeignFragmentsDroppedCount() + ","
						    + crt.getMulticastMessagesLostCount() + ","
						    + crt.getResendRequestsCount() + ","
						    + crt.getPrimaryCount();
						al_measures.add(output);
					}
				}
			}

			home = null;
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));

			}
		} catch (Exception e) {
			if (debug) {
				logMessage = entity
				    + ": Exception thrown while processing MBeans<br>";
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
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;

	}

	/**
	 * Polls done in 250 ms steps on the calling thread and returns [1.0, outputArrayList] once it
	 * is set, or [0.0, timeout messages] after interrupting and stopping ct when the summed step
	 * time reaches the timeout.
	 */
	private ArrayList checkForTimeout(final WLClusterTestJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250;

		// Converts seconds to milliseconds, e.g. 120 becomes 120000; the field itself is changed.
		timeout *= 1000;
		while (sleepTime > 0) {

			// Suspend the current thread for a short time (sleepTime).
			suspendForPeriod(sleepTime);

			// done is checked only after a sleep, so even a run that ends at once costs at least
			// one 250 ms step.
			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;

			} else {
				// The sum counts requested step lengths, not measured wall-clock time.
				totalSleepTime += sleepTime;
				if (totalSleepTime >= timeout) {

					logMessage = "Timed out and hence going to kill the thread :"
					    + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";

					/** Interrupt a thread that might be sleeping. **/
					ct.interrupt();
					// Yields so the interrupted thread gets a chance to run before it is stopped.
					Thread.yield();

					logMessage = " Timed out and killed the thread :"
					    + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";

					/** Try to kill the thread **/
					ct.stop();
					// Flag 0.0 tells getWLClusterTest the list holds timeout messages and the
					// worker's result may be partial.
					mainList.add(new Double(0));
					mainList.add(debugList);
					return mainList;
				}

				// Trims the next step so the summed sleep does not pass the deadline; with timeout
				// 0 the first 250 ms step already reaches it and the thread is stopped.
				long nextSleepTime = sleepTime;

				if ((timeout - totalSleepTime) < nextSleepTime) {
					nextSleepTime = timeout - totalSleepTime;
				}

				sleepTime = nextSleepTime;
			}
		}

		logMessage = " sleepTime less than zero in checkForTimeout :"
		    + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";

		/** Interrupt a thread that might be sleeping. **/
		ct.interrupt();
		Thread.yield();

		/** Try to kill the thread **/
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;

	}

	/**
	 * Sleeps until an absolute deadline: if Thread.sleep ends early, for instance through an
	 * interrupt whose exception is printed and ignored, it sleeps again for the rest; e.g. 250 ms
	 * asked and woken after 100 ms sleeps about 150 ms more.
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
		// The result reads "[StackTrace] :" plus the message plus " :" plus the full trace text.
		String message = "[StackTrace] :" + userMessage + " :";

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

		return message + execptionMessage;
	}

}
