/*
 * Reads the same WebLogic cluster counters as the JNDI-based helper, but through a JMX remote
 * connector to the runtime MBean server, with the work done on this thread while the caller polls.
 * getWLClusterTestUsingJMX stores the settings, starts run and blocks in checkForTimeout until the
 * volatile done flag is set or the timeout in seconds passes. run first builds the ServerRuntime
 * ObjectName for s_server, then connects with the given protocol, host, port and credentials,
 * follows the server's ClusterRuntime attribute and reads seven counters as strings. The caller
 * receives a measures list and a debug list of HTML-marked lines.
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

/**
 * Fields set before start are read by run, and done signals completion to the polling caller.
 */
public class WLClusterTestUsingJMXJSPHelper extends Thread {
	private String entity = this.getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * ServerRuntime MBean name built in run's first phase and read in its second.
	 */
	ObjectName service;
	MBeanServerConnection connection;
	/**
	 * Null until JMXConnectorFactory.connect succeeds; closed at the end of run's second phase.
	 */
	JMXConnector connector = null;

	/**
	 * Volatile, and set only after both result entries are added, so the poller sees a complete
	 * outputArrayList.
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
	 * Seconds on entry; checkForTimeout converts it to milliseconds in place.
	 */
	long timeout;

	/**
	 * Accepts null and ignores errors from close, so it can be called repeatedly on the same
	 * connector.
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

	/**
	 * Two sample runs, each with a 120-second timeout.
	 */
	public static void main(String[] args) {
		WLClusterTestUsingJMXJSPHelper obj = new WLClusterTestUsingJMXJSPHelper();
		ArrayList list = obj.getWLClusterTestUsingJMX("192.168.8.243", 8001,
		    "MServer1", "weblogic", "<password>", "t3", true, 120);
		System.out.println(list);

		// a thread can only be started once, so the second test needs its own instance
		WLClusterTestUsingJMXJSPHelper obj1 = new WLClusterTestUsingJMXJSPHelper();
		ArrayList list1 = obj1.getWLClusterTestUsingJMX("192.168.8.243", 7001,
		    "AdminServer", "weblogic", "<password>", "t3", true, 120);
		System.out.println(list1);

	}

