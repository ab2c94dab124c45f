/*
 * Collects WebLogic execute queue statistics over JNDI, sums pending requests across queues, lists
 * each queue's serviced total and appends heap figures, all under a hard time limit.
 * getEgurkhaTestStats sets the connection fields, starts this object as a thread and waits in
 * checkForTimeout, which polls the volatile done flag every 250 ms. run performs the lookup and
 * measuring on the worker thread, writes two lists into the shared outputArrayList and sets done
 * last. If the limit passes, the worker is interrupted and stopped and the watchdog's messages are
 * merged into whatever the worker left.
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
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;

public class EgurkhaTestJSPHelper extends Thread {
	/**
	 * Class name, the prefix of the debug and close-error messages.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Shared result: measures list first, debug list second, written by run and read by the caller
	 * once done is set.
	 */
	ArrayList outputArrayList = new ArrayList(); 
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    ObjectName service; 
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Written last by run on each path; volatile so the polling thread sees it without locking.
     */
    public volatile boolean done=false;
    // fields that come from JSP
    String host = null;
    String port = "";
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
    /**
     * Seconds on input; checkForTimeout turns it into milliseconds in place.
     */
    long timeout;
  
    //creates the Initial Context for JNDI Context lookup    
    protected Context getInitialContext(String url,String s_user,String s_pass) throws NamingException {
	    Environment env = new Environment();
	    env.setProviderUrl(  url);
	    env.setSecurityPrincipal(s_user);
	    env.setSecurityCredentials(s_pass);
	    return env.getInitialContext();
	}
	
	//closes the JNDI Context	
	protected String closeContext(Context ctx) {
        // Empty string when ctx is null or closes cleanly, else an error line callers add to the
        // debug list regardless of the debug flag.
        if( ctx!= null )
        	try {
        		ctx.close();
        		ctx = null;
        	} catch(Exception r) {
        		return entity + ":closeContext: "+
            	"Error in Context close";
        	}
        return "";
	}
	public static void main(String args[]){
		// One run against a fixed t3 endpoint, debug on, 120-second limit, printing the returned
		// lists.
		EgurkhaTestJSPHelper obj = new EgurkhaTestJSPHelper();
		System.out.println(obj.getEgurkhaTestStats("192.168.11.212", "7008", "weblogic", "<password>", "AdminServer", "t3",
				true, 120));
	}		
	/**
	 * Copies the arguments into fields, starts this thread and waits for it; only one call per
	 * instance works, since a thread cannot be started twice.
	 */
	public ArrayList getEgurkhaTestStats(String host, String s_port, String s_user, String s_password, String
    		s_server, String s_protocol, boolean debug, long timeout) {
    	this.host = host;
    	port = s_port;
    	this.s_server = s_server;
    	this.s_user = s_user;
    	this.s_password = s_password;
    	this.s_protocol = s_protocol;
    	this.debug=debug;	
    	this.timeout=timeout;
    	
    	this.start();
	
    	ArrayList outputList = new ArrayList();
    	// First element 1.0 means run finished and the second is the result; 0.0 means timeout and
    	// the second holds the watchdog's messages.
    	ArrayList outList = checkForTimeout(this);	
    	
    	if( outList != null && !outList.isEmpty() && outList.size() >0 ) {
    		double d = ((Double) outList.get(0)).doubleValue();
    		// After a timeout the kill messages are appended to the worker's debug list when both
    		// lists exist and debug is on, or wrapped with an empty measure list when the worker
    		// stored nothing; other partial states come back unchanged.
    		if( d != 1.0 ) {
    			ArrayList al = (ArrayList)outList.get(1);
    			outputList = outputArrayList;
        		if( outputList != null && !outputList.isEmpty() && outputList.size() >0 ) {
        			if( outputList.size()==2 && debug) {
        				ArrayList alLst = (ArrayList)outputList.get(1) ;
        				alLst.addAll( al );
        			}
        		}else 
        		{
        			outputList.add(new ArrayList());
        			outputList.add(al);
        		}
    		}
    		else
    		  outputList = new ArrayList(outputArrayList);
    	}
    
    	return outputList;
    }

	
	/**
	 * Every path leaves outputArrayList with exactly two lists, measures then debug, and then sets
	 * done.
	 */
	public void run(){
		MBeanHome home=null ;
		
		Context ctx = null ;
		Set allMBeans=null ;
		// Null or empty server name becomes localhome for the JNDI name
		// weblogic.management.home.localhome.
		if( s_server == null || s_server.equals("") )
			s_server = "localhome";
		
		// Exception must stay the last handler; placed before the NamingException subclasses it
		// would make them unreachable and fail compilation.
		try {
			ctx = getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
		
			home = ( MBeanHome )
			    ctx.lookup( "weblogic.management.home." + s_server);
			
			// Requests only ExecuteQueueRuntime MBeans, each later cast to
			// ExecuteQueueRuntimeMBean; the set lives outside the try so the second try can read
			// it.
			allMBeans=home.getMBeansByType("ExecuteQueueRuntime");
			
			// No queues is handled like a failure: an empty measure list is output.
			if(allMBeans==null || allMBeans.size() == 0){
				
				if( debug ) {
					debugArrayList.add(entity + ":getEgurkhaTestStats: <BR>" +
			    		" No Execute Queue Runtime " + "<BR>");
			    } 
				if( closeContext(ctx).trim().length() > 0 )
					debugArrayList.add(closeContext(ctx));
				
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
					
				done=true;
				return;
			}
			else {
				// The lookup message is logged only once queues are found, so an empty set logs
				// the no-queue message instead.
				if( debug ) {
				    debugArrayList.add(entity + ":getEgurkhaTestStats: " +
				    		"context lookup created");
		    	}
			}
		}
		
		catch (NoPermissionException npe) {
			if( debug ){ 
			    logMessage = entity + ":getEgurkhaTestStats Exception: User may not have sufficient permission ";
				
			    logMessage = printOutStackTrace(logMessage, npe);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			}
			// Failure pattern shared by each handler: close the context, record any close error,
			// store an empty measure list and the debug list, then set done.
			if( closeContext(ctx).trim().length() > 0 )
			debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;	
		
		} catch (NameNotFoundException nnf) {
			
			if( debug ) {
			    logMessage = entity + ":getEgurkhaTestStats: " +
			    		"Please check the URL. Server name <b>" + s_server + "</b> is not found :";
				
			    logMessage = printOutStackTrace(logMessage, nnf);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			}
			if( closeContext(ctx).trim().length() > 0 )
			debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;	
		}catch (CommunicationException ce) {
			
			if( debug ) {
			    logMessage = entity + ":getEgurkhaTestStats: " +
			    		"There is no server running at :"+s_protocol+"//"+host+":"+port +" : ";
				
			    logMessage = printOutStackTrace(logMessage, ce);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			}
			if( closeContext(ctx).trim().length() > 0 )
			debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;	
		}
		catch (Exception e) {
			if( debug ) {
			    logMessage = entity + ":getEgurkhaTestStats: " +
			    		"Exception thrown while creating the Weblogic Context ";
				
			    logMessage = printOutStackTrace(logMessage, e);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			} 
			if( closeContext(ctx).trim().length() > 0 )
				debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;
		}
		// Any exception while reading queues or memory discards the partial figures, since the
		// catch stores an empty measure list.
		try{
				
				long heapFree=-5, heapTotal=-5, maxMemory=-5;
				long pendingReq=0,servicedReq=0
				,totalPending = 0 ;
				String servicedString="";
				Iterator it= allMBeans.iterator();
				// Pending counts are summed, while serviced totals stay per queue as |name#count
				// pieces: queues A with 3 pending and 100 serviced and B with 1 and 7 give
				// totalPending 4 and servicedString |A#100|B#7.
				while(it.hasNext()){				
				ExecuteQueueRuntimeMBean exe_queue = (ExecuteQueueRuntimeMBean) it.next();
				pendingReq=exe_queue.getPendingRequestCurrentCount();
				long l =-1 ;
				l=pendingReq;
				totalPending+=l ;
				servicedReq=exe_queue.getServicedRequestTotalCount();
				servicedString+="|"+exe_queue.getName()+"#"+servicedReq;
			}
			 	// Memory figures come from Runtime of the JVM running this code, not from the
			 	// queried server's MBeans.
			 	Runtime rt = Runtime.getRuntime();
				heapTotal = rt.totalMemory();
				heapFree = rt.freeMemory();
				maxMemory = rt.maxMemory();
				
				if( debug ) {
					// Megabytes use integer division by 1048576, so 268435456 bytes shows as 256
					// and any fraction is dropped.
					debugArrayList.add(" <BR> Total Memory (Bytes):" + heapTotal + " ,In MB :"+(heapTotal/(1024*1024)));
					debugArrayList.add(" <BR> Free Memory (Bytes) :" + heapFree + " ,In MB :" +(heapFree/(1024*1024)));
					debugArrayList.add(" <BR> Max Memory (Bytes) :" + maxMemory+ " ,In MB :" +(maxMemory/(1024*1024)));
					
				}
			
			 
			 // Four comma-separated parts: total pending, the serviced string, max memory and free
			 // heap in bytes; the example above gives eGurkhaNEWPERF:4,|A#100|B#7,max,free, with a
			 // comma before the leading bar.
			 String output = "eGurkhaNEWPERF:"+ totalPending + "," + servicedString + "," + maxMemory + "," + heapFree;
													
			al_measures.add(output);
            
			home=null;
			if( closeContext(ctx).trim().length() > 0 ) {
				debugArrayList.add(closeContext(ctx));
			}
		}
		catch (Exception e) {
			if( debug ) {
			    logMessage = entity + ":getEgurkhaTestStats: " +
			    		"Exception thrown while processing MBeans<br>";
				
			    logMessage = printOutStackTrace(logMessage, e);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			}
			if( closeContext(ctx).trim().length() > 0 )
			debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;	
		}
		 // Measures are published only here, after the context is closed, with the debug list
		 // second as on the failure paths.
		 outputArrayList.add(al_measures);
         outputArrayList.add(debugArrayList);
		done=true;
	}
	
	
    /**
     * Watchdog on the caller's thread: 250 ms sleeps, a done check after each, timeout once summed
     * sleep reaches the limit. For 1 s that is four sleeps; for 1100 ms, four of 250, one of 100,
     * then timeout at 1100.
     */
    private ArrayList checkForTimeout( EgurkhaTestJSPHelper ct ) 
    {
    	ArrayList debugList = new ArrayList();
	    ArrayList mainList = new ArrayList();
	    String logMessage = null;
	    long totalSleepTime = 0;
	    long sleepTime = 250;//250 millis
	    // Seconds become milliseconds in the field itself, so 120 turns into 120000.
	    timeout = timeout * 1000;
	    do {
		suspendForPeriod(sleepTime);
		if (done)
		{
		    	mainList.add(new Double(1));
		    	mainList.add(outputArrayList);
		    	return mainList;
		 }
		totalSleepTime += sleepTime;
		
			// Limit reached: interrupt, yield, then forcibly stop the worker, and return 0.0 with
			// the two timestamped messages.
			if (totalSleepTime >= timeout)
			{
			    	logMessage = "Timed out and hence going to kill the thread" + " :"+System.currentTimeMillis();
			    	debugList.add(logMessage);
			    	logMessage = "";
				ct.interrupt();
				Thread.yield();
			    	logMessage = " Timed out and killed the thread" + " :"+System.currentTimeMillis();
			    	debugList.add(logMessage);
			    	logMessage = "";
				ct.stop();
				
			    	mainList.add(new Double(0));
			    	mainList.add(debugList);
			    	
				return mainList;
			}
			
			long nextSleepTime = sleepTime;
			//make sure we don't oversleep
			if (timeout - totalSleepTime < nextSleepTime) 
			   nextSleepTime = timeout - totalSleepTime;
			sleepTime = nextSleepTime;
			if (sleepTime <= 0)
			{
			    	logMessage = " sleepTime less than zero in checkForTimeout" + " :"+System.currentTimeMillis();
			    	debugList.add(logMessage);
			    	logMessage = "";
			    	ct.interrupt();
				Thread.yield();
		    		ct.stop();
			    	mainList.add(new Double(0));
			    	mainList.add(debugList);
			    	
				return mainList;
			}
	    } while (true);
		
    }
    
    /**
     * Waits until a fixed deadline: an early wake recomputes the remainder from the clock and
     * sleeps again, and exceptions are printed and ignored. Non-positive periods return at once.
     */
    private  void suspendForPeriod(final long sleepPeriod) {
    	long sleep = sleepPeriod;
	long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
	while (true) {
	    if (sleep <= 0)
		return;
	    try {
		Thread.sleep(sleep);
	    } catch (Exception e) {
	    	System.out.println(e);
	    }

	    long currentTime = System.currentTimeMillis();
	    sleep = nextMeasureTime - currentTime;
	}
    }
    /**
     * Returns the message, then ex's full stack trace as text, or ex.toString() if printing it
     * fails.
     */
    public String printOutStackTrace( String userMessage, Exception ex ) {
    // The message is wrapped as [StackTrace] :message : and the trace text is appended directly.
    String logMessage = "[StackTrace] :" + userMessage + " :";
    String execptionMessage=null;
    try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        ex.printStackTrace( pw );
        execptionMessage = sw.toString();
        pw.close();
    } catch( Exception e2 ) {
        execptionMessage = ex.toString();
    }
    return logMessage + execptionMessage;
}
}
