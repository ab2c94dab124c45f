/*
 * Resets the statement profile of selected WebLogic JDBC connection pools, doing the work on a
 * separate thread that is bounded by a timeout. getDisableJDBCProfilingForDD copies its arguments
 * into fields, starts the thread and then polls. run() decodes the password, opens a JNDI context
 * and looks up the server's MBeanHome. It then calls resetStatementProfile on each pool runtime
 * whose name is in the comma-separated list. Each return path in run puts a measures list and a
 * debug list into outputArrayList before it sets the shared volatile done flag, and
 * checkForTimeout reads that flag every 250 ms.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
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
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

/*******************************************************************************
 * This is a helper class for DisableJDBCProfilingForDD.jsp. It resets the
 * statement profile of the selected Weblogic JDBC connection pools.
 *******************************************************************************/
public class DisableJDBCProfilingForDDJSPHelper extends Thread {

	// Data members
	private final static int OFFSET = 124;

	/**
	 * Runtime class name, used as the prefix of the debug and error messages.
	 */
	private String entity = this.getClass().getName();

	Set runtimes = null;

	/**
	 * Result read by the caller once done is true; run adds the measures list first and the
	 * debug-message list second.
	 */
	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList(); // temperary arraylist

	ArrayList al_measures = new ArrayList(); // measurement collection arraylist

	ObjectName service;

	MBeanServerConnection connection; // MBean server connection created by

	// JSR160 connector Factory

	JMXConnector connector = null; // JSR160 JMXConnector

	/**
	 * Volatile so that the polling thread sees the write made by the run thread; run sets it only
	 * after outputArrayList is filled.
	 */
	public volatile boolean done = false;

	String host = null;

	String port = "";

	String s_server = null;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	String poolNames = null;

	/**
	 * Given in seconds; checkForTimeout converts it to milliseconds in place.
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
	 * Strings shorter than two characters, or without a ':', come back unchanged. A null input
	 * gets past both checks, and myTokenizer then returns null, so the result is null.
	 */
	protected String decrypt(String str) {
		if (str != null && str.length() < 2)
			return str;
		if (str != null && str.indexOf(":") == (-1))
			return str;

		ArrayList tokens = myTokenizer(str, ":");
		if (tokens == null || tokens.size() == 0)
			return null;

		int count = tokens.size();
		int total = count;
		byte b[] = new byte[count];
		String s = null;
		int index = count - 1;
		String decStr = null;
		int x, k;
		for (int rr = 0; rr < total; rr++) {
			s = (String) tokens.get(rr);
			x = 0;
			try {
				x = Integer.parseInt(s);
			} catch (Exception nfe) {
				// A token that is not an integer abandons decoding and returns the input as it was
				// given.
				return str;
			}
			// For tokens "1:2": count 2 and index 1. Token 0 gives 124-1+3=126, stored in b[1];
			// token 1 gives 124-2+0=122, stored in b[0]. Bytes are filled from the end, so their
			// order is reversed.
			k = OFFSET - x + (index * 3);
			index--;
			count--;
			b[count] = (byte) k;
		}// end of for

		// The bytes are turned into characters with the platform default charset.
		decStr = new String(b);
		return decStr;
	}

	/**
	 * Keeps empty tokens, so "a::b" gives ["a","","b"] and a trailing delimiter gives a final
	 * empty token. A null or empty input returns null.
	 */
	protected ArrayList myTokenizer(String str, String delimiter) {
		if (str == null || str.length() == 0)
			return null;

		ArrayList a = new ArrayList();

		String sub = null;
		int i = 0;
		for (int idx = str.indexOf(delimiter); idx >= 0; idx = str.indexOf(
				delimiter, i)) {
			sub = str.substring(i, idx);
			a.add(sub);
			// Skips exactly one character, which matches the one-character ":" passed by decrypt.
			i = idx + 1;
		}// end of for
		sub = str.substring(i);
		a.add(sub);
		return a;
	}

	/**
	 * Returns "" when the close succeeds or ctx is null, and an error message otherwise; callers
	 * add only non-blank results to the debug list.
	 */
	protected String closeContext(Context ctx) {
		// Close the context
		if (ctx != null) {
			try {
				ctx.close();
				ctx = null;
			} catch (Exception ex) {
				return entity + ":closeContext: Error in Context close";
			}
		}
		return "";
	}

	public static void main(String args[]) {
		DisableJDBCProfilingForDDJSPHelper obj = new DisableJDBCProfilingForDDJSPHelper();
		for (int i = 0; i <= 1; i++) {
			obj.getDisableJDBCProfilingForDD(
					"192.168.9.165", "7001",
					"weblogic", "<password>",
					"AdminServer", "t3", true,
					"", 120);
		}
	}

