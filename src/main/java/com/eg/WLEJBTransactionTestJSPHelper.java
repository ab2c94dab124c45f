/*
 * Collects EJB transaction counts from a WebLogic server on a worker thread while the calling
 * thread polls for completion or timeout. getWLEJBTransTest copies its arguments into fields,
 * starts the thread and blocks in checkForTimeout, which checks the volatile done flag every 250
 * ms. run opens a JNDI context, looks up the server's MBeanHome and turns each
 * EJBTransactionRuntime MBean into one measure string. The result is always a two-element list,
 * [measures, debug messages], and the worker sets done only after that list has been filled in.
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
import weblogic.management.runtime.EJBTransactionRuntimeMBean;

/**
* Fetches the EJB transaction metrics of a WebLogic server through MBeanHome,
* running the collection on its own thread with a timeout.
*/
public class WLEJBTransactionTestJSPHelper extends Thread {
	
	/**
	 * Runtime class name, used as the prefix of every debug message so the source can be told
	 * apart in a shared log.
	 */
	private String entity=this.getClass().getName();
	Set runtimes=null;
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();

	//for JMX exclusive

	ObjectName service;
	
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written by the worker thread and read by the polling caller; volatile so the caller sees the
	 * flag and the list published before it.
	 */
	public volatile boolean done = false;
	String host = null;
	String port = null;
	String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug=false;
    String logMessage=null;
    /**
     * Holds seconds when set by getWLEJBTransTest; checkForTimeout multiplies it by 1000 in place
     * and uses it as milliseconds from then on.
     */
    long timeout;
    

    	
    /**
     * Builds a WebLogic JNDI context whose provider URL carries the protocol, host and port,
     * authenticating with the given principal and credentials.
     */
    protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
    	
