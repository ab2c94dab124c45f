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
import weblogic.management.runtime.JoltConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JoltConnectionRuntimeMBean;

/**
 * Runs the MBean fetch on its own thread so the caller can bound the wait. An instance serves one
 * call, since a thread can be started only once.
 */
public class WLJoltConnPoolTestJSPHelper extends Thread {

	/** Entity associated with this helper */
	private String entity;
	
	/** Instance variables */	
	Set runtimes = null;	
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	
	public volatile boolean done = false;
	
	String host = null;
	String port = null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	long timeout;
	String logMessage = null;
	
	MBeanHome home = null;
	
	
	public WLJoltConnPoolTestJSPHelper()
	{
		entity = this.getClass().getName();
	}
	
	/**
	 * Method to get weblogic context
	 * @param url url string
	 * @param s_username username
	 * @param s_password password 
	 * @return the initial context for the given url and credentials
	 */
	protected Context getInitialContext(String url, String s_username, String s_password) throws NamingException {
        Environment env = new Environment();
        env.setProviderUrl(url);

        env.setSecurityPrincipal(s_username);
        env.setSecurityCredentials(s_password);
        return env.getInitialContext();
    }	
	
	protected String closeContext(Context ctx)
	{
		if (ctx != null)
		{
			try
			{
				ctx.close();
				ctx = null;
			}
			catch (Exception e)
			{
				// Failure is returned as text, not thrown; an empty string means closed or nothing
				// to close, and callers log only non-empty results.
				return entity + ":closeContext: Error in Context close";
			}
		}
		return "";
	}
	
	/**
	 * main method for local testing
	 * @param args
	 */
	public static void main(String[] args)
	{
		WLJoltConnPoolTestJSPHelper obj = new WLJoltConnPoolTestJSPHelper();
		System.out.println("JOLT connection pool :" + obj.getWLJoltConnPoolTest("203.0.113.10", "7001", "weblogic" , "<password>" ,"AdminServer", "t3", true, 120));
	}

	/**
	 * This method fetches the connection pool details among other details such as
	 * pool name, pool state, pool connections
	 * 
	 * @param host 
	 * @param s_port
	 * @param s_user
	 * @param s_password
	 * @param s_server
	 * @param s_protocol
	 * @param debug
	 * @param timeout timeout in seconds
	 * @return list holding the measures and the debug output
	 */
	public ArrayList getWLJoltConnPoolTest(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol, boolean debug, long timeout)
	{
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		
		// run() executes on this object's thread while checkForTimeout polls done.
		start();
		ArrayList outputList = new ArrayList();
		ArrayList outList = checkForTimeout(this);
		if(outList != null && !outList.isEmpty() && outList.size()>0){
		// Element 0 of the poll result is 1 when the worker finished and 0 on timeout. On timeout,
		// element 1 holds the timeout messages. They are appended to the worker's debug list only
		// if the worker already filled both entries and debug is on; if the worker filled nothing,
		// an empty measure list plus those messages is returned.
		double d = ((Double)outList.get(0)).doubleValue();if(d == 1){outputList = outputArrayList;}else{ ArrayList al = (ArrayList)outList.get(1);
		outputList = new ArrayList(outputArrayList);if(outputList != null && !outputList.isEmpty() && outputList.size()>0){if(outputList.size() == 2 && debug){ArrayList alLst = (ArrayList)outputList.get(1);alLst.addAll(al);}}
		else{outputList.add(new ArrayList());outputList.add(al);}} } return outputList; } 