	/**
	 * Port is an int and the server name comes before the user; returns [measures, debug], and an
	 * instance serves one call since it starts itself.
	 */
	public ArrayList getWLClusterTestUsingJMX(String host, int port,
	    String s_server, String s_user, String s_password, String s_protocol,
	    boolean debug, long timeout) {
		this.host = host;
		this.port = port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		this.start();
		ArrayList outputList = new ArrayList();

		// Element 0 is 1.0 when run finished or 0.0 on timeout; element 1 is the worker's list or
		// the timeout messages.
		ArrayList outList = checkForTimeout(this);
		if (null != outList && (!outList.isEmpty()) && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList) outList.get(1);
				// Shallow copy of a possibly partial list: empty becomes [empty measures, timeout
				// messages], and a full pair with debug on gets the messages appended to its debug
				// list, which is the worker's own list.
				outputList = new ArrayList(outputArrayList);
				if (null == outputList || outputList.isEmpty()
				    || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);
				} else if (outputList.size() == 2 && debug) {
					ArrayList alLst = (ArrayList) outputList.get(1);
					alLst.addAll(al);
				}
			}
		}
		return outputList;
	}

	/**
	 * Runs in two phases: build the MBean name, then connect and read. A failure in the first
	 * phase sets done and returns. The second phase always ends by setting done.
	 */
	public void run() {
		try {
			// For server MServer1 the name is "com.bea:Name=MServer1,Type=ServerRuntime"; a server
			// name containing a comma or equals sign makes it malformed and takes the branch
			// below.
			service = new ObjectName("com.bea:Name=" + s_server
			    + ",Type=ServerRuntime");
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
			// Every phase-one failure yields [empty measures, debug].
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
			// Closes any earlier connector; on the first pass it is null and this does nothing.
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,
			    port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// The factory looks up a client provider for the URL's protocol under this package,
			// which is what lets a protocol such as t3 be used.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
			    "weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);

			connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList
				    .add("<BR> This is after establishing the connection "
				        + connection);
			}
			// Attribute read failures are caught here so the result still carries the debug text
			// and whatever was measured.
			try {

				// get ClusterRuntime object
				ObjectName clusterRuntime = (ObjectName) connection.getAttribute(
				    service, "ClusterRuntime");

				// A null ClusterRuntime attribute means the server is not in a cluster, so no
				// measure line is added.
				if (clusterRuntime == null) {
					if (debug) {
						debugArrayList
						    .add("WLClusterTestUsingJMX.jsp : Server not part of any clusters");
					}
				} else {
					String name = (String) connection.getAttribute(clusterRuntime,
					    "Name");
					// Concatenating with "" turns each attribute object into text, so a null
					// attribute shows as "null".
					String AliveServerCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "AliveServerCount");
					String FragmentsSentCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "FragmentsSentCount");
					String FragmentsReceivedCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "FragmentsReceivedCount");
					String ForeignFragmentsDroppedCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "ForeignFragmentsDroppedCount");
					String MulticastMessagesLostCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "MulticastMessagesLostCount");
					String ResendRequestsCount = ""
					    + connection.getAttribute(clusterRuntime,
					        "ResendRequestsCount");
					String PrimaryCount = ""
					    + connection.getAttribute(clusterRuntime, "PrimaryCount");
					if (debug) {
						debugArrayList.add("<br>Cluster Name is           : "
						    + name);
						debugArrayList.add("<br>Server Name is            : "
						    + s_server);
						debugArrayList
						    .add("<br>Alive Server Count        : "
						        + AliveServerCount);
						debugArrayList.add("<br>Fragments Sent            : "
						    + FragmentsSentCount);
						debugArrayList.add("<br>fragments Received        : "
						    + FragmentsReceivedCount);
						debugArrayList.add("<br>Foreign Fragments Dropped : "
						    + ForeignFragmentsDroppedCount);
						debugArrayList.add("<br>Multicast Messages Lost   : "
						    + MulticastMessagesLostCount);
						debugArrayList.add("<br>Resend Requests           : "
						    + ResendRequestsCount);
						debugArrayList.add("<br>Primary Count             : "
						    + PrimaryCount);
					}
					// Same seven-value format as the JNDI helper: e.g. 2,100,98,0,0,1,5 gives
					// "WLClusterTest:2,100,98,0,0,1,5".
					String output = "WLClusterTest:" + AliveServerCount + ","
					    + FragmentsSentCount + "," + FragmentsReceivedCount + ","
					    + ForeignFragmentsDroppedCount + ","
					    + MulticastMessagesLostCount + "," + ResendRequestsCount
					    + "," + PrimaryCount;
					al_measures.add(output);
				}
			} catch (Exception ex) {
				if (debug) {
					logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
					logMessage = printOutStackTrace(entity + ":" + logMessage, ex);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				closeConnector(connector);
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
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;

	}

	/**
	 * Polls done every 250 ms; returns [1.0, outputArrayList] when set, or interrupts and stops ct
	 * and returns [0.0, messages] once the summed steps reach timeout.
	 */
	private ArrayList checkForTimeout(final WLClusterTestUsingJMXJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250;

		// Seconds to milliseconds, e.g. 120 becomes 120000.
		timeout *= 1000;
		while (sleepTime > 0) {

			// Suspend the current thread for a short time (sleepTime).
			suspendForPeriod(sleepTime);

			// Checked after each sleep, so a finished run is seen up to 250 ms late.
			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;

			} else {
				totalSleepTime += sleepTime;
				if (totalSleepTime >= timeout) {

					logMessage = "Timed out and hence going to kill the thread :"
					    + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";

					/** Interrupt a thread that might be sleeping. **/
					ct.interrupt();
					Thread.yield();

					logMessage = " Timed out and killed the thread :"
					    + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";

					/** Try to kill the thread **/
					ct.stop();
					mainList.add(new Double(0));
					mainList.add(debugList);
					return mainList;
				}

				// Shortens the final step so the summed sleep stops at the deadline.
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
	 * Sleeps until the absolute deadline, sleeping again for the remainder after an early wake
	 * such as an interrupt.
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
		// Format is "[StackTrace] :" plus message plus " :" plus the trace text.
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