        Environment env = new Environment();
    	env.setProviderUrl(url);
    	env.setSecurityPrincipal(s_user);
    	env.setSecurityCredentials(s_pass);
    	return env.getInitialContext();
    	
    }
    	
    /**
     * Returns an empty string when the context closed or was null, and an error text when close
     * threw, so callers log only non-blank results.
     */
    protected String closeContext(Context ctx){
	    
      try{
		if(ctx!=null){
			ctx.close();
			ctx=null;
		}
      }catch(Exception r){
	  	return entity+":closeContext: Error in Context close";
      }
        return "";
    }

	/**
	 * Manual entry point that runs one collection with debug on and a 120 second timeout and
	 * prints the resulting list.
	 */
	public static void main(String args[]) {
		WLEJBTransactionTestJSPHelper obj = new WLEJBTransactionTestJSPHelper();
		System.out.println(obj.getWLEJBTransTest("192.168.8.243", "7001", "weblogic","<password>","AdminServer","t3",true,120L));
		
	}

	/**
	 * Collects the EJB transaction measures, giving up after the timeout.
	 *
	 * @param host represents host
	 * @param s_port represents port
	 * @param s_user represents user name
	 * @param s_password represents password
	 * @param s_server Weblogic Admin server or Managed Server
	 * @param s_protocol  Protocol to be used, e.g. t3
	 * @param debug Debug flag
	 * @param timeout  timeout for thread, in seconds
	 * 
	 * @return ArrayList holding the list of measures and the list of debug messages
	 */

	public ArrayList getWLEJBTransTest(String host,String s_port,String s_user,String s_password,String s_server, String s_protocol,boolean debug,long timeout) {
        
		this.host=host;  
		this.port=s_port;
		this.s_server=s_server;
		this.s_user=s_user;
		this.s_password=s_password;
		this.s_protocol=s_protocol;
		this.debug=debug;
		this.timeout=timeout;
		
		// Starting the thread here means run executes concurrently while the caller blocks in
		// checkForTimeout below.
		start();



        ArrayList outputList = new ArrayList();
        
        ArrayList outList =  checkForTimeout(this);
		// Element 0 of the poll result is a status: 1.0 means the worker finished, anything else
		// means it was stopped on timeout.
		if (outList != null &&  !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if(d == 1.0) {
				outputList = outputArrayList;			
			} else {
				// On timeout the worker's list is copied; if it already holds [measures, debug]
				// and debug is on, the timeout messages go into that debug list, otherwise a fresh
				// [empty measures, timeout messages] pair is built.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if (outputList != null &&  !outputList.isEmpty() && outputList.size() > 0) {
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




	
	public void run(){


		MBeanHome home = null;
   		Context ctx = null; 		
    	Set ejbTransactionRuntimes = null;
       
		// A null or empty server name falls back to the "localhome" MBeanHome instead of a named
		// server.
		if (s_server == null || s_server.equals("")) {
			s_server="localhome";
		}
        try {
			ctx=getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
	    	// The MBeanHome is found under "weblogic.management.home." plus the server name; a
	    	// wrong server name surfaces as NameNotFoundException below.
	    	home = (MBeanHome)ctx.lookup ("weblogic.management.home." + s_server);
	     	ejbTransactionRuntimes = home.getMBeansByType("EJBTransactionRuntime");
	     	// With no EJB transaction MBeans there is nothing to measure, so an empty measure list
	     	// is published and the thread ends early.
	     	if (ejbTransactionRuntimes == null || ejbTransactionRuntimes.size() == 0) {
				if (debug){
					debugArrayList.add(entity + ":getWLEJBTransTest: " + "<BR>" + " no EJBs deployed "+ "<BR>");
					
				}
				if((closeContext(ctx)).trim().length()>0){
					debugArrayList.add(closeContext(ctx));					
				}
				// Every early exit leaves the same shape, [empty list, debug list], and sets done
				// so the poller returns at once instead of waiting for the timeout.
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;	
	     	}
	     	if (debug){
	     		debugArrayList.add(entity + ":getWLEJBTransTest: " + "context lookup created");
				
			}
        }

       	catch(NoPermissionException npe){
			// The specific naming exceptions are caught before the generic Exception handler so
			// each gets its own diagnostic text; each handler still closes the context and
			// publishes the failure shape.
			if (debug){
		    	logMessage = entity + ":getWLEJBTransTest Exception: " + "User may not have sufficient permission ";
		    	logMessage=printOutStackTrace(logMessage,npe);
	        	debugArrayList.add(logMessage);
				logMessage=null;
	    	}
    		if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;

		}
		catch(NameNotFoundException nnf){
			if (debug){
		    	logMessage = entity + ":getWLEJBTransTest: " + "Please check the URL. Server name <b>"+s_server+"</b> is not found :";
		    	logMessage=printOutStackTrace(logMessage,nnf);
				debugArrayList.add(logMessage);
				logMessage=null;
	    	}
    		if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		
		}				
		catch(CommunicationException ce){
			if (debug){
				logMessage = entity + ":getWLEJBTransTest: " + "There is no server running at :" + s_protocol + "//" + host + ":" + port + " : " ;
	        	logMessage=printOutStackTrace(logMessage,ce);
				debugArrayList.add(logMessage);
				logMessage=null;

	    	}
			if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		
		}
		catch(Exception e){		
    		if (debug) {
				logMessage = entity + ":getWLEJBTransTest: " + "Exception thrown while creating the Weblogic Context ";
	        	logMessage=printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage=null;

    		}
			if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
    	}

		try{
			// A null ServerRuntime set ends the run with no measures, even when EJB transaction
			// MBeans were found.
			Set serverRuntimes = home.getMBeansByType ("ServerRuntime");

			if (serverRuntimes == null ) {
				if((closeContext(ctx)).trim().length()>0){
					debugArrayList.add(closeContext(ctx));					
				}
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return ;	
		    }
		    Iterator i = ejbTransactionRuntimes.iterator();
	     	while (i.hasNext()) {
				EJBTransactionRuntimeMBean etr =(EJBTransactionRuntimeMBean) i.next();
				// Each MBean yields one comma-separated record; an EJB "Cart" with 10 commits, 2
				// rollbacks and 0 timeouts gives "WLEJBTransactionTest:Cart,10,2,0".
				al_measures.add("WLEJBTransactionTest:" + etr.getName() + "," + 
				etr.getTransactionsCommittedTotalCount() + "," + 
				etr.getTransactionsRolledBackTotalCount() + "," + 
				etr.getTransactionsTimedOutTotalCount());	
			}
			ejbTransactionRuntimes = null;
			home = null;
			if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
		}
    	catch(Exception e){
			// This handler logs only a fixed message, without the stack trace, and discards any
			// measures gathered before the failure.
			if (debug) {
				logMessage=entity + ":getWLEJBTransTest Exception thrown while processing MBeans<br>";
				debugArrayList.add(logMessage);
				logMessage=null;
			}
			if((closeContext(ctx)).trim().length()>0){
				debugArrayList.add(closeContext(ctx));					
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}							
		// A new outer list is assigned so the result always holds exactly the measures and the
		// debug list, in that order.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);	
		outputArrayList.add(debugArrayList);
		// Set last, after the result list is complete, so the poller never reads a half-built
		// list.
		done = true;

    }


	/**
	 * Polls the worker in 250 ms steps until done is set or the accumulated sleep reaches the
	 * timeout; for a 120 s timeout that is at most 480 polls. Returns [1.0, worker output] on
	 * completion or [0.0, timeout messages] after interrupting and stopping the thread.
	 */
	private ArrayList checkForTimeout(WLEJBTransactionTestJSPHelper ct) {
		ArrayList debugList = new ArrayList(); 
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		timeout=timeout*1000;
		do {
			suspendForPeriod(sleepTime);
			// Done is checked before the elapsed time, so a worker finishing during the final step
			// still counts as completed.
			if (done) {
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// Elapsed time is the sum of requested sleeps, not wall-clock time, which
			// suspendForPeriod keeps close by sleeping to an absolute deadline.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The interrupt comes first so a worker blocked in sleep or I/O can react, then
				// stop forces the thread to end.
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
			// Shortens the next step to the time left so the total never runs past the timeout.
			long nextSleepTime = sleepTime;
			if ((timeout - totalSleepTime) < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);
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
	 * Sleeps until a fixed deadline computed up front; if sleep returns early or is interrupted,
	 * it sleeps again for the remainder until no time is left.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime = 0;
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
	 * Returns "[StackTrace] :" plus the message and the full stack trace; if writing the trace
	 * fails it falls back to the exception's toString.
	 */
	public String printOutStackTrace(String userMessage,Exception ex){
    	String logMessage="[StackTrace] :"+userMessage+" :";
		StringWriter sw=null;
    	PrintWriter pw=null;
    	String execptionMessage=null;
    	try{
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
        	execptionMessage=logMessage+sw.toString();
	    	pw.close();
   		}catch(Exception e2){
			execptionMessage=logMessage+ex.toString();
   		}
    	return execptionMessage;
    }
}
