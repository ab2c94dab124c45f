/*
 * Reads JTA transaction counters from a WebLogic server through its JNDI MBeanHome and returns
 * them as text lines, with a time limit on the read. getWLJTATest stores the connection settings
 * in fields, starts this object as a thread whose run does the lookup, then waits in
 * checkForTimeout until run sets the volatile done flag or the limit passes; in that second case
 * the worker is interrupted and stopped. run and the poller share outputArrayList, debugArrayList
 * and al_measures, and the caller gets a two-element list of measure lines and debug messages.
 * Each instance serves a single call, because a Thread can be started only once.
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
import weblogic.management.runtime.JTARuntimeMBean;

public class WLJTATestJSPHelper extends Thread{

	/**
	 * Prefix for every debug and error message; it holds the runtime class name.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Filled by run from the MBeanHome lookup; each element is cast to JTARuntimeMBean and yields
	 * one measure line.
	 */
	Set runtimes = null;
	/**
	 * Result handed back to the caller: [measure lines, debug messages] on success, [empty list,
	 * debug messages] on any error path, and still empty while run is working.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
    ObjectName         service;
    MBeanServerConnection connection;
    JMXConnector   connector = null;
    /**
     * run writes this last, after outputArrayList is in place, so the volatile write makes those
     * earlier writes visible to the thread that reads done.
     */
    public volatile boolean done = false;

    String host = null;
	String port = null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol =null;
	boolean debug = false;
	String logMessage = null; 
	/**
	 * Given in seconds by the caller; checkForTimeout overwrites it with the value in
	 * milliseconds.
	 */
	long timeout;

    /**
     * Builds a WebLogic JNDI context for the given provider URL and credentials. Connection or
     * login failures surface as NamingException subclasses, which run catches by type.
     */
    protected Context getInitialContext(String url,String s_user, String s_pass)
      throws NamingException
    {
      Environment env = new Environment();
      env.setProviderUrl(url);
      env.setSecurityPrincipal(s_user);
      env.setSecurityCredentials(s_pass);
      return env.getInitialContext();
    }
	
	/**
	 * Returns an empty string when ctx is null or closes without error, otherwise an error text.
	 * Callers add that text to the debug list only when it is non-blank. Nulling ctx affects only
	 * the local parameter.
	 */
	protected String closeContext(Context ctx)
	{
		if (ctx != null) {
			try {
				ctx.close();
				ctx = null;
			} catch (Exception e) {
				return (entity+":closeContext: Error in Context close");
			}
		}
		return "";
	}
	
    /**
     * Runs one test with debug on and a 120-second limit, then prints the returned list.
     */
    public static void main(String args[]) {
    	WLJTATestJSPHelper obj = new WLJTATestJSPHelper();
    	System.out.println(obj.getWLJTATest("192.168.8.243","7002","weblogic","<password>","M_Server1_MonitoringCluster","t3",true,120));
    }
    
	/**
	 * Starts the worker and blocks in checkForTimeout. After a finished run the caller gets
	 * outputArrayList itself. After a timeout the caller gets a shallow copy: if run had stored
	 * two entries and debug is on, the timeout messages go into the shared debug list inside it;
	 * if run had stored nothing, the result becomes [empty list, timeout messages]; with debug
	 * off, only what run stored is kept.
	 */
	public ArrayList getWLJTATest(String host, String s_port,
            String s_user, String s_password, String s_server,String s_protocol,boolean debug,long timeout) {

		this.host = host;
		this.port =s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// A second call on the same instance throws IllegalThreadStateException here.
		this.start();

	    ArrayList outputList = new ArrayList();
	    ArrayList outList = checkForTimeout(this);
	    if(outList!=null && !outList.isEmpty() && outList.size()>0)
	    { 
	    	double d =((Double)outList.get(0)).doubleValue();
	    	// checkForTimeout puts 1.0 first when run finished and 0.0 when the worker was
	    	// stopped.
	    	if(d==1)
	    	{
	    			outputList = outputArrayList;
	    	}
	    	else
	    	{
	    		ArrayList al = (ArrayList)outList.get(1);
	    		outputList = new ArrayList(outputArrayList);
	    		if(outputList!=null && !outputList.isEmpty() && outputList.size()>0)
	    		{ 
	    			if(outputList.size()==2 && debug)
	    			{	
	    				ArrayList outDebugList = (ArrayList)outputList.get(1);
	    				outDebugList.addAll(al);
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
	
	public void run() {

		MBeanHome home = null;
		Context ctx = null;
		// A null or empty server name becomes "localhome", so the lookup name is
		// weblogic.management.home.localhome.
		if (s_server == null || s_server.equals(""))
			s_server = "localhome";
		try {
			ctx = getInitialContext(s_protocol + "://" + host
					+ ":" + port, s_user, s_password);
			home = (MBeanHome) ctx
					.lookup("weblogic.management.home." + s_server);
			// Every JTARuntime MBean visible through the home is returned; an empty or null set
			// ends the test on the error path below.
			runtimes = home.getMBeansByType("JTARuntime");
			if (runtimes == null || runtimes.size() == 0) {
				if (debug) {
					debugArrayList.add(entity + ":getWLJTATest: <BR>" +
							" no JTARuntime" + "<BR>");
				}
				if (closeContext(ctx).trim().length() > 0)
					debugArrayList.add(closeContext(ctx));
				// The error paths set done and return, and the poller takes this [empty, debug]
				// pair.
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done=true;
				return ;
			}else {
				if (debug) {
					debugArrayList
							.add(entity + ":getWLJTATest: context lookup created");
				}
			}
		} catch (NoPermissionException npe) {
			// The catch clauses run from specific naming failures to the generic Exception. Each
			// records a reason only when debug is on, then closes the context and publishes
			// [empty, debug] before setting done.
			if (debug) {
				logMessage = entity
			+ ":getWLJTATest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return ;
		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity
			+ ":getWLJTATest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return ;
		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity
			+ ":getWLJTATest: There is no server running at :" + s_protocol + "//" + host + ":"
								+ port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return ;
		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getWLJTATest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Unlike the other catch clauses, this one also prints the trace to standard error
			// whether or not debug is on.
			e.printStackTrace();
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return ;
		}

		try {
			Iterator i = runtimes.iterator();
			while (i.hasNext()) {
				JTARuntimeMBean jrt = (JTARuntimeMBean) i.next();
				// Debug output lists eleven counters, including seconds active, which the measure
				// line leaves out.
				if (debug) {
					debugArrayList.add("<br>Active transactions total count    : "+jrt.getActiveTransactionsTotalCount());
					debugArrayList.add("<br>Seconds active total count         : "+jrt.getSecondsActiveTotalCount());
					debugArrayList.add("<br>Transactions abandoned count       : "+jrt.getTransactionAbandonedTotalCount());
					debugArrayList.add("<br>Transaction rolled back (App)      : "+jrt.getTransactionRolledBackAppTotalCount());
					debugArrayList.add("<br>Transaction rolled back (Resource) : "+jrt.getTransactionRolledBackResourceTotalCount());
					debugArrayList.add("<br>Transaction rolled back (System)   : "+jrt.getTransactionRolledBackSystemTotalCount());
					debugArrayList.add("<br>Transaction rolled back (timeout)  : "+jrt.getTransactionRolledBackTimeoutTotalCount());
					debugArrayList.add("<br>Transaction committed total count  : "+jrt.getTransactionCommittedTotalCount());
					debugArrayList.add("<br>Transaction Heuristics total count : "+jrt.getTransactionHeuristicsTotalCount());
					debugArrayList.add("<br>Transaction rolled back total count: "+jrt.getTransactionRolledBackTotalCount());
					debugArrayList.add("<br>Transaction total count            : "+jrt.getTransactionTotalCount());
				}
				
				// Ten comma-separated values in fixed order: active, abandoned, rolled back for
				// app, resource, system and timeout, committed, heuristics, rolled-back total, and
				// total. For example: WLJTATest:2,0,1,0,0,0,40,0,1,41.
				String output = "WLJTATest:"+jrt.getActiveTransactionsTotalCount()
				+ "," + jrt.getTransactionAbandonedTotalCount()
				+ "," + jrt.getTransactionRolledBackAppTotalCount()
				+ ","+ jrt.getTransactionRolledBackResourceTotalCount()
				+ ","+ jrt.getTransactionRolledBackSystemTotalCount()
				+ ","+ jrt.getTransactionRolledBackTimeoutTotalCount()
				+ ","+ jrt.getTransactionCommittedTotalCount()
				+ ","+ jrt.getTransactionHeuristicsTotalCount()
				+ ","+ jrt.getTransactionRolledBackTotalCount()
				+ ","+ jrt.getTransactionTotalCount();
				
				al_measures.add(output);
			}
			home = null;
			if (closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx));
			}
		} catch (Exception e) {
			// A failure on any runtime discards the lines already in al_measures, because this
			// path publishes an empty measure list instead.
			if (debug) {
				logMessage = entity
						+ ":getWLJTATest: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			if (closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return ;
		}
		
		// A fresh list replaces outputArrayList rather than adding to it, so the published result
		// holds exactly the two success entries.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done=true;
	}
	
	/**
	 * Converts timeout to milliseconds, then checks done after every 250 ms sleep. It returns
	 * [1.0, outputArrayList] once done is seen, or [0.0, timeout messages] after interrupting and
	 * stopping the worker. Since done is checked only after a sleep, even an instant run costs the
	 * caller 250 ms. A limit of 0 or less times out after the first sleep; 120 s allows 480 polls.
	 */
	private ArrayList checkForTimeout(WLJTATestJSPHelper ct){

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		long totalSleepTime = 0; // in millis
		long sleepTime = 250; // in millis
		long nextSleepTime;
		this.timeout = timeout*1000;//converting the timeout till milliseconds.
		
			do{
				suspendForPeriod(sleepTime);
				if(done){
					mainList.add(new Double(1));//done
					mainList.add(this.outputArrayList);
					return mainList;
				}
				totalSleepTime = totalSleepTime + sleepTime;
				// The limit is compared with the sum of nominal sleeps, not wall-clock time;
				// suspendForPeriod keeps the two close by sleeping to a deadline.
				if (totalSleepTime >= this.timeout) {
					logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();   						
					debugList.add(logMessage);
					logMessage = "";
					ct.interrupt();
					// Let interrupted thread take control
					Thread.yield();
					logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();   						
					debugList.add(logMessage);
					logMessage = "";
					// kill the control thread
					ct.stop();
					mainList.add(new Double(0));//not done
					mainList.add(debugList);
					return mainList;
				}
				nextSleepTime = sleepTime;
				// Trims the last sleep to the time left, so the sum lands exactly on the limit.
				if (this.timeout - totalSleepTime < nextSleepTime) {
					nextSleepTime = this.timeout - totalSleepTime;
				}

				sleepTime = nextSleepTime;
			    }while (sleepTime > 0);
				logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();   						
				debugList.add(logMessage);
				logMessage = "";
				ct.interrupt();
				// Let interrupted thread take control
				Thread.yield();
				// kill the control thread
				ct.stop();
				mainList.add(new Double(0));//not done
				mainList.add(debugList);
			return mainList;
		}
		/**
		 * Sleeps until a fixed deadline. If Thread.sleep ends early or is interrupted, the
		 * exception is printed and the rest is slept again, so an interrupt never shortens the
		 * wait. For example, a 250 ms period woken after 100 ms sleeps about 150 ms more.
		 */
		private void suspendForPeriod(long sleepPeriod) {
			long currentTime = 0;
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
     * Returns the message, then the stack trace text.
     */
    public String printOutStackTrace(String userMessage,Exception ex)
    {
        // A message m gives "[StackTrace] :m :" followed directly by the printed trace.
        String header = "[StackTrace] :" + userMessage + " :";
 
        String execptionMessage = null;
        PrintWriter pw = null;
        StringWriter sw = null;
        try
        {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        }
        catch(Exception e2)
        {
            // If writing the trace fails, only the exception's toString text follows the header.
            execptionMessage = ex.toString();
        }
         
        return header + execptionMessage;
    }
}
