/*
 * Collects user-lockout security figures from one named server over a remote JMX connection,
 * running the collection on a worker thread that the caller waits on for a bounded time.
 * getWLSecurityTestUsingJMX stores the connection settings in fields, starts the thread, and then
 * checkForTimeout polls the volatile done flag. run connects to the runtime MBean server and walks
 * from the server runtime to the lockout manager to read six counters. It then lists users from
 * every authentication provider that offers listUsers and reads each user's lockout state. The
 * result is always a two-element list of measures and debug lines, or a timeout notice that
 * replaces the measures.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLSecurityTestUsingJMXJSPHelper extends Thread {
	/**
	 * Class name used as a prefix on every stack-trace message written to the debug list.
	 */
	private String entity = this.getClass().getName();

	/**
	 * Written by run and read by the calling thread only after done is true: element 0 is the
	 * measures list and element 1 is the debug list.
	 */
	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	ObjectName service;
	javax.management.MBeanServerConnection connection;

	JMXConnector connector = null;

	/**
	 * Volatile, so that once the polling thread sees true it also sees the outputArrayList
	 * assignment that run made before setting it.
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

	ObjectName myRealm = null;
	ObjectName myDefaultAuthenticator = null;

	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
			}
			ctx = null;
		}
	}

	public static void main(String[] args) {

		WLSecurityTestUsingJMXJSPHelper obj = new WLSecurityTestUsingJMXJSPHelper();

		System.out.println(obj.getWLSecurityTestUsingJMX("192.168.8.243", 7001, "AdminServer",
				"weblogic", "<password>", "t3", false, 120));
	}

	/**
	 * The timeout is in seconds. The method must run before anything else reads the fields,
	 * because run reads them as soon as start is called.
	 */
	public ArrayList getWLSecurityTestUsingJMX(String host, int port, String serverName,
			String s_user, String s_password, String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		this.start();
		ArrayList outputList = new ArrayList();

		// The first element is 1.0 when run finished in time, and 0.0 when the thread was stopped;
		// in that case the second element holds the timeout messages.
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList) outList.get(1);
				// A copy of the field, so the stopped worker's list is not changed in place.
				outputList = new ArrayList(outputArrayList);
				if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
					// The timeout messages are appended to the debug list only when debug is on
					// and run had already filled in its two-element result. When the result is
					// still empty, an empty measures list and the timeout messages are returned
					// instead.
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
	}

	public void run() {
		try {
			myRealm = new ObjectName("Security:Name=myrealm");
			myDefaultAuthenticator = new ObjectName("Security:Name=myrealmDefaultAuthenticator");
		} catch (MalformedObjectNameException m) {

		}

		try {

			// Builds the ServerRuntime name from serverName. An exception here leaves an empty
			// measures list, which the caller returns straight away.
			service = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");

			if (debug) {
				debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException ex) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: while creating the service ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, ex);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			// These early returns set done, so the caller takes this output at once.
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception ex) {
			if (debug) {
				logMessage = "<BR>eGurkha Exception: . User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, ex);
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

			if (debug) {
				debugArrayList.add("Using DefaultRealmRuntime and UserLockoutManagerRuntime ");
			}

			// Closes any connector left from an earlier run before a new one is opened; on the
			// first run the connector is null and nothing happens.
			closeConnector(connector);

			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			final JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);

			connection = connector.getMBeanServerConnection();

			//1. Get the DefaultRealmRuntime for the server
			//2. Get the UserLockoutManagerRuntime for the server

			ObjectName sSecurityRT = (ObjectName) connection.getAttribute(service,
					"ServerSecurityRuntime");

			// Walks from ServerSecurityRuntime to DefaultRealmRuntime to
			// UserLockoutManagerRuntime, with each attribute read returning the ObjectName of the
			// next MBean.
			ObjectName rrm = (ObjectName) connection.getAttribute(sSecurityRT,
					"DefaultRealmRuntime");

			ObjectName ulr = (ObjectName) connection.getAttribute(rrm, "UserLockoutManagerRuntime");

			//3. Get the current value of the following attributes of UserLockoutManagerRuntimeMBean.
			//		a. InvalidLoginAttemptsTotalCount 
			//		b. InvalidLoginUsersHighCount 
			//		c. LockedUsersCurrentCount 
			//		d. LoginAttemptsWhileLockedTotalCount
			//		e. UnlockedUsersTotalCount
			//		f. UserLockoutTotalCount

			// ---  a. collecting InvalidLoginAttemptsTotalCount --- 

			if (debug) {
				debugArrayList.add("collecting InvalidLoginAttemptsTotalCount ");
			}

			Long invalidLoginAttemptsTotalCount = (Long) connection.getAttribute(ulr,
					"InvalidLoginAttemptsTotalCount");

			// --- b. InvalidLoginUsersHighCount  ---

			if (debug) {
				debugArrayList.add("collecting InvalidLoginUsersHighCount ");
			}

			Long invalidLoginUsersHighCount = (Long) connection.getAttribute(ulr,
					"InvalidLoginUsersHighCount");

			// -- c. LockedUsersCurrentCount  ---

			if (debug) {
				debugArrayList.add("collecting LockedUsersCurrentCount ");
			}

			Long lockedUsersCurrentCount = (Long) connection.getAttribute(ulr,
					"LockedUsersCurrentCount");

			// -- d. loginAttemptsWhileLockedTotalCount ---

			if (debug) {
				debugArrayList.add("collecting LoginAttemptsWhileLockedTotalCount ");
			}

			Long loginAttemptsWhileLockedTotalCount = (Long) connection.getAttribute(ulr,
					"LoginAttemptsWhileLockedTotalCount");

			// -- e. unlockedUsers ---

			if (debug) {
				debugArrayList.add("collecting UnlockedUsersTotalCount ");
			}

			Long unlockedUsersTotalCount = (Long) connection.getAttribute(ulr,
					"UnlockedUsersTotalCount");

			// -- f. userLockoutTotalCount ---

			if (debug) {
				debugArrayList.add("collecting UserLockoutTotalCount ");
			}

			Long userLockoutTotalCount = (Long) connection.getAttribute(ulr,
					"UserLockoutTotalCount");

			// Joins the six counters in the fixed order a to f. For example, counts of 5, 2, 1, 0,
			// 3 and 4 give "WLServerSecurity:5,2,1,0,3,4"; a null counter prints as "null".
			String s_measures = "WLServerSecurity:" + invalidLoginAttemptsTotalCount
					+ "," + invalidLoginUsersHighCount + ","
					+ lockedUsersCurrentCount + ","
					+ loginAttemptsWhileLockedTotalCount + ","
					+ unlockedUsersTotalCount + "," + userLockoutTotalCount;

			al_measures.add(s_measures);



			//4. UserCollection
			ObjectName[] allAuthenticationProviders = (ObjectName[]) connection.getAttribute(
					myRealm, "AuthenticationProviders");
			// Holds user names from all providers in provider order. A name that appears in two
			// providers is added twice.
			ArrayList userList = new ArrayList();

			String cursor = null;

			try {
				// An exception from any provider, including from methodExistsOnMBean, ends the
				// listing for the remaining providers. The names gathered so far are kept, and the
				// error is logged whether or not debug is on.
				for (int i = 0; i < allAuthenticationProviders.length; i++) {
					if (methodExistsOnMBean(connection, "listUsers", allAuthenticationProviders[i])) {
						// Uses the provider's cursor protocol: listUsers opens a cursor for the
						// wildcard pattern, haveCurrent, getCurrentName and advance step through
						// it, and close releases it.
						cursor = (String) connection.invoke(allAuthenticationProviders[i],
								"listUsers", new Object[] {
										"*", new Integer(0)
								}, new String[] {
										String.class.getName(), Integer.class.getName()
								});
						while ((Boolean) connection.invoke(allAuthenticationProviders[i],
								"haveCurrent", new Object[] {
									cursor
								}, new String[] {
									String.class.getName()
								})) {
							userList
									.add((String) connection.invoke(allAuthenticationProviders[i],
											"getCurrentName", new Object[] {
												cursor
											}, new String[] {
												String.class.getName()
											}));
							connection.invoke(allAuthenticationProviders[i], "advance",
									new Object[] {
										cursor
									}, new String[] {
										String.class.getName()
									});
						}
						connection.invoke(allAuthenticationProviders[i], "close", new Object[] {
							cursor
						}, new String[] {
							String.class.getName()
						});
					}

				}
			} catch (Exception ex) {
				logMessage = "Error while returnAllUserNames: ";

				logMessage = printOutStackTrace(entity + ":" + logMessage, ex);
				debugArrayList.add(logMessage);
				logMessage = null;

			}

			//          5. Get the isLockedOut, LoginFailureCount and LastLoginFailure of each user from the UserLockoutManagerRuntimeMBean.  
			//          6. Add the result into al_measures.

			ObjectName myLockoutManager = (ObjectName) connection.getAttribute(rrm,
					"UserLockoutManagerRuntime");

			// Header line that describes the format of each per-user line that follows.
			al_measures
					.add("LockoutInformation#User:IsLocked(True|false):LoginFailureCount(Number):LastLoginFailure(InMilliSeconds) ");

			// Each user costs three remote calls. A line reads
			// name:locked:failureCount:lastFailure, for example "joe:false:2:0". Any failure jumps
			// to the outer catch, so only the lines already added are kept.
			for (int i = 0; i < userList.size(); i++) {
				al_measures.add(userList.get(i)
						+ ":"
						+ (Boolean) connection.invoke(myLockoutManager, "isLockedOut",
								new Object[] {
									userList.get(i)
								}, new String[] {
									String.class.getName()
								})
						+ ":"
						+ (Long) connection.invoke(myLockoutManager, "getLoginFailureCount",
								new Object[] {
									userList.get(i)
								}, new String[] {
									String.class.getName()
								})
						+ ":"
						+ (Long) connection.invoke(myLockoutManager, "getLastLoginFailure",
								new Object[] {
									userList.get(i)
								}, new String[] {
									String.class.getName()
								}));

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
		// A fresh list replaces the field, so the caller gets exactly the measures and debug
		// lists. Setting done afterwards publishes this result to the polling thread.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;

	}

	/**
	 * Returns true when any operation in the MBean's info has the given name; parameter types are
	 * not compared. Any failure is rethrown with only its message.
	 */
	private boolean methodExistsOnMBean(javax.management.MBeanServerConnection connection,
			String methodName, javax.management.ObjectName myMBean) throws Exception {
		try {
			javax.management.MBeanInfo myInfo = connection.getMBeanInfo(myMBean);
			javax.management.MBeanOperationInfo[] myOps = myInfo.getOperations();
			boolean retBool = false;
			for (int i = 0; i < myOps.length; i++) {
				if (myOps[i].getName().equals(methodName)) {
					retBool = true;
					break;
				}
			}
			return retBool;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

	// varibles for timeout
	long timeout;

	/**
	 * Sleeps in steps of at most 250 ms until done is seen or the elapsed total reaches the
	 * timeout. The last step is shortened to fit: 600 ms sleeps 250, 250, then 100. A timeout of 0
	 * still sleeps once before giving up.
	 */
	private ArrayList checkForTimeout(WLSecurityTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long sleepTime = 250;
		long totalSleepTime = 0;

		//Converting into milisecond since sleep() function takes ms as a parameter.          
		timeout = timeout * 1000;

		do {

			suspendForPeriod(sleepTime);

			if (done) {

				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime = totalSleepTime + sleepTime;

			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				// Interrupts the worker and gives it a chance to run before it is stopped. This
				// leaves outputArrayList as it was at that moment.
				ct.interrupt();
				Thread.yield();

				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}
			long nextSleepTime = sleepTime;
			if ((timeout - totalSleepTime) < sleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);

		// Reached only when the loop ends without hitting either return; it stops the worker in
		// the same way.
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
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
	 * Sleeps until a wall-clock deadline, re-sleeping for whatever remains if a sleep returns
	 * early. An interrupt is printed, not passed on, so the full period always elapses.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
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
	 * Returns the message, then the printed stack trace of ex. If printing it fails, this falls
	 * back to
	 * ex.toString().
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// The prefix marks the entry as a stack trace in the debug list.
		String debugMessage = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try {
			// converting the exception into string so that we can store it in the ArrayList.. 
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString(); // stack trace as a string 			
			pw.close();
		} catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		return debugMessage + execptionMessage;
	}

}
