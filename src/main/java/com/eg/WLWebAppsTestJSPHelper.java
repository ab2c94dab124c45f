/*
 * Gathers session figures for each web application runtime on one WebLogic server, running the
 * JNDI work on a separate thread under a deadline. getWLWebAppsTest copies its arguments into
 * fields, starts this object as a thread and then waits in checkForTimeout, polling the volatile
 * done flag. The worker's run method looks up the server's MBeanHome, formats one string per
 * WebAppComponentRuntime and stores them with a debug list in outputArrayList. The caller gets
 * that pair if the worker finished in time; otherwise the worker is stopped and timeout notes are
 * added.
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
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

/**
 * As a Thread subclass an instance can be started only once; start a new object for each query.
 */
public class WLWebAppsTestJSPHelper extends Thread {

	private String entity = this.getClass().getName();
	/**
	 * Two-element result: index 0 holds the measure strings and index 1 holds debugArrayList.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Receives one formatted line per runtime MBean inside run.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;

	/**
	 * Volatile, so the caller that sees true also sees everything the worker stored before setting
	 * it.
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
	 * In seconds on entry; checkForTimeout turns it into milliseconds in place.
	 */
	long timeout;

	/**
	 * Creates a WebLogic JNDI context for the URL and credentials; a NamingException propagates to
	 * run.
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * An empty string signals a clean close or no context; any exception from close becomes an
	 * error text.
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
	 * Runs a query against a fixed admin server with debug on and a 120-second timeout, and prints
	 * the list returned.
	 */
	public static void main(String args[]) {

		WLWebAppsTestJSPHelper obj = new WLWebAppsTestJSPHelper();
		System.out.println(obj.getWLWebAppsTest("192.168.8.243", "7001", "weblogic", "<password>", "AdminServer", "t3", true, 120));
	}

	public ArrayList getWLWebAppsTest(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol,
			boolean debug, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// From here run executes on the new thread while this thread waits below.
		start();

		ArrayList outputList = new ArrayList();
		// Returns [1.0, worker result] on completion, or [0.0, timeout messages] after stopping
		// the worker.
		ArrayList outList = checkForTimeout(this);

		if ((outList != null) && (!outList.isEmpty()) && (outList.size() > 0)) {
			double d = ((Double) outList.get(0)).doubleValue();
			// Status 1.0 means the worker completed, so its own list is handed back.
			if (d == 1.0)
				outputList = outputArrayList;
			else {
				ArrayList al = (ArrayList) outList.get(1);
				// Copies only references, so index 1, if present, is the worker's debugArrayList
				// and addAll below changes it directly.
				outputList = new ArrayList(outputArrayList);
				// The stopped worker left no result, so an empty measure list is paired with the
				// timeout messages.
				if ((outputList == null) || (outputList.isEmpty()) || (outputList.size() <= 0)) {
					outputList.add(new ArrayList());
					outputList.add(al);
				} else if ((outputList.size() == 2) && (debug)) {
					ArrayList alLst = (ArrayList) outputList.get(1);
					alLst.addAll(al);
				}
			}
		}

		return outputList;

	}

