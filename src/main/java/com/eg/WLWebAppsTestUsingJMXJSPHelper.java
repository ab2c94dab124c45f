/*
 * Gathers session counts for each web application on a WebLogic server by walking its runtime
 * MBeans over JMX on a background thread, with a limit on how long the caller waits.
 * getWLWebAppsTestUsingJMX copies its arguments into fields, starts this thread so run() does the
 * JMX work, and then blocks in checkForTimeout until run sets done or the timeout passes. The two
 * threads share outputArrayList, debugArrayList, al_measures and the done flag. run always ends by
 * setting done after filling outputArrayList with a measures slot and then a debug slot.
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

public class WLWebAppsTestUsingJMXJSPHelper extends Thread {
	private String entity = this.getClass().getName();
	/**
	 * Result handed to the caller: index 0 holds measure lines and index 1 holds debug messages.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One comma-separated line per web application component, appended by run as each component is
	 * read.
	 */
	ArrayList al_measures = new ArrayList() ;
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Volatile so the polling thread sees the write from run; run assigns outputArrayList before
	 * setting done, so a caller that reads done as true also sees the finished list.
	 */
	public volatile boolean done = false;

	String host = null;
	int port = 0;
	String serverName = null;
	String s_user=null;
	String s_password=null;
	String s_protocol=null;
	boolean debug=false;
	String logMessage = null;
	/**
	 * Given in seconds; checkForTimeout converts it to milliseconds in place.
	 */
	long timeout;
	
	/**
	 * A null connector is ignored, and failures while closing are discarded so cleanup cannot end
	 * the calling path.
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

	public static void main(String[] args) {
		new WLWebAppsTestUsingJMXJSPHelper();
	}

	/**
	 * Calls start(), and a Thread can be started only once, so each instance serves a single call.
	 */
	public ArrayList getWLWebAppsTestUsingJMX(String host, int port, String serverName, String s_user, 
						 String s_password, String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user=s_user;
		this.s_password=s_password;
		this.s_protocol=s_protocol;
		this.debug=debug;
		this.timeout = timeout;
		start();

		ArrayList outputList = new ArrayList();
		ArrayList outList = this.checkForTimeout(this);
		if( outList != null && (!outList.isEmpty()) && outList.size() > 0 ) {
			// A flag of 1.0 means run finished; 0.0 means the worker was stopped on timeout.
			double d = ((Double) outList.get(0)).doubleValue();
			if( d == 1 ) /* Happy Scenario - whether the methods did their work is
						known by looking at outputArrayList */
			{
				outputList = outputArrayList;
			} else {
				// Index 1 here holds the timeout messages. The outer list is copied, but its inner
				// lists are shared. If run had already published two slots and debug is on, those
				// messages are appended to its debug list. If nothing was published, the result
				// becomes an empty measures list plus the messages.
				ArrayList al = (ArrayList) outList.get(1); /* Scenario where timeout hapenned so create
							* output that only shows the timeout message.
							*/
				outputList = new ArrayList(this.outputArrayList);
				
				if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
					
					if (outputList.size() == 2 && this.debug ) {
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
try
{
            // For example, serverName "AdminServer" gives
            // "com.bea:Name=AdminServer,Type=ServerRuntime".
            service = new ObjectName("com.bea:Name=" + serverName+ ",Type=ServerRuntime");
            if (debug)
                debugArrayList.add("<BR> Connected after authentication");
          }
          catch (MalformedObjectNameException e) {
            if (debug) {
            	logMessage = "<BR>eGurkha Exception: ";
            	logMessage = this.printOutStackTrace(this.entity + ":" + logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;

            }
    		// Each early return still publishes the two-slot layout and sets done, so the caller
    		// never waits out the full timeout.
    		this.closeConnector(connector);
            // The two-slot layout is kept on failure, and done is set.
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return ;
          }
          catch (Exception e) {
            if (debug) {
            	logMessage = "<BR>eGurkha Exception: . User name and password provided in test configuration may not be correct.";
            	logMessage = this.printOutStackTrace(this.entity + ":" + logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;

            }
    		this.closeConnector(connector);
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return ;
          }
          try
          {	
			this.closeConnector(connector);
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";
            // Builds
            // service:jmx:<protocol>://<host>:<port>/jndi/weblogic.management.mbeanservers.runtime,
            // with the user and password passed as JNDI credentials in the environment map.
            JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host,this.port, jndiroot + mserver);
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            connector = JMXConnectorFactory.connect(serviceURL, h);
            connection = connector.getMBeanServerConnection();
				try{
					// The outer loop goes over applications and the inner loop over their
					// components; only components whose Type is WebAppComponentRuntime produce a
					// line.
					ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service, "ApplicationRuntimes");
				   int appLength = appRT.length;
				   for (int x = 0; x < appLength; x++) {
					   ObjectName[] compRT = (ObjectName[]) connection.getAttribute(appRT[x], "ComponentRuntimes");
					   int compLength = compRT.length;
					   for (int y = 0; y < compLength; y++) {
						   String componentType = (String) connection.getAttribute(compRT[y], "Type");
						   if (componentType.toString().equals("WebAppComponentRuntime")) {
						     String name = (String) connection.getAttribute(compRT[y], "Name");
						     // Only one leading underscore is dropped, so "_shop" becomes "shop".
						     if(name != null && name.startsWith("_"))
						     	name = name.substring(1);

						     Integer openSessionsCurrentCount = (Integer) connection.getAttribute(compRT[y], "OpenSessionsCurrentCount");
						     Integer openSessionsHighCount = (Integer) connection.getAttribute(compRT[y], "OpenSessionsHighCount");
						     Integer sessionsOpenedTotalCount = (Integer) connection.getAttribute(compRT[y], "SessionsOpenedTotalCount");
						     Integer sessionInvalidationIntervalSecs = (Integer) connection.getAttribute(compRT[y], "SessionInvalidationIntervalSecs");

						     // For example, "WLWebAppsTest: shop,3,10,42,3600"; an attribute that
						     // comes back null is written as "null" by the concatenation.
						     String measureLine = "WLWebAppsTest: " + name+ "," + openSessionsCurrentCount + "," + openSessionsHighCount+ "," + sessionsOpenedTotalCount + "," + sessionInvalidationIntervalSecs;
						     al_measures.add(measureLine);
					   
					 }
				   }
			   }
				this.closeConnector(connector);
			}catch (Exception ex) { 
				if (debug) {
				   logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
            	   logMessage = this.printOutStackTrace(this.entity + ":" + logMessage, ex);
                   debugArrayList.add(logMessage);
                   logMessage = null;

                }
    			this.closeConnector(connector);
			}
      }catch (Exception e) {
		    if (debug) {
			   logMessage = "Egurkha exception  :";
			   logMessage = this.printOutStackTrace(this.entity + ":" + logMessage, e);
               debugArrayList.add(logMessage);
               logMessage = null;

            }
    	this.closeConnector(connector);
      }
		// Adding measures and Debug Information to the arraylist which is used by JSP
		outputArrayList=new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		// Set last so the poller never sees a half-built result.
		done = true;
	}

	/**
	 * Polls in 250 ms steps. It returns [1.0, outputArrayList] once done is seen, or stops the
	 * worker and returns [0.0, messages] when the total sleep reaches the timeout. With timeout 1,
	 * the limit is 1000 ms: the done check runs after 250, 500, 750 and 1000 ms, and at 1000 the
	 * limit is hit. With timeout 0, it gives up after the first 250 ms unless run has already
	 * finished.
	 */
	private ArrayList checkForTimeout(WLWebAppsTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;

		long totalSleepTime = 0; // milli seconds
		long sleepTime = 250; // milli seconds
		timeout = timeout * 1000; //Convert to milli seconds
		while( true ) {
			suspendForPeriod(sleepTime);
			if( this.done ) {
				mainList.add(new Double(1));
				mainList.add(this.outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;
			if( totalSleepTime >= timeout ) {

				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupts the worker first and yields so it has a chance to react, then stop()
				// ends it; the two timestamped messages bracket this sequence.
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
			} else {
				long nextSleepTime = sleepTime;
				// Shortens the last sleep to the time that remains, so the total sleep does not go
				// past the timeout.
				if(	(timeout - totalSleepTime) < nextSleepTime) {
					nextSleepTime = timeout - totalSleepTime;
				} 
				sleepTime = nextSleepTime;
				if( sleepTime <= 0 ) {
				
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
					
			}
		}
	}

	/**
	 * Sleeps until a fixed deadline. If the sleep is interrupted or wakes early, it recomputes the
	 * remaining time and sleeps again, so the pause lasts at least sleepPeriod.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while( sleepPeriod > 0 ) {
			try {
				Thread.sleep(sleepPeriod);
			}catch(Exception e ) {
				System.out.println(e);
			}

			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the message, then the exception's stack trace as text, or its toString() if writing
	 * the trace fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex)
	{
		// For example, "[StackTrace] :com.eg.WLWebAppsTestUsingJMXJSPHelper:<BR>eGurkha Exception:
		// :" followed by the trace.
		userMessage = "[StackTrace] :" + userMessage + " :";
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
		return userMessage + execptionMessage;
	}
}
