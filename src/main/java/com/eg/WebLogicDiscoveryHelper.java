/*
 * Discovers the servers of a WebLogic domain over JMX on a worker thread while the calling thread
 * waits against a deadline. getDiscoveryData copies the connection settings into fields, starts
 * the thread and then polls through checkForTimeout. run connects to the domain runtime service to
 * pick a server name. It then reads that server's runtime MBean to decide whether the given host
 * is the admin server, and only then lists the configured servers. run finishes by storing [server
 * list string, debug messages] in outputArrayList and setting done, which the poller watches;
 * being a Thread started inside getDiscoveryData, each instance serves one call.
 */
package com.eg;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WebLogicDiscoveryHelper extends Thread
{
	/**
	 * Runtime class name, used as the prefix of debug and exception messages.
	 */
	private String entity = getClass().getName();
	protected static final String EG_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Shared by all instances; printOut uses it to stamp console messages.
	 */
	protected static final SimpleDateFormat EG_SDF = new SimpleDateFormat(
			EG_TIME_FORMAT);

	String methodName = "";
	String msgStrLine = "";
	/**
	 * Filled only by run's finally block, with two entries: the server list string (or null) and
	 * debugArrayList.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	String logMessage = null;
	/**
	 * Set last in run's finally block and read by checkForTimeout on the calling thread; volatile
	 * makes the write visible there.
	 */
	public volatile boolean done = false;

	MBeanServerConnection connection = null;
	JMXConnector connector = null;
	ObjectName service = null;
	String hostname;
	String portString;
	String serverName;
	String username;
	String password;
	String ssl;
	boolean isdebug;
	/**
	 * Given in seconds; checkForTimeout rescales the field to milliseconds in place.
	 */
	long timeout;

	public static void main(String args[])
	{
		WebLogicDiscoveryHelper wlDiscoveryHelper = new WebLogicDiscoveryHelper();
		System.out.println(wlDiscoveryHelper
				.getDiscoveryData("192.168.8.243", "7001", "weblogic",
						"<password>", "http", true, 45));
	}

	/**
	 * Blocks until run finishes or the timeout passes. On completion it returns outputArrayList
	 * itself. On timeout it returns a copy: if run had already filled it, the timeout messages are
	 * merged into its debug list, and if it was still empty the result is [empty list, timeout
	 * messages].
	 */
	public ArrayList getDiscoveryData(String host, String port, String s_user,
			String s_password, String s_protocol, boolean debug, long timeout)
	{
		hostname = host;
		portString = port;
		username = s_user;
		password = s_password;
		ssl = s_protocol;
		isdebug = debug;
		this.timeout = timeout;
		// Runs run on the new thread; a second call on the same instance makes Thread.start throw
		// IllegalThreadStateException.
		start();
		ArrayList outputList = new ArrayList();

		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0)
		{
			// checkForTimeout returns a flag, 1 for finished or 0 for timed out, followed by a
			// list.
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1)
				outputList = outputArrayList;
			else
			{
				ArrayList al = (ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if (outputList != null && !outputList.isEmpty()
						&& outputList.size() > 0)
				{
					// Merging happens only when run produced both entries and debug output is
					// wanted; otherwise the timeout messages are dropped.
					if (outputList.size() == 2 && debug)
					{
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
				else
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}

		}

		return outputList;
	}

	/**
	 * Polls done every 250 ms and returns [1, outputArrayList] as soon as it is set. Once the
	 * total time slept reaches the timeout, it interrupts and stops the worker and returns [0,
	 * timeout messages]. For a timeout of 45 s the deadline is 45000 ms, reached after 180 polls.
	 */
	private ArrayList checkForTimeout(WebLogicDiscoveryHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long newSleepPeriod;
		long totalSleepTime = 0;
		long sleepTime = 250;
		// Converts the field from seconds to milliseconds in place.
		timeout = timeout * 1000;
		do
		{
			suspendForPeriod(sleepTime);
			if (done)
			{
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// Checked only after a sleep, so even a zero timeout waits one 250 ms step before
			// stopping the worker.
			if (totalSleepTime >= timeout)
			{
				logMessage = "<BR>Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// interrupt wakes the worker if it is blocked in an interruptible wait; stop then
				// forces it to end, which still runs its finally blocks and may add entries to
				// outputArrayList.
				ct.interrupt();
				Thread.yield();
				logMessage = " <BR>Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			newSleepPeriod = sleepTime;
			// Shortens the last step so the total never passes the timeout; for example, 100 ms
			// left gives a final sleep of 100 ms.
			if (timeout - totalSleepTime < newSleepPeriod)
				newSleepPeriod = timeout - totalSleepTime;
			sleepTime = newSleepPeriod;
		} while (sleepTime > 0);
		// Reached only if the step shrinks to zero or below without the timeout check firing; the
		// worker is then stopped the same way.
		logMessage = "<BR> sleepTime less than zero in checkForTimeout :"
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
	 * Sleeps until an absolute deadline, recomputing the time left after each wake-up, so an
	 * interrupt or early wake-up does not cut the pause short.
	 */
	private void suspendForPeriod(long sleepPeriod)
	{
		long currentTime;
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0)
		{
			try
			{
				Thread.sleep(sleepPeriod);
			}
			catch (Exception e)
			{
				// Interruptions are printed, and the loop goes back to sleep for the remaining
				// time.
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}

	}

	/**
	 * Three phases share protocol, port and credentials. First it finds a server name through the
	 * domain runtime service. Next it reads that server's runtime MBean to see whether the given
	 * host is the admin server. Only if it is does it list every configured server as a
	 * ~*~-separated string. Any early return still runs the outer finally.
	 */
	public void run()
	{
		methodName = entity + " : [run] : ";

		boolean isAdminServer = false;
		String outPutStrData = null;

		try
		{
			debugArrayList.add(methodName +

			"Host " + hostname + ",port " + portString);

			// Switched to t3s below when the caller passed https, in any letter case.
			String protocol = "t3";

			// This local shadows the connection field, which therefore stays null.
			MBeanServerConnection connection = null;
			connector = null;
			JMXServiceURL serviceURL = null;
			String adminHost = null;
			int adminPort = 0;
			String name = null;
			if (ssl.equalsIgnoreCase("https"))
			{
				protocol = "t3s";
			}
			// A non-numeric port throws NumberFormatException, which the outer handler catches.
			Integer portInteger = Integer.valueOf(portString);
			int port = portInteger.intValue();

			// To get the given host is managedserver/admin
			try
			{

				service = new ObjectName(
						"com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
				String jndiroot = "/jndi/";
				String mserver = "weblogic.management.mbeanservers.domainruntime";
				serviceURL = null;
				serviceURL = new JMXServiceURL(protocol, hostname, port,
						jndiroot + mserver);
				Hashtable h = new Hashtable();
				h.put(Context.SECURITY_PRINCIPAL, username);
				h.put(Context.SECURITY_CREDENTIALS, password);
				h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
						"weblogic.management.remote");
				connector = JMXConnectorFactory.connect(serviceURL, h);
				connection = connector.getMBeanServerConnection();

				ObjectName domainconfig = null;
				ObjectName servers[] = null;
				int length = 0;
				domainconfig = (ObjectName) connection.getAttribute(service,
						"DomainConfiguration");
				servers = (ObjectName[]) connection.getAttribute(domainconfig,
						"Servers");
				if (servers != null)
				{
					length = servers.length;
				}
				// loop through all instances until the admin server is found
				for (int i = 0; i < length; i++)
				{
					String listenAddress = null;
					// serverName is overwritten on every pass, so if no server matches the admin
					// host and port it ends as the last server's name.
					this.serverName = (String) connection.getAttribute(
							servers[i], "Name");
					listenAddress = (String) connection.getAttribute(
							servers[i], "ListenAddress");
					int listenPort = ((Integer) connection.getAttribute(
							servers[i], "ListenPort")).intValue();
					// These two attributes come from the domain service, so the same values are
					// read on every pass.
					adminHost = (String) connection.getAttribute(service,
							"AdminServerHost");
					adminPort = ((Integer) connection.getAttribute(service,
							"AdminServerListenPort")).intValue();
					// A server with a null ListenAddress is not the admin server.
					if (null != adminHost && adminHost.trim().length() > 0
							&& adminPort > 0
							&& adminHost.equalsIgnoreCase(listenAddress)
							&& adminPort == listenPort)
					{
						break;
					}
				}
				// Returning here still runs the inner finally and the outer finally, so the output
				// is recorded.
				if (null == serverName || serverName.trim().length() == 0)
				{

					return;
				}
			}
			catch (Exception e)
			{
				// Unlike the other handlers, this one logs whether or not debug is on, and
				// execution continues into the next phase with whatever serverName was set.
				logMessage = "<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(methodName + ":" + logMessage,
						e);

				debugArrayList.add(logMessage);
				logMessage = null;
			}
			finally
			{
				// Closes the domain connection before the server runtime connection below reuses
				// the connector field.
				closeConnector(connector);
				service = null;
			}

			String jndiroot;
			String mserver;
			try
			{
				// Addresses the runtime MBean of the server picked above, on the per-server
				// runtime MBean server.
				service = new ObjectName("com.bea:Name=" + serverName
						+ ",Type=ServerRuntime");
				jndiroot = "/jndi/";
				mserver = "weblogic.management.mbeanservers.runtime";
				serviceURL = null;
				serviceURL = new JMXServiceURL(protocol, hostname, port,
						jndiroot + mserver);
			}
			catch (MalformedObjectNameException e)
			{
				if (isdebug)
				{
					logMessage = "<BR>eGurkha Exception: ";
					logMessage = printOutStackTrace(methodName + ":"
							+ logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				return;
			}
			catch (MalformedURLException e)
			{
				if (isdebug)
				{
					logMessage = "<BR>eGurkha Exception: ";
					logMessage = printOutStackTrace(methodName + ":"
							+ logMessage, e);

					debugArrayList.add(logMessage);
					logMessage = null;
				}
				return;
			}

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, username);
			h.put(Context.SECURITY_CREDENTIALS, password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			try
			{
				connector = JMXConnectorFactory.connect(serviceURL, h);

			}
			catch (IOException e)
			{
				if (isdebug)
				{
					logMessage = "<BR>eGurkha Exception: ";
					logMessage = printOutStackTrace(methodName + ":"
							+ logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				return;
			}

			String state;
			try
			{
				connection = connector.getMBeanServerConnection();

				name = null;
				state = null;
			}
			catch (IOException e)
			{
				if (isdebug)
				{
					logMessage = "<BR>eGurkha Exception: ";
					logMessage = printOutStackTrace(methodName + ":"
							+ logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				return;
			}

			boolean instanceAvaialable = false;
			try
			{
				// Only InstanceNotFoundException is handled here; other failures go to the outer
				// catch and end the run.
				name = (String) connection.getAttribute(service, "Name");
				instanceAvaialable = true;
			}
			catch (InstanceNotFoundException e)
			{
				instanceAvaialable = false;
			}

			if (isdebug)
			{
				logMessage = "<BR>" + methodName + "Instance found :"
						+ instanceAvaialable;
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			boolean stateFound = false;
			try
			{
				// Any failure while reading State counts as not found.
				state = (String) connection.getAttribute(service, "State");
				stateFound = true;
			}
			catch (Exception e)
			{
				stateFound = false;
			}
			if (isdebug)
			{
				logMessage = "<BR>" + methodName + "Stauts found :"
						+ stateFound;
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			String adminHostName = null;
			adminPort = 0;
			// The admin check needs both reads to succeed; otherwise isAdminServer stays false and
			// no servers are listed.
			if (instanceAvaialable && stateFound)
			{
				adminHostName = (String) connection.getAttribute(service,
						"AdminServerHost");
				adminPort = ((Integer) connection.getAttribute(service,
						"AdminServerListenPort")).intValue();
				if (isdebug)
				{
					logMessage = "<BR>" + methodName + "AdminServer Host :"
							+ adminHostName + "," + " AdminServer Listen Port  :"
							+ adminPort;
					debugArrayList.add(logMessage);
					logMessage = null;
				}

				if (null != adminHostName && adminHostName.trim().length() > 0
						&& adminPort > 0)
				{
					// Only the host is compared with the given hostname, case-insensitively; the
					// admin port is logged but not matched against the given port.
					if (adminHostName.equalsIgnoreCase(hostname))
					{
						if (isdebug)
						{
							logMessage = "<BR>" + methodName
									+ "Given server is Admin server";
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						isAdminServer = true;
					}
					else
					{
						if (isdebug)
						{
							logMessage = "<BR>" + methodName
									+ "Given server is NOT a Admin server";
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						isAdminServer = false;
					}

				}

			}
			else
			{
				if (isdebug)
				{
					logMessage = "<BR>"
							+ methodName
							+ "The given instance not running,So could not discover the other managed instance ";
					debugArrayList.add(logMessage);
					logMessage = null;
				}
			}
			if (isAdminServer)
			{
				try
				{
					serviceURL = null;
					mserver = "weblogic.management.mbeanservers.domainruntime";
					try
					{
						service = new ObjectName(
								"com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
						// jndiroot still holds the value set for the runtime URL.
						serviceURL = new JMXServiceURL(protocol, hostname, port,
								jndiroot + mserver);
						if (isdebug)
						{
							logMessage = "<BR>" + methodName + "ServiceURL :"
									+ serviceURL;
							debugArrayList.add(logMessage);
							logMessage = null;
						}
					}
					catch (Exception e)
					{
						if (isdebug)
						{
							logMessage = "<BR>eGurkha Exception: ";
							logMessage = printOutStackTrace(entity + ":"
									+ logMessage, e);
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						return;
					}

					try
					{
						// Closes the server runtime connector before connecting to the domain
						// runtime service.
						closeConnector(connector);
						connector = JMXConnectorFactory.connect(serviceURL, h);

					}
					catch (IOException e)
					{
						if (isdebug)
						{
							logMessage = "<BR>eGurkha Exception: ";
							logMessage = printOutStackTrace(entity + ":"
									+ logMessage, e);

							debugArrayList.add(logMessage);
							logMessage = null;
						}
						return;
					}

					try
					{
						connection = connector.getMBeanServerConnection();
					}
					catch (IOException e)
					{
						if (isdebug)
						{
							logMessage = "<BR>eGurkha Exception: ";
							logMessage = printOutStackTrace(entity + ":"
									+ logMessage, e);
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						return;
					}
					ObjectName domainconfig = null;
					try
					{
						domainconfig = (ObjectName) connection.getAttribute(
								service, "DomainConfiguration");
					}
					catch (Exception e)
					{
						if (isdebug)
						{
							logMessage = "<BR>eGurkha Exception: ";
							logMessage = printOutStackTrace(entity + ":"
									+ logMessage, e);
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						return;
					}
					ObjectName servers[] = null;
					try
					{
						servers = (ObjectName[]) connection.getAttribute(
								domainconfig, "Servers");
						// Set to empty here, so with zero servers the result is an empty string
						// rather than null.
						outPutStrData = "";
					}
					catch (Exception e)
					{
						if (isdebug)
						{
							logMessage = "<BR>eGurkha Exception: ";
							logMessage = printOutStackTrace(entity + ":"
									+ logMessage, e);
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						return;
					}

					for (int i = 0; i < servers.length; i++)
					{
						// The ssl field is reused as this server's flag and reset for each server.
						ssl = "false";
						String serverName = (String) connection
								.getAttribute(servers[i], "Name");
						String listenAddress = (String) connection
								.getAttribute(servers[i], "ListenAddress");
						Integer listenPort = (Integer) connection
								.getAttribute(servers[i], "ListenPort");
						try
						{
							// When SSLListenPort can be read, it replaces ListenPort in the output
							// and the flag becomes true.
							listenPort = (Integer) connection
									.getAttribute(servers[i],
											"SSLListenPort");
							ssl = "true";
						}
						catch (Exception e)
						{
							if (isdebug)
							{
								logMessage = "<BR>"
										+ methodName
										+ "Exception : Not listening in SSL Port :";
								logMessage = printOutStackTrace(entity
										+ ":" + logMessage, e);
								debugArrayList.add(logMessage);
								logMessage = null;
							}
						}
						if (listenAddress == null
								|| listenAddress.trim().length() == 0)
						{
							// A blank listen address falls back to the host the caller connected
							// to.
							listenAddress = hostname;
						}
						// Each entry reads name_address_port:address,port,name,ssl. For example,
						// ms1 on hostA port 7003 with no readable SSL port gives
						// ms1_hostA_7003:hostA,7003,ms1,false. Every entry but the last gets the
						// ~*~ separator.
						if (i == servers.length - 1)
						{
							outPutStrData += serverName + "_"
									+ listenAddress + "_" + listenPort
									+ ":" + listenAddress
									+ "," + listenPort + "," + serverName
									+ "," + ssl;
						}
						else
						{
							outPutStrData += serverName + "_"
									+ listenAddress + "_" + listenPort
									+ ":" + listenAddress + "," + listenPort
									+ "," + serverName + "," + ssl + "~*~";
						}
					}
				}
				catch (Exception e)
				{
					if (isdebug)
					{
						logMessage = methodName + "<BR>eGurkha Exception: ";
						logMessage = printOutStackTrace(entity + ":"
								+ logMessage, e);
						debugArrayList.add(logMessage);
						logMessage = null;
					}
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Catches failures that no inner block handles, such as an invalid port or a failed
			// Name read.
			if (isdebug)

			{
				logMessage = "<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(methodName + ":" + logMessage,
						e);

				debugArrayList.add(logMessage);
				logMessage = null;
			}
			return;
		}
		finally
		{
			// Always runs, even on early returns, so outputArrayList gets exactly [outPutStrData,
			// debugArrayList] and done is set. outPutStrData stays null unless the admin branch
			// reads the server list.
			outputArrayList.add(outPutStrData);
			outputArrayList.add(debugArrayList);
			// Closes whichever connector was opened last.
			closeConnector(connector);
			done = true;
		}
	}

	/**
	 * Closes the connector quietly, ignoring close errors. Setting ctx to null clears only the
	 * parameter, so the caller's connector field still refers to the closed connector.
	 */
	protected void closeConnector(JMXConnector ctx)
	{
		if (null != ctx)
		{
			try
			{
				ctx.close();
			}
			catch (Exception e)
			{
			}
			ctx = null;
		}
	}

	/**
	 * Printing stacktrace to String <br>
	 * 
	 * 
	 * @param userMessage
	 * @param ex
	 * @return - String
	 */
	public String printOutStackTrace(String userMessage, Exception ex)
	{
		// The result is the fixed prefix, the user message and the full printed stack trace; if
		// printing fails, the exception's toString is used instead.
		String stackTrac = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();

		}
		catch (Exception e2)
		{
			execptionMessage = ex.toString();
		}

		return stackTrac + execptionMessage;

	} // end of print error stacktrace

	/**
	 * Prints the message in the output console<br>
	 * <br>
	 * 
	 * @param msg
	 *            message to be printed in the output console<br>
	 */
	public void printOut(String msg)
	{
		// Always prints, because true is passed for isDebug.
		printOut(msg, true);
	}

	/**
	 * Prints the message in the output console<br>
	 * <br>
	 * 
	 * @param msg
	 *            message to be printed in the output console
	 * @param isDebug
	 *            <br>
	 */
	public void printOut(String msg, boolean isDebug)
	{
		// Prefixes the message with the class tag and the current time in the shared format;
		// nothing is printed when isDebug is false.
		msg = " >> [ WebLogicDiscoveryHelper  ] : [ "
				+ EG_SDF.format(new Date())
				+ " ] : >> "
				+ msg;
		if (isDebug)
		{
			System.out.println(msg);
		}
	}// end print out here

}
