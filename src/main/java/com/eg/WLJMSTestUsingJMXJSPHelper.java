/*
 * Reads JMS server statistics from an application server over JMX and returns them as formatted
 * text lines plus optional HTML-tagged debug messages. getWLJMSTestUsingJMX copies its arguments
 * into fields, starts this object as a thread whose run method connects and collects the counters,
 * then polls through checkForTimeout until run sets done or the timeout elapses. Both threads
 * share outputArrayList, which run fills with two entries: the measure list first, then the debug
 * list. Because a thread starts only once, each check needs a fresh instance.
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
 * Each instance carries one check's parameters into run through its fields and carries the results
 * back out the same way.
 */
public class WLJMSTestUsingJMXJSPHelper extends Thread {

	/**
	 * Holds the fully qualified class name, which prefixes every stack trace written to the debug
	 * list.
	 */
	private String entity = getClass().getName();

	/**
	 * Stays empty until run finishes, then holds exactly two lists: measures, then debug messages.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Gets one comma-separated string per JMS server found.
	 */
	ArrayList al_measures = new ArrayList();
	
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector=null;
	/**
	 * Declared volatile so the polling thread sees run's final write without further
	 * synchronization.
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
	 * Given in seconds; checkForTimeout converts this field to milliseconds in place.
	 */
	long timeout;