	/**
	 * Blocks until run finishes or the timeout expires and returns a two-element list: measures,
	 * then debug messages.
	 */
	public ArrayList getDisableJDBCProfilingForDD(String host, String s_port,
			String s_user, String s_password, String s_server,
			String s_protocol, boolean debug, String poolNames, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.poolNames = poolNames;
		this.timeout = timeout;
		// Thread.start may be called only once per instance, so one helper object serves one call.
		start();

		// Code for checking the timeout

		ArrayList outList = new ArrayList();
		ArrayList al = new ArrayList();
		ArrayList outputList = new ArrayList();
		double d = 0;

		outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			d = ((Double) outList.get(0)).doubleValue();
			// On success the live outputArrayList filled by run is returned.
			if (d == 1) { // Success
				outputList = outputArrayList;
			} else { // On timeout, return the debug messages with an empty measures list

				al = (ArrayList) outList.get(1);

				// This is a shallow copy, so adding to its second element also changes the debug
				// list that run holds. If run added nothing yet, a fresh pair of an empty list and
				// the timeout messages is built instead.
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

		MBeanHome home = null;
		Context ctx = null;

		// An empty server name falls back to "localhome" in the JNDI lookup name below.
		if (s_server == null || s_server.equals(""))
			s_server = "localhome";

		try {
			// From here on the field holds the decoded password.
			s_password = decrypt(s_password);

			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);

			if (debug) {
				debugArrayList.add(entity
						+ ":getDisableJDBCProfilingForDD: context lookup created");
			}

			// An unknown server name makes the lookup throw NameNotFoundException, which the
			// second handler below catches.
			home = (MBeanHome) ctx.lookup("weblogic.management.home."
					+ s_server);
			// A server with no JTARuntime MBean ends run with an empty measures list.
			runtimes = home.getMBeansByType("JTARuntime");

			if (runtimes == null || runtimes.size() == 0) {
				if (debug) {
					debugArrayList
							.add(entity
									+ ":getDisableJDBCProfilingForDD: <BR>"
									+ " no JTARuntime configured "
									+ "<BR>");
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
				debugArrayList.add(entity
						+ ":getDisableJDBCProfilingForDD: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity
						+ ":getDisableJDBCProfilingForDD  Exception: User may not have sufficient permission ";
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
						+ ":getDisableJDBCProfilingForDD: Please check the URL. Server name <b>"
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
						+ ":getDisableJDBCProfilingForDD: There is no server running at :"
						+ s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Prints to standard error whether or not debug is set.
			ce.printStackTrace();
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
						+ ":getDisableJDBCProfilingForDD: Exception thrown while creating the Weblogic Context ";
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

		try {

			Set j_runtimes = home
					.getMBeansByType("JDBCConnectionPoolRuntime");
			if (j_runtimes.size() == 0 || j_runtimes == null) {
				if (debug) {
					debugArrayList.add("<br>WLJDBCTest.jsp : " + s_server
							+ " has no JDBC pools");

				}
				if (closeContext(ctx).trim().length() > 0) {
					debugArrayList.add(closeContext(ctx));
				}

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;
			}

			// Used as a set of pool names; the stored value is never read.
			Hashtable connectionPoolsList = new Hashtable();

			// Only names followed by a comma are taken
			for (int tmp = poolNames.indexOf(","); tmp > -1; tmp = poolNames
					.indexOf(",")) {
				// For "p1,p2,p3" this stores p1 and p2 and leaves "p3" in poolNames. A null
				// poolNames throws here, and the outer catch handles it.
				connectionPoolsList.put(poolNames.substring(0, tmp), "dummy");
				poolNames = poolNames.substring(tmp + 1);
			}

			JDBCConnectionPoolRuntimeMBean cjcp;
			for (Iterator itt = j_runtimes.iterator(); itt.hasNext();) {
				cjcp = (JDBCConnectionPoolRuntimeMBean) itt.next();
				// Names must match exactly, case included.
				if (connectionPoolsList.containsKey(cjcp.getName()))
					cjcp.resetStatementProfile();
			}
			home = null;
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}

		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getDisableJDBCProfilingForDD: Exception thrown while processing MBeans<br>";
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
	} // end of run method


	/**
	 * It checks for the timeout for this class to run
	 *
	 * @param helper the thread to interrupt and stop on timeout
	 * @return a list holding a success flag (1 or 0) and the output or debug list
	 */
	private ArrayList checkForTimeout(DisableJDBCProfilingForDDJSPHelper helper) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250; // Keep sleeptime to be 250 ms

		// convert timeout to ms
		timeout = timeout * 1000;

		do {
			// Sleeps first, so even a finished run is reported only after the first 250 ms.
			suspendForPeriod(sleepTime);

			if (done == true) {
				//Success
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
				// The thread is first interrupted and given a chance to run, then stopped
				// outright.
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

			// With timeout 600 ms the sleeps are 250, 250 and then 100 (600-500), after which the
			// total reaches 600 and the timeout branch returns.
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
	 *  This method suspends execution for the given sleepPeriod .If
	 *  the thread was interrupted while sleeping it continues
	 *  sleeping for the remainder of the period rather than
	 *  returning immediately.
	 *  It returns even if no thread interrupted this thread
	 *
	 *  @param sleepPeriod the time to sleep in ms
	 */

	private void suspendForPeriod(long sleepPeriod) {

		// The end time is fixed before sleeping, so an early wake-up sleeps only for what is left
		// of the period.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;

		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				// Catching InterruptedException clears the thread's interrupt status, and it is
				// not set again.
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
		// The result looks like "[StackTrace] :message :" followed by the full printed stack
		// trace.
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
			// Falls back to the exception's toString when the trace cannot be printed.
			execptionMessage = ex.toString();
		}

		return logMessage + execptionMessage;
	}
} // end of class