		public void run(){ Context ctx = null;
		// An empty or null server name falls back to weblogic.management.home.localhome.
		if(s_server==null || s_server.equals("")){s_server="localhome";}// If the user had not put in the Instance name ( s_server ) then we 
		// use defaults to weblogic.management.home.localhome

		try{ // Get the weblogic context
		ctx = getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
		home = (MBeanHome)ctx.lookup("weblogic.management.home."+s_server);

		if(debug)
		debugArrayList.add(entity+":getWLJoltConnPoolTest: context lookup created");

		}catch(NoPermissionException npe){
		if(debug){
		logMessage = entity+":getWLJoltConnPoolTest Exception: User may not have sufficient permission ";
		logMessage = printOutStackTrace(logMessage,npe);
		debugArrayList.add(logMessage);
		logMessage = null;} // User may not have sufficient permission to get the context.
		if(closeContext(ctx).trim().length() > 0)
		debugArrayList.add(closeContext(ctx)); // Close the context if it is still connected
		// Every failure path still returns two entries, an empty measure list and the debug list,
		// so callers can always index 0 and 1.
		outputArrayList.add(new ArrayList()); // send back a blank set if nothing is fetched
		outputArrayList.add(debugArrayList); // attach debug data
		done = true;
		return;
		}catch(NameNotFoundException nnf){
		if(debug){
		logMessage = entity+":getWLJoltConnPoolTest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
		logMessage = printOutStackTrace(logMessage,nnf);
		debugArrayList.add(logMessage);
		logMessage = null;} // Check if the Server Name is correct
		if(closeContext(ctx).trim().length() > 0)debugArrayList.add(closeContext(ctx));
		outputArrayList.add(new ArrayList());
		outputArrayList.add(debugArrayList);
		done = true;
		return;
		}catch(CommunicationException ce){
			if(debug){
			logMessage = entity+":getWLJoltConnPoolTest: There is no server running at :"+s_protocol+"//"+host+":"+port+" : ";
			logMessage = printOutStackTrace(logMessage,ce);
			debugArrayList.add(logMessage);
			logMessage = null;} // Check if there is a server running.
			if(closeContext(ctx).trim().length() > 0)debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch(Exception e){if(debug){logMessage = entity+":getWLJoltConnPoolTest: Exception thrown while creating the Weblogic Context ";
		logMessage = printOutStackTrace(logMessage,e);debugArrayList.add(logMessage);logMessage = null;} //Exception has been thrown while creating the Weblogic MBeanHome
		e.printStackTrace();if(closeContext(ctx).trim().length() > 0)debugArrayList.add(closeContext(ctx));outputArrayList.add(new ArrayList());outputArrayList.add(debugArrayList); done = true; return;}
		
		try {
			Set joltRunTimes = home.getMBeansByType("JoltConnectionPoolRuntime");
			// An empty pool set is reported only in debug mode; otherwise the measure list is
			// simply empty.
			if (joltRunTimes.size() == 0 && debug) {
			debugArrayList.add(entity+":getWLJoltConnPoolTest : WLJOLTCONNECTIONPOOL "+s_server+" has no JOLTCONNECTION pools");
			}
			Iterator i = joltRunTimes.iterator();
			while (i.hasNext()) {
			double activeConn=0;
			JoltConnectionPoolRuntimeMBean jcp = (JoltConnectionPoolRuntimeMBean)
			i.next();
			JoltConnectionRuntimeMBean[] jcm = jcp.getConnections();
			for(int j=0; j<jcm.length; j++)
			{
				JoltConnectionRuntimeMBean jcrm = jcm[j];
				boolean isAlive = jcrm.isAlive();
				if(isAlive)
				{
					activeConn  += 1;
				}
				
			}
			double maxConn = jcp.getMaxCapacity();
			// Free is max capacity minus live connections, e.g. 10 and 3 alive give 7.0; all three
			// are doubles, so they print with a decimal point.
			double freeConn  = maxConn - activeConn;
			String output = "WLJoltConnPoolTest"+":"+jcp.getPoolName()+","+jcp.getPoolState()+","+maxConn+","+activeConn+","+freeConn;
			
			// All measurements are in the format WLJoltConnPoolTest:<Pool Name>,<Pool State>,<Max Capacity>,<Active Connections>,<Free Connections>
			al_measures.add(output);
			}
			home = null;
			if(closeContext(ctx).trim().length() > 0)
			debugArrayList.add(closeContext(ctx));	// close the context if it is still connected	
		}catch(Exception e){
			if(debug){
				logMessage = entity+":getWLJoltConnPoolTest: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			} // unknown exception . Dump out the stack trace for diagnosis
			if(closeContext(ctx).trim().length() > 0)
			debugArrayList.add(closeContext(ctx));	// close the context if it is still connected	
			
		}
		// done is set only after this list holds both entries; the poller hands back
		// outputArrayList once it sees done. It is set even when MBean processing fails, so the
		// measures then hold whatever pools were read before the failure.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures); // send back the computed measure group
		outputArrayList.add(debugArrayList); // attach the debug output to this list;
		done = true;
	}
	private ArrayList checkForTimeout(WLJoltConnPoolTestJSPHelper ct){
		// FallBack Mechanism
		// This routine makes sure that if Mbean fetch does not respond within the given timeout value then
		// we simply log a detailed exception and proceed
		ArrayList debugList =new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		// The worker is polled every 250 ms until it sets done or the timeout runs out.
		long  totalSleepTime=0,sleepTime = 250; // first time around sleep only for 250 ms and see if the thread has completed
        // Seconds to milliseconds, e.g. 120 becomes 120000.
        timeout = timeout*1000; // convert the timeout param from sec to milisec
		do {
		suspendForPeriod(sleepTime);if (done) {mainList.add(new Double(1));mainList.add(outputArrayList);return mainList;} totalSleepTime += sleepTime;//check if our time is up
		if (totalSleepTime >= timeout){ logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
			        logMessage="";ct.interrupt(); Thread.yield();
			        logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";// reset log message
			        ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				
				return mainList;
		}
			long nextSleepTime = sleepTime;
			// The last wait is cut to the time left, e.g. timeout 900 ms after 750 ms slept gives
			// a final 150 ms sleep.
			if (timeout - totalSleepTime < nextSleepTime)nextSleepTime = timeout-totalSleepTime;sleepTime = nextSleepTime;
		}while(sleepTime>0);
		// Reached only when the computed sleep is zero or less; it reports flag 0 just like a
		// timeout.
		logMessage = " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
		
				debugList.add(logMessage);
		        logMessage=""; // reset log message
				ct.interrupt(); Thread.yield();
		        ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				
				return mainList;

	}
	
	private void suspendForPeriod(long sleepPeriod) {
	    // Sleeps until an absolute deadline and recomputes the remaining time, so an early wake-up
	    // still waits the full period; a period of zero or less returns at once.
	    long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
	    while(true) {
	        if (sleepPeriod <= 0)
	            break;
	        try {
	            Thread.sleep(sleepPeriod);
	        }catch (Exception e) {
	        	System.out.println(e);
	        }
	        long currentTime = System.currentTimeMillis();
	        sleepPeriod = nextMeasureTime - currentTime;
	    }
	}

	/**
	 * 
	 * @param userMessage user message to be displayed
	 * @param ex actual exception
	 * @return formatted string containing all exception details.
	 */
	public String printOutStackTrace(String userMessage , Exception ex)
	{
		String execptionMessage = null;
		// Output reads "[StackTrace] :<message> :" followed by the trace.
		String prefix = "[StackTrace] :" + userMessage + " :"; // prefix the stack trace with the user message
		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = prefix + sw.toString(); //stack trace as a string
			pw.close();
		}catch(Exception e){
			// If the trace cannot be written, only the exception's toString is kept.
			execptionMessage = prefix + ex.toString();
			
		}	
		return execptionMessage;
	}
}