	/**
	 * Closes the given connector and ignores any failure. Clearing ctx changes only the local
	 * parameter, so run may close the same connector again on later paths.
	 */
	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				// failures on close are ignored
			}

			ctx = null;
		}
	}

	/****  Standalone instantiation***/
  public static void main(String args[]){
	  WLJMSTestUsingJMXJSPHelper obj=new WLJMSTestUsingJMXJSPHelper();
	  // Runs two checks against fixed endpoints with a 120-second timeout and debug on, printing
	  // each returned list.
	  System.out.println(obj.getWLJMSTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120));
	  // a thread can only be started once, so each check needs its own instance
	  obj=new WLJMSTestUsingJMXJSPHelper();
	  System.out.println(obj.getWLJMSTestUsingJMX("192.168.8.243", 8001, "MServer1", "weblogic", "<password>", "t3", true, 120));
  }
	
	
	/**
	 * Returns the shared output list when run finishes in time. Otherwise it returns a shallow
	 * copy with the timeout messages merged in, so the result always has the measures-then-debug
	 * shape.
	 */
	public ArrayList getWLJMSTestUsingJMX(String host, int port,
			String s_server, String s_user, String s_password, String s_protocol,
			boolean debug, long timeout ) {
		this.host=host;
		this.port=port;
		this.s_server=s_server;
		this.s_user=s_user;
		this.s_password=s_password;
		this.s_protocol=s_protocol;
		this.debug=debug;
		this.timeout=timeout;
		// The fields must be assigned before start, because run reads them on the new thread.
		this.start();
		ArrayList outputList = new ArrayList();
		ArrayList outList = new ArrayList();
		// The running worker itself, so that checkForTimeout's interrupt and stop act on it.

		outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {

			// checkForTimeout always returns a two-element list whose first element is a Double
			// flag.
			double d = ((Double) outList.get(0)).doubleValue();

			// A flag of 1.0 means done was seen before the deadline.
			if (d == 1) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList) outList.get(1);
				// A shallow copy, so its inner lists are still the ones run created.
				outputList = new ArrayList(outputArrayList);
				// If run already filled outputArrayList before the timeout, the timeout messages
				// are appended to its debug list.
				if (outputList != null && !outputList.isEmpty()
						&& outputList.size() > 0) {

					// If run managed to add both entries, the timeout messages go into run's own
					// debug list, and only when debug is on.
					if (outputList.size() == 2) {
						if (debug) {
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);
						}
					}
				} else {
					// If run never finished, an empty measure list is paired with the timeout
					// messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;

	}

	@Override
	public void run() {

		try {
			// For example, s_server "AdminServer" yields
			// "com.bea:Name=AdminServer,Type=ServerRuntime".
			service = new ObjectName("com.bea:Name=" + s_server+ ",Type=ServerRuntime");
			if (debug) {
				debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException e) {
			// These early returns set done, so the caller returns at once.
			if (debug) {
				logMessage = "<BR>eGurkha Exception: ";

				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// No connector has been opened yet on this path, so the call has nothing to close.
			closeConnector(connector);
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
			// Tells JMXConnectorFactory which package holds the client provider for the server's
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList
						.add("<BR> This is after establishing the connection "
								+ connection);
			}
			try {
				// Navigation runs from ServerRuntime to its JMSRuntime MBean, then to that MBean's
				// array of JMSServers.
				ObjectName jmsRuntime = (ObjectName) connection.getAttribute(
						service, "JMSRuntime");
				ObjectName[] jmsServers = (ObjectName[]) connection
						.getAttribute(jmsRuntime, "JMSServers");
				if (debug) {
					debugArrayList
							.add("<BR> nt \u2014\u2014\u2013Total Targeted JmsServers = "
									+ jmsServers.length);
				}
				for (int y = 0; y < jmsServers.length; y++) {

					String name = (String) connection.getAttribute(
							jmsServers[y], "Name");
					// Appending "" turns each attribute value into text; a null attribute becomes
					// "null".
					String BytesReceivedCount = connection.getAttribute(
							jmsServers[y], "BytesReceivedCount") + "";
					String BytesCurrentCount = connection.getAttribute(
							jmsServers[y], "BytesCurrentCount") + "";
					String BytesPendingCount = connection.getAttribute(
							jmsServers[y], "BytesPendingCount") + "";
					String BytesHighCount = connection.getAttribute(
							jmsServers[y], "BytesHighCount") + "";
					String MessagesReceivedCount = connection.getAttribute(
							jmsServers[y], "MessagesReceivedCount") + "";
					String MessagesCurrentCount = connection.getAttribute(
							jmsServers[y], "MessagesCurrentCount") + "";
					String MessagesPendingCount = connection.getAttribute(
							jmsServers[y], "MessagesPendingCount") + "";
					String MessagesHighCount = connection.getAttribute(
							jmsServers[y], "MessagesHighCount") + "";
					String DestinationsCurrentCount = connection.getAttribute(
							jmsServers[y], "DestinationsCurrentCount") + "";
					String DestinationsHighCount = connection.getAttribute(
							jmsServers[y], "DestinationsHighCount") + "";
					String SessionPoolsCurrentCount = connection.getAttribute(
							jmsServers[y], "SessionPoolsCurrentCount") + "";
					String SessionPoolsHighCount = connection.getAttribute(
							jmsServers[y], "SessionPoolsHighCount") + "";
					if (debug) {
						debugArrayList.add("<BR> --> JMSServer Name: "	+ name);

						debugArrayList.add("<BR> --> BytesReceivedCount: "+ BytesReceivedCount);
						debugArrayList.add("<BR> --> BytesCurrentCount: "	+ BytesCurrentCount);
						debugArrayList.add("<BR> --> BytesPendingCount: "+ BytesPendingCount);
						debugArrayList.add("<BR> --> BytesHighCount: "+ BytesHighCount);

						debugArrayList.add("<BR> --> MessagesReceivedCount: "+ MessagesReceivedCount);
						debugArrayList.add("<BR> --> MessagesCurrentCount: "+ MessagesCurrentCount);
						debugArrayList.add("<BR> --> MessagesPendingCount: "+ MessagesPendingCount);
						debugArrayList.add("<BR> --> MessagesHighCount: "+ MessagesHighCount);

						debugArrayList.add("<BR> --> DestinationsCurrentCount: "+ DestinationsCurrentCount);
						debugArrayList.add("<BR> --> DestinationsHighCount: "+ DestinationsHighCount);

						debugArrayList.add("<BR> --> SessionPoolsCurrentCount Name: "+ SessionPoolsCurrentCount);
						debugArrayList.add("<BR> --> SessionPoolsHighCount: "+ SessionPoolsHighCount);
					}

					// The format is "WLJMSTest:" then the server name, then twelve counters in
					// fixed order: four byte counts, four message counts, two destination counts
					// and two session pool counts.
					String output = "WLJMSTest:" + name + "," + BytesReceivedCount
							+ ","+ BytesCurrentCount + "," + BytesPendingCount
							+ "," + BytesHighCount + ","+ MessagesReceivedCount + ","+ MessagesCurrentCount + ","+ MessagesPendingCount+ ","+ MessagesHighCount+ ","+ DestinationsCurrentCount+ ","+ DestinationsHighCount+ ","+ SessionPoolsCurrentCount+ ","+ SessionPoolsHighCount;
					al_measures.add(output);

				}
			} catch (Exception ex) {

				if (debug) {
					// Lines already added to al_measures for earlier servers stay in place after a
					// failure.
					logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
					logMessage = printOutStackTrace(entity + ":" + logMessage,ex);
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
		// Reached after success and after either caught failure, so both entries are always added
		// unless the thread is stopped first.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		done = true;
	}

	/**
	 * Waits for the run thread to finish within the timeout (in seconds).
	 * Returns a list whose first element is 1.0 with the output on success,
	 * or 0.0 with the timeout debug messages otherwise.
	 */
	private ArrayList checkForTimeout(WLJMSTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		// check in small steps, so that short timeouts can still complete normally

		long totalSleepTime = 0;
		long sleepTime = 250;

		// For example, 120 seconds becomes 120000 ms, which allows up to 480 polls of 250 ms.
		timeout = timeout * 1000;

		do {

			// Checking done only after each sleep means even a fast run waits at least one step.
			suspendForPeriod(sleepTime);

			if (done) {
				// Connected, closed, results set, or an error
				// occurred within the timeout
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}

			// adjust next sleep time so that we don't sleep past the timeout

			totalSleepTime += sleepTime;

			// The interrupt tries to break any blocking call in run; stop then forces the thread
			// to end if it is still running.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"+ System.currentTimeMillis();

				debugList.add(logMessage);
				logMessage = "";
				ct.interrupt();
				
				Thread.yield();
				
				logMessage = " Timed out and killed the thread :"+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;
			// This keeps the last sleep from passing the deadline. With a timeout of 600 ms, the
			// sleeps are 250, 250 and then 100, after which the total of 600 triggers the timeout
			// branch.
			if ((timeout - totalSleepTime) < nextSleepTime) {
				nextSleepTime = (timeout - totalSleepTime);
			}

			sleepTime = nextSleepTime;
		} while (sleepTime > 0);

		// Used only when the loop ends without taking either return. It applies the same
		// interrupt-then-stop sequence and reports a 0.0 flag.
		logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();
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
	 * Sleeps for the specified period, resuming the sleep if it ends early.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		// Works from a fixed deadline, so an early wake sleeps only for the time left. For
		// example, waking after 100 of 250 ms leads to a further sleep of about 150 ms.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				// An interrupt is printed and the sleep resumes, so this method does not return
				// before the deadline.
				System.out.println(e);
			}
			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	

	/**
	 * This method will return the complete stacktrace details from the provided
	 * exception object
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// Adds a "[StackTrace]" tag in front of the caller's message so these entries stand out in
		// the debug output.
		String header = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		// Returns the message, then the full stack trace text, or ex.toString() if printing it
		// fails.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Writes the trace into an in-memory buffer instead of standard error, so it can go
			// into the debug list as one string.
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage =ex.toString();
		}

		return header + execptionMessage;

	}
}