	/**
	 * Executes on the worker thread; each path fills outputArrayList before setting done last.
	 */
	public void run() {

		MBeanHome home = null;
		Context ctx = null;
		Set webAppRuntimes = null;

		// A null or empty server name becomes "localhome" before the lookup name is formed.
		if ((this.s_server == null) || (this.s_server.equals("")))
			this.s_server = "localhome";

		try {
			ctx = getInitialContext(s_protocol + "://" + this.host + ":" + this.port, this.s_user, this.s_password);

			// The MBeanHome is bound under the server name, e.g.
			// "weblogic.management.home.AdminServer".
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + this.s_server);
			webAppRuntimes = home.getMBeansByType("WebAppComponentRuntime");

			// No runtimes is treated as a failure: an empty measure list is stored and the worker
			// ends.
			if ((webAppRuntimes == null) || (webAppRuntimes.size() == 0)) {
				if (this.debug) {
					debugArrayList.add(entity + ":getWLWebAppsTest: <BR>" + " no WebAppComponentRuntime " + "<BR>");
				}
				if (closeContext(ctx).trim().length() > 0) {
					debugArrayList.add(closeContext(ctx));
				}
				// Each failure path leaves an empty measure list plus the debug list, sets done
				// and returns.
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				this.done = true;
				return;
			}

			if (this.debug) {
				debugArrayList.add(entity + ":getWLWebAppsTest: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (this.debug) {
				logMessage = (entity + ":getWLWebAppsTest Exception: User may not have sufficient permission ");

				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(this.logMessage);

				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done = true;
			return;
		} catch (NameNotFoundException nnf) {
			if (this.debug) {
				logMessage = (entity + ":getWLWebAppsTest: Please check the URL. Server name <b>" + this.s_server + "</b> is not found :");

				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(this.logMessage);

				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done = true;
			return;
		} catch (CommunicationException ce) {
			if (this.debug) {
				logMessage = (entity + ":getWLServerTest: There is no server running at :" + this.s_protocol + "//" + this.host + ":"
						+ this.port + " : ");

				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(this.logMessage);

				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done = true;
			return;
		} catch (Exception e) {
			if (this.debug) {
				logMessage = (entity + ":getWLWebAppsTest: Exception thrown while creating the Weblogic Context ");

				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(this.logMessage);

				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done = true;
			return;
		}

		try {
			// An exception on any runtime drops every measure gathered, because the catch stores
			// an empty list.
			for (Iterator i = webAppRuntimes.iterator(); i.hasNext();) {
				WebAppComponentRuntimeMBean elr = (WebAppComponentRuntimeMBean) i.next();
				String str = elr.getName();
				// A name such as "_console" is shortened to "console".
				if ((str != null) && (str.startsWith("_")))
					str = str.substring(1);

				// E.g. "shop" with 3 open, peak 10, 42 total and a 3600-second invalidation
				// interval yields "WLWebAppsTest: shop,3,10,42,3600".
				al_measures.add("WLWebAppsTest: " + str + ","
						+ elr.getOpenSessionsCurrentCount() + "," + elr.getOpenSessionsHighCount() + ","
						+ elr.getSessionsOpenedTotalCount() + "," + elr.getSessionInvalidationIntervalSecs());
			}

			home = null;
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
		} catch (Exception e) {
			if (this.debug) {
				logMessage = (entity + ":getWLWebAppsTest Exception thrown while processing MBeans<br>");
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(this.logMessage);

				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done = true;
			return;
		}

		// outputArrayList is replaced, so it contains exactly the measures and the debug list.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		// Set after the list is built, so the volatile write makes the list visible to the waiting
		// caller.
		this.done = true;

	}

	// Polls until the worker reports done or the timeout (given in seconds) runs out.
	private ArrayList checkForTimeout(WLWebAppsTestJSPHelper ct) {
		// debugList holds timeout notes, and mainList is the [status, payload] pair.
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long sleepTime = 250L;
		// Rescales seconds to milliseconds, e.g. 120 becomes 120000.
		this.timeout *= 1000L;
		do {
			suspendForPeriod(sleepTime);

			// Checked after every sleep of up to 250 ms, so completion is detected within about a
			// quarter second.
			if (done)

			{

				mainList.add(new Double(1.0));

				mainList.add(outputArrayList);

				return mainList;
			}

			totalSleepTime += sleepTime;

			// Once the slept total reaches the timeout, the worker is interrupted, given a chance
			// to run and stopped, and 0.0 is returned with two timestamped notes.
			if (totalSleepTime >= this.timeout) {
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

				ct.stop();

				mainList.add(new Double(0.0));

				mainList.add(debugList);

				return mainList;
			}

			// The next sleep is trimmed to the time left, so the total never exceeds the timeout.
			long nextSleepTime = sleepTime;
			if (this.timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = this.timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;

		} while (sleepTime > 0L);

		// Reached only if the loop ends with no sleep left; the worker is stopped and 0.0 is
		// returned.
		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ System.currentTimeMillis();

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
	 * Sleeps the calling thread until a fixed end time; an early wake-up, including an interrupt
	 * that is printed, is followed by sleeping the remainder.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0L) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			long currentTime = System.currentTimeMillis();
			// Recomputed from the fixed end time, so the loop ends only once that time has passed.
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the exception's stack trace as a string, or ex.toString() if
	 * printing it throws.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String header = "[StackTrace] :" + userMessage + " :";

		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e) {
			execptionMessage = ex.toString();
		}

		return header + execptionMessage;
	}

}
