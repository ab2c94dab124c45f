/*
 * Gathers the same per-pool JDBC statistics as WLJDBCTestJSPHelper through a remote JMX connection
 * to the domain runtime MBean server. getWLJDBCTestUsingJMX stores its settings in fields, starts
 * this object as a thread and waits in checkForTimeout, which polls the volatile done flag. run
 * connects with JMXConnectorFactory and reads the server's JDBCServiceRuntime to get one
 * ObjectName per data source. For each data source it reads runtime counters, then follows the
 * configuration beans to find MaxCapacity. The result has the same two-element form, [measures,
 * debug messages], and each instance serves a single call.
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

public class WLJDBCTestUsingJMXJSPHelper extends Thread {

	/**
	 * Prefix for debug messages, so each message names this class.
	 */
	private String entity = this.getClass().getName();

	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	ObjectName service;

	MBeanServerConnection connection;

	JMXConnector connector = null;
	
	/**
	 * Set by the worker as its last step and polled by the calling thread; volatile makes the
	 * write visible across threads.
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
	 * Seconds on entry; checkForTimeout turns it into milliseconds in place.
	 */
	long timeout;

	/**
	 * Close the JMX connector, ignoring any error
	 * 
	 * @param ctx
	 */
	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {

			}

			// Only the parameter is cleared; the connector field keeps its reference to the closed
			// connector.
			ctx = null;
		}
	}

	/**
	 * Test the run on the console
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		WLJDBCTestUsingJMXJSPHelper obj = new WLJDBCTestUsingJMXJSPHelper();
		String host = "192.168.8.243";
		String protocol = "t3";
		int port = 7001;
		String serverName = "AdminServer";
		String user = "weblogic";
		String password = "<password>";
		boolean debug = true;
		long timeout = 120;
		ArrayList output = obj.getWLJDBCTestUsingJMX(host, port, serverName,
				user, password, protocol, debug, timeout);
		System.out.println(output);
	}// End of main

	public ArrayList getWLJDBCTestUsingJMX(String host, int port,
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

		// The fields must be set before start; the thread can be started only once, so the
		// instance cannot be reused.
		this.start();
		ArrayList outputList = new ArrayList();
		ArrayList outList=checkForTimeout(this);
		if(outList!=null && !outList.isEmpty() && outList.size()>0){
			
			// A value of 1 means run finished and its own output list is returned unchanged.
			double d =((Double)outList.get(0)).doubleValue();
			if(d==1)
				outputList=outputArrayList;
			else{
				ArrayList al =(ArrayList)outList.get(1);
				
				// After a timeout the worker's partial output is copied; if it is empty, the
				// result is [empty measures, timeout messages].
				outputList=new ArrayList(outputArrayList);
				if(outputList==null || outputList.isEmpty() || outputList.size()<=0)
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}else{
					
					// Timeout messages are appended to the worker's debug list only in debug mode.
					if(outputList.size()==2 && debug){
						
						ArrayList alLst=(ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
			
		}
		return outputList;
	}

	public void run() {

		try {

			// If this fails, run sets done and returns early with [empty list, debug list].
			service = new ObjectName(
					"com.bea:Name=DomainRuntimeService,Type="
							+ "weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
			if (debug)
				debugArrayList.add("<BR> Connected after authentication");

		} catch (MalformedObjectNameException e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return;

		} catch (Exception e) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return;
		}

		try {
			// Closes any connector left from an earlier use; when the field is null this does
			// nothing.
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.domainruntime";
			JMXServiceURL serviceURL = new JMXServiceURL(
					s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package holds the client provider for the protocol;
			// without a provider, connect fails for a protocol it does not support by default.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");

			connector = JMXConnectorFactory.connect(
					serviceURL, h);
			connection = connector.getMBeanServerConnection();

			// serverName fills Name, ServerRuntime and Location, so for AdminServer the query
			// targets
			// com.bea:Name=AdminServer,ServerRuntime=AdminServer,Location=AdminServer,Type=JDBCServiceRuntime.
			ObjectName[] jdbcRT = (ObjectName[]) connection
					.getAttribute(new ObjectName(
							"com.bea:Name=" + serverName + ",ServerRuntime="
									+ serverName + ",Location=" + serverName
									+ ",Type=JDBCServiceRuntime"),

							"JDBCDataSourceRuntimeMBeans");

			if (jdbcRT != null) {
				if (debug) {
					if (jdbcRT.length == 0)
						debugArrayList.add("There is  no JDBC pools");

				}
				for (int x = 0; x < jdbcRT.length; x++) {

					// Each read is a separate remote call; a failed read or cast ends the loop in
					// the catch below, and lines already added for earlier pools are kept.
					Integer activeConnectionsCurrentCount = ((Integer) connection
							.getAttribute(jdbcRT[x],
									"ActiveConnectionsCurrentCount"));

					Integer connectionsTotalCount = ((Integer) connection
							.getAttribute(jdbcRT[x], "ConnectionsTotalCount"));

					String state = (String) connection.getAttribute(jdbcRT[x],
							"State");

					Integer failuresToReconnectCount = ((Integer) connection
							.getAttribute(jdbcRT[x], "FailuresToReconnectCount"));
					Integer connectionDelayTime = ((Integer) connection
							.getAttribute(jdbcRT[x], "ConnectionDelayTime"));
					Integer activeConnectionsHighCount = ((Integer) connection
							.getAttribute(jdbcRT[x], "ActiveConnectionsHighCount"));
					Integer leakedConnectionCount = ((Integer) connection
							.getAttribute(jdbcRT[x], "LeakedConnectionCount"));

					Integer WaitingForConnectionCurrentCount = ((Integer) connection
							.getAttribute(jdbcRT[x],
									"WaitingForConnectionCurrentCount"));

					Integer waitingForConnectionHighCount = ((Integer) connection
							.getAttribute(jdbcRT[x],
									"WaitingForConnectionHighCount"));
					Integer waitSecondsHighCount = ((Integer) connection
							.getAttribute(jdbcRT[x], "WaitSecondsHighCount"));

					// The runtime name doubles as the key for finding the pool's configuration.
					String poolName = ((String) connection.getAttribute(
							jdbcRT[x], "Name"));
					// MaxCapacity is not read from the runtime bean; it comes from the
					// JDBCSystemResource with the pool's name, through its JDBCResource, then
					// JDBCConnectionPoolParams.
					ObjectName jdbcSystemResource = new ObjectName(
							"com.bea:Name=" + poolName
									+ ",Type=JDBCSystemResource");

					ObjectName jdbcDataSourceBean = ((ObjectName) connection
							.getAttribute(jdbcSystemResource, "JDBCResource"));

					ObjectName jdbcConnectionPoolParams = ((ObjectName) connection
							.getAttribute(jdbcDataSourceBean,
									"JDBCConnectionPoolParams"));

					Integer MaxCapacity = ((Integer) connection.getAttribute(
							jdbcConnectionPoolParams, "MaxCapacity"));

					// Twelve fields after the prefix, in the same order as WLJDBCTestJSPHelper, so
					// consumers parse both outputs alike.
					al_measures.add("WLJDBCTest:" + poolName + ","
							+ WaitingForConnectionCurrentCount + "," + MaxCapacity
							+ "," + activeConnectionsCurrentCount + "," + state
							+ "," + failuresToReconnectCount + ","
							+ connectionsTotalCount + "," + connectionDelayTime
							+ "," + leakedConnectionCount + ","
							+ activeConnectionsHighCount + ","
							+ waitingForConnectionHighCount + ","
							+ waitSecondsHighCount);
				}
			} else {
				// A null array is reported as a single line in the measures list, not in the debug
				// list.
				al_measures
						.add("ERROR : WLJDBCTest.jsp JDBC DataSource Array jdbcRT[] is null");
			}
			closeConnector(connector);

		} catch (Exception e) {
			if (debug) {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.closeConnector(connector);
		}

		// Both lists are in place before done is set, because the caller reads outputArrayList as
		// soon as done is seen.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done=true;
	}

	private ArrayList checkForTimeout(WLJDBCTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0L;
		long sleepTime = 250L; // Check every 250ms
		// Converts seconds to milliseconds on the shared field; a second call would multiply
		// again.
		timeout *= 1000;
		do {
			suspendForPeriod(sleepTime);
			if (done) {

				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// Checked after each sleep, so the worker gets at least one 250 ms step even when the
			// timeout is 0.
			if (totalSleepTime >= timeout) {

				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The worker is interrupted first so blocking calls may end, then forcibly
				// stopped.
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
			long nextSleepTime = sleepTime;
			// Trims the final step to the time left; a 1100 ms timeout gives four 250 ms steps,
			// then one of 100.
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);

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

	}

	/**
	 * Sleeps until a fixed deadline, sleeping again for the time that remains if woken early, so a
	 * step is never shorter than requested.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long currentTime;
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

		while (sleepPeriod > 0) {
			try {
				java.lang.Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the stack trace text of ex, or ex.toString() if writing the trace
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// The output is "[StackTrace] :", then the message and " :", followed by the trace text.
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
