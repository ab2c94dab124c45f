/*
 * Collects session counts for each web application runtime on one WebLogic server, using a worker
 * thread that the caller waits on with a deadline. getWLWebAppsTest7 stores the connection
 * settings in fields and starts this object as a thread. Its run method connects over JNDI and
 * fills outputArrayList, while the caller polls the volatile done flag through checkForTimeout.
 * The result's first element holds measure strings and its second holds debug text, and failures
 * leave the first element empty. If the deadline passes, the worker is interrupted and stopped,
 * and the timeout messages are merged into whatever it had stored.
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
 * Extends Thread, so an instance can be started only once; a second start throws
 * IllegalThreadStateException, so each query needs a fresh object.
 */
public class WLWebAppsTest7JSPHelper extends Thread {

	private String entity = this.getClass().getName();
	Set runtimes = null;
	/**
	 * Result read by the caller: element 0 is the measure list, element 1 is debugArrayList.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One comma-separated string per web application runtime, filled by run.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;

	/**
	 * Volatile, so once the polling thread reads true it also sees the lists the worker wrote
	 * before setting it.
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
	 * Passed in seconds; checkForTimeout rescales it in place to milliseconds.
	 */
	long timeout;

	/**
	 * Builds a WebLogic JNDI context from the provider URL and credentials; a NamingException goes
	 * back to run, which handles it by subtype.
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * Returns an empty string when ctx is null or closes cleanly, otherwise an error text; setting
	 * ctx to null changes only this local copy.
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
	 * Queries a fixed admin server with debug on and a 120-second timeout, and discards the
	 * result.
	 */
	public static void main(String args[]) {

		WLWebAppsTest7JSPHelper obj = new WLWebAppsTest7JSPHelper();
		obj.getWLWebAppsTest7("192.168.11.212", "7008", "weblogic", "<password>", "AdminServer", "t3", true, 120);

	}

	public ArrayList getWLWebAppsTest7(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol,
			boolean debug, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// run now executes on the new thread while this thread waits below.
		start();

		ArrayList outputList = new ArrayList();
		// Blocks for up to timeout seconds and returns [1.0, outputArrayList] if the worker
		// finished, or [0.0, timeout messages] if it was stopped.
		ArrayList outList =  checkForTimeout(this);
		
		if ((outList != null) && (!outList.isEmpty()) && (outList.size() > 0)) {
			double d = ((Double) outList.get(0)).doubleValue();
			// 1.0 means the worker set done, so its list is returned as is.
			if (d == 1.0)
				outputList = outputArrayList;
			else {
				ArrayList al =  (ArrayList) outList.get(1);
				// Shallow copy: element 1, when present, is the worker's own debugArrayList, so
				// the addAll below extends that same list.
				outputList = new ArrayList(outputArrayList);
				// The stopped worker stored nothing, so the two-element shape is built from an
				// empty measure list and the timeout messages.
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
	 * Runs on the worker thread; every path leaves its result in outputArrayList and then sets
	 * done as the last step.
	 */
	public void run() {

		MBeanHome home = null;
		Context ctx = null;
		Set webAppRuntimes = null;

		// A null or empty server name is replaced by "localhome" before the JNDI name is built.
		if ((this.s_server == null) || (this.s_server.equals("")))
			this.s_server = "localhome";

		try {
			ctx = getInitialContext(s_protocol + "://" + this.host + ":" + this.port, this.s_user, this.s_password);

			// The server name selects which MBeanHome is looked up, e.g. "AdminServer" gives
			// "weblogic.management.home.AdminServer".
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + this.s_server);
			webAppRuntimes = home.getMBeansByType("WebAppComponentRuntime");

			if ((webAppRuntimes == null) || (webAppRuntimes.size() == 0)) {
				if (this.debug) {
					debugArrayList.add(entity + ":getWLWebAppsTest7: <BR>" + " no EJBs deployed " + "<BR>");
				}
				// A non-blank return means closing failed, and only then is the error text kept.
				if (closeContext(ctx).trim().length() > 0) {
					debugArrayList.add(closeContext(ctx));
				}
				// Every early exit stores an empty measure list and the debug list, keeping the
				// two-element shape, and sets done.
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				this.done = true;
				return;
			}

			if (this.debug) {
				debugArrayList.add(entity + ":getWLWebAppsTest7: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (this.debug) {
				logMessage = (entity + ":getWLWebAppsTest7 Exception: User may not have sufficient permission ");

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
				logMessage = (entity + ":getWLWebAppsTest7: Please check the URL. Server name <b>" + this.s_server + "</b> is not found :");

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
				logMessage = (entity + ":getWLWebAppsTest7: There is no server running at :" + this.s_protocol + "//" + this.host + ":"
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
				logMessage = (entity + ":getWLWebAppsTest7: Exception thrown while creating the Weblogic Context ");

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
			// A failure on any MBean discards all measures gathered so far, because the catch
			// below stores an empty list instead.
			for (Iterator i = webAppRuntimes.iterator(); i.hasNext();) {
				WebAppComponentRuntimeMBean elr = (WebAppComponentRuntimeMBean) i.next();
				String str = elr.getName();
				// A leading underscore is stripped, so "_console" is reported as "console".
				if ((str != null) && (str.startsWith("_")))
					str = str.substring(1);

				// E.g. name "shop" with 3 open sessions, a peak of 10 and 42 opened in total gives
				// "WLWebAppsTest: shop,3,10,42,-5".
				al_measures.add("WLWebAppsTest: " + str + ","
						+ elr.getOpenSessionsCurrentCount() + "," + elr.getOpenSessionsHighCount() + ","
						+ elr.getSessionsOpenedTotalCount() + ","
						+ "-5");
			}

			home = null;
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
		} catch (Exception e) {
			if (this.debug) {
				logMessage = entity + ": Exception thrown while processing MBeans<br>";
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

		// A new list replaces outputArrayList so that it holds exactly the measures and the debug
		// list.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		// Written after the list, so this volatile write publishes the list to the polling thread.
		this.done = true;

	}
	
	// Polls until the worker reports done or the timeout (given in seconds) runs out.
	private ArrayList checkForTimeout(WLWebAppsTest7JSPHelper ct) {
		// debugList gathers timeout messages; mainList is the [status, payload] pair returned to
		// the caller.
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long sleepTime = 250L;
		// Converts seconds to milliseconds in the field, e.g. 120 becomes 120000.
		this.timeout *= 1000L;
		// Each pass sleeps at most 250 ms, so done is noticed within about a quarter second; with
		// a 1-second timeout, four passes run before the deadline branch fires.
		do {
			suspendForPeriod(sleepTime);

			if (done)

			{

				mainList.add(new Double(1.0));

				mainList.add(outputArrayList);

				return mainList;
			}

			totalSleepTime += sleepTime;

			// Deadline reached without done: the worker is interrupted, given a chance to run,
			// then stopped, and 0.0 is returned with two timestamped messages.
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

			// The next sleep is cut to whatever is left of the timeout, so the accumulated total
			// never overshoots it.
			long nextSleepTime = sleepTime;
			if (this.timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = this.timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;

		} while (sleepTime > 0L);

		// Reached if the loop ends with no sleep left; the worker is stopped the same way and 0.0
		// is reported.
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
	 * Thread.sleep is static, so this sleeps the calling thread, not the worker, until a fixed
	 * deadline.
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
			// The remainder is measured from the fixed deadline, so an early wake-up leaves a
			// positive value and the loop sleeps again.
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the stack trace of ex as text, or ex.toString() if writing it
	 * fails.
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
