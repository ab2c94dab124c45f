/*
 * Collects connector connection pool statistics from a WebLogic server over JNDI on a worker
 * thread, bounded by a timeout. getWLConnectorTest stores the connection settings in fields,
 * starts the thread and polls the volatile done flag through checkForTimeout. run connects, walks
 * every ConnectorServiceRuntime MBean and its pools, and fills outputArrayList with two lists:
 * measure strings, then debug messages. If the deadline passes first, the thread is interrupted
 * and stopped, and timeout messages are merged into the result. Each instance can be used only
 * once, since a Thread can be started only once.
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
import weblogic.management.runtime.ConnectorConnectionPoolRuntimeMBean;
import weblogic.management.runtime.ConnectorServiceRuntimeMBean;

public class WLConnectorTestJSPHelper extends Thread{
	
	// Name of the java class
	private String entity = this.getClass().getName() ;
	// to store runtimes
	Set runtimes = null ;
	/** list holding the measures list and the debug list */
	ArrayList outputArrayList = new ArrayList() ; 
	/**
	 * Debug messages, many as HTML fragments; filled by run and, after a timeout, possibly
	 * extended by getWLConnectorTest through a shallow copy of outputArrayList.
	 */
	ArrayList debugArrayList = new ArrayList() ;
	 // Array list used to store measures
	  ArrayList al_measures = new ArrayList() ;
	  // Runtime MBeanServer connection
 	  ObjectName service ;
	  MBeanServerConnection connection ;
	  JMXConnector connector = null ;
		  // to notify main thread
	  public volatile boolean done = false ;
	  String host = null ;
	  String port = null ;
	  String s_server = null ;
	  String s_user = null ;
	  String s_password = null ;
	  String s_protocol = null ;
	  boolean debug = false ;
	  String logMessage = null ;
	  /**
	   * Given in seconds; checkForTimeout overwrites it with milliseconds, e.g. 120 becomes
	   * 120000.
	   */
	  long timeout ;
	/**
     * Context to lookup the JNDI
     * @param url Provider URL
     * @param s_user
     * @param s_pass
     */
    protected Context getInitialContext( 
                                      String url, String s_user, String s_pass 
                                      )
                                      throws NamingException
  {
        Environment env = new Environment();
        env.setProviderUrl( url ) ; 
        env.setSecurityPrincipal( s_user ) ;  
        env.setSecurityCredentials( s_pass ) ;  
        return env.getInitialContext();
  }
    /**
     * method closes the context
     */
    protected String closeContext(Context ctx) {
    	// Returns an empty string on success or for a null context, and a message on failure, so
    	// callers add only non-blank results to the debug list.
    	if(ctx != null) {
    		try{
    			ctx.close() ;
    			ctx = null ;
    		}
    		catch(Exception r) {
    			return entity + ":closeContext: Error in Context close" ;
    		}
    	}
    	return "" ;
    }
    public static void main(String args[]) {
    	WLConnectorTestJSPHelper obj = new WLConnectorTestJSPHelper() ;
    	System.out.println(obj.getWLConnectorTest("192.168.8.243", "8001", "weblogic", "<password>", "MServer1", "t3", true, 120)) ; 
    }
	
	
  /**
   * Blocks the caller until run finishes or the timeout elapses, then returns a two-entry list of
   * measures and debug messages. Calling it a second time on the same instance makes start throw
   * IllegalThreadStateException.
   */
  public ArrayList getWLConnectorTest(String host, String s_port, String s_user, String s_password,String s_server, String s_protocol, boolean debug, long timeout) {
	  this.host = host ;
	  this.port = s_port ;
	  this.s_server = s_server ;
	  this.s_user = s_user ;
	  this.s_password = s_password ;
	  this.s_protocol = s_protocol ;
	  this.debug = debug ;
	  this.timeout = timeout ;
	  // start the thread
	  start() ;
	  ArrayList outputList = new ArrayList() ; 
	  // check for timeout
	  ArrayList outList = checkForTimeout(this) ;
	  if(outList != null && !outList.isEmpty() && outList.size()> 0) {
		  double d = ((Double)outList.get(0)).doubleValue() ;
		  if(d == 1.0) 
			  outputList = outputArrayList ;
		  else {
			  // Timeout messages built by checkForTimeout.
			  ArrayList al = ((ArrayList)outList.get(1)) ;
			  // The ArrayList copy is shallow, so its second entry is the worker's own
			  // debugArrayList; with debug on, a full [measures, debug] pair gets the timeout
			  // messages appended to that list.
			  outputList = new ArrayList(outputArrayList) ;
			  if(outputList != null && !outputList.isEmpty() && outputList.size()> 0) {
					if(outputList.size() == 2) {
						if(debug) {
							ArrayList alLst = (ArrayList)outputList.get(1) ;
							alLst.addAll(al) ;
						}
					}
			  }
			  else {
			     // Worker was stopped before adding anything: build [empty measures, timeout
			     // messages] so callers still receive two entries.
			     outputList.add(new ArrayList()) ;
			     outputList.add(al) ;
			  }
		  }
	  }
	  return outputList ;
  }
	/**
	 * Worker body: connects, reads pool runtimes, and on each path that runs to its end adds
	 * exactly two lists to outputArrayList and sets done.
	 */
	public void run() {
		// MBeanHome
		MBeanHome home = null;
		Context ctx = null;
		Set serviceRuntimes = null;
		// A missing server name falls back to "localhome", giving the JNDI name
		// weblogic.management.home.localhome.
		if(s_server == null || s_server.equals("")) {
			s_server = "localhome" ;
		}
		try {
			ctx = getInitialContext(s_protocol +"://"+ host+":"+port, s_user, s_password);
			home = (MBeanHome) ctx.lookup("weblogic.management.home."+s_server);
			serviceRuntimes = home.getMBeansByType("ConnectorServiceRuntime") ;	
			// No connector service runtimes: report an empty measure list instead of treating it
			// as an error.
			if (serviceRuntimes == null || serviceRuntimes.size() == 0) {
				if (debug) {
					debugArrayList.add(entity + ":getWLConnectorTest: <BR>" + " no Service Runtimes " + "<BR>") ;
				}
				if(closeContext(ctx).trim().length() > 0)
					debugArrayList.add(closeContext(ctx)) ;		 
				// Early exits set done too, so the caller reads these lists at once.
				outputArrayList.add(new ArrayList()) ;
				outputArrayList.add(debugArrayList) ;
				done = true ;
				return ;
			}
			else if(debug) 
				debugArrayList.add(entity + ":getWLConnectorTest: context lookup created") ;
		}
		
		catch (NoPermissionException npe) {
			// The three NamingException subclasses must be caught before the generic Exception, or
			// the compiler rejects the later catches as unreachable; each branch differs only in
			// its debug message.
			if(debug) {
				logMessage = entity + ":getWLConnectorTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe) ;
				debugArrayList.add(logMessage) ;
				logMessage = null ;
			}
			if(closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx)) ;		 
			outputArrayList.add(new ArrayList()) ;
			outputArrayList.add(debugArrayList) ;
			done = true ;
			return ;			
		}
		
		catch (NameNotFoundException nnf) {
			if(debug) {
				logMessage = entity + ":getWLConnectorTest: Please check the URL. Server name <b>"+ s_server+ "</b> is not found :"; 
				logMessage = printOutStackTrace(logMessage, nnf); 
				debugArrayList.add(logMessage) ;
				logMessage = null ;
			}
			if(closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx)) ;		 
			outputArrayList.add(new ArrayList()) ;
			outputArrayList.add(debugArrayList) ;
			done = true ;
			return ;			
		}
		
		catch (CommunicationException ce) {
			if(debug) {
				logMessage = entity + ":getWLConnectorTest: There is no server running at " +":"+ s_protocol+"//" + host +":"+port + " : ";
				logMessage = printOutStackTrace(logMessage, ce); 
				debugArrayList.add(logMessage) ;			
				logMessage = null ;
			}
			if(closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx)) ;		 
			outputArrayList.add(new ArrayList()) ;
			outputArrayList.add(debugArrayList) ;	
			done = true ;
			return ;
		}
		
		catch (Exception e) {
			if(debug) {
				logMessage = entity + ":getWLConnectorTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e); 
				debugArrayList.add(logMessage) ;
				logMessage = null ;
			}
			if(closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx)) ;		 
			outputArrayList.add(new ArrayList()) ;
			outputArrayList.add(debugArrayList) ;
			done = true ;
			return ;
		}
		try {
			// serviceRuntimes is non-empty here, because the empty and failing cases returned
			// above.
			Iterator i = serviceRuntimes.iterator();
			while (i.hasNext()) {
				
				ConnectorServiceRuntimeMBean csr = (ConnectorServiceRuntimeMBean) i.next();
				
				ConnectorConnectionPoolRuntimeMBean[] ccps = csr.getConnectionPools() ;
				if(debug) {
					debugArrayList.add("ConnectionPools  length :"+ccps.length);
				}
				// Produces one measure string per pool across all service runtimes; debug output
				// repeats the same values with labels and also shows transaction support, which
				// the measure string leaves out.
				for (int j=0 ; j<ccps.length ; j++) {
					ConnectorConnectionPoolRuntimeMBean ccp = ccps[j] ;
					if(debug) {
						debugArrayList.add("<br><b>Measures for "+ ccp.getPoolName()+"</b>");
						debugArrayList.add("<br>Active connections current count     : " +	
								ccp.getActiveConnectionsCurrentCount());
						debugArrayList.add("<br>Active connections high count        : " +  
								ccp.getActiveConnectionsHighCount()	);
						debugArrayList.add("<br>Connections created total count      : " +  
						   ccp.getConnectionsCreatedTotalCount()) ;
						debugArrayList.add("<br>Connections destroyed total count    : " +  
						   ccp.getConnectionsDestroyedTotalCount()) ;
						debugArrayList.add("<br>Connections matched total count      : " +  
					    	ccp.getConnectionsMatchedTotalCount()	);
						debugArrayList.add("<br>Connections rejected total count     : " +  
								ccp.getConnectionsRejectedTotalCount());
						debugArrayList.add("<br>Free connections current             : " +  	
								ccp.getFreeConnectionsCurrentCount());
						debugArrayList.add("<br>Free connections high count          : " +  
								ccp.getFreeConnectionsHighCount()	);
						debugArrayList.add("<br>Supports transaction                 : " +  
								ccp.getTransactionSupport()	);
						debugArrayList.add("<br>Recycled connections total count     : " +  
								ccp.getRecycledTotal()	);
						debugArrayList.add("<br>Max capacity\t\t\t\t\t     : " +  
								ccp.getMaxCapacity()	);
					}
					// Format is WLConnectorTest:poolName followed by ten comma-separated values:
					// active current, active high, created total, destroyed total, matched total,
					// rejected total, free current, free high, recycled total, max capacity.
					al_measures.add("WLConnectorTest:" +	
					    ccp.getPoolName()+ ","+
						ccp.getActiveConnectionsCurrentCount() +","+	
						ccp.getActiveConnectionsHighCount() +","+
						ccp.getConnectionsCreatedTotalCount() +","+
						ccp.getConnectionsDestroyedTotalCount() + ","+
						ccp.getConnectionsMatchedTotalCount() + "," +
						ccp.getConnectionsRejectedTotalCount() + "," +	
						ccp.getFreeConnectionsCurrentCount() + "," +
						ccp.getFreeConnectionsHighCount() + "," +
						ccp.getRecycledTotal() + "," +
						ccp.getMaxCapacity());
			}
		}	
			
			
			home = null;
			if(closeContext(ctx).trim().length() > 0) {
				debugArrayList.add(closeContext(ctx)) ;
			} 
		}
		catch (Exception e) {
			// A failure part-way through reports an empty measure list, so pools already added to
			// al_measures are not returned.
			if(debug) {
				logMessage = entity + ": getWLConnectorTest Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e); 
				debugArrayList.add(logMessage) ;
				logMessage = null ;
			}
			if(closeContext(ctx).trim().length() > 0)
				debugArrayList.add(closeContext(ctx)) ;		 
			outputArrayList.add(new ArrayList()) ;
			outputArrayList.add(debugArrayList) ;
			done = true ;
			return ;
		}
		// measures counter and output 
		outputArrayList.add(al_measures) ;
		outputArrayList.add(debugArrayList) ;
		done = true ;
	}
	//check for timeout 
	private ArrayList checkForTimeout(WLConnectorTestJSPHelper ct) {
    	// debug List 
        ArrayList debugList = new ArrayList() ;
        ArrayList mainList = new ArrayList() ;
        String logMessage = null ;
        long totalSleepTime = 0;
        long sleepTime = 250 ;
        // Converts seconds to milliseconds in place, so the field holds milliseconds after this
        // call.
        timeout = timeout*1000 ;
		while( true ) {
	       // Sleeps before checking, so even a fast worker is noticed only after the first 250 ms
	       // poll.
	       suspendForPeriod(sleepTime);
	       if( done == true)      {
	    	   mainList.add(new Double(1.0)) ;
	    	   mainList.add(outputArrayList) ;
	    	   return mainList ;
	       }
	       // Counts requested sleep, not wall time; e.g. a timeout of 120 s allows 480 polls of
	       // 250 ms.
	       totalSleepTime += sleepTime;
	       if( totalSleepTime >= timeout ) {	   
	    	   logMessage = "Timed out and hence going to kill the thread :"+ System.currentTimeMillis();
	    	   debugList.add(logMessage) ;
	    	   logMessage = "" ;
	    	   // Interrupts first so that a blocking call may end, then stops the thread forcibly;
	    	   // stop raises ThreadDeath, an Error that run's catch (Exception) blocks do not
	    	   // catch, so the worker leaves without setting done.
	    	   ct.interrupt() ;   
	    	   Thread.yield();	   
	    	   logMessage = " Timed out and killed the thread :"+ System.currentTimeMillis();
	    	   debugList.add(logMessage) ;
	    	   logMessage = "" ;
	    	   ct.stop();
	    	   mainList.add(new Double(0.0)) ;
	    	   mainList.add(debugList) ;
	    	   return mainList  ;	
	       }
	       // set the new sleepTime
	       long nextSleepTime = sleepTime;
	       // Shortens the last sleep to the time left; e.g. with 1100 ms, after four 250 ms sleeps
	       // 100 ms remain, so the next sleep is 100 ms and the following check times out.
	       if(  (timeout - totalSleepTime) < nextSleepTime ) {
	           nextSleepTime = timeout - totalSleepTime;
	       }
	       sleepTime = nextSleepTime ;
	       if(sleepTime <= 0) {   //just in case...
	    	  logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();
	    	  debugList.add(logMessage) ;
	    	  logMessage = "" ;
	    	  ct.interrupt() ;
	    	  Thread.yield();
	    	  ct.stop();
	    	  mainList.add(new Double(0.0)) ;
	    	  mainList.add(debugList) ;
	    	  return mainList ;
	       }
		}
	}
	/**
	* sleeps for the given period, sleeping again after an early wake-up
	*/
	private void suspendForPeriod(long sleepPeriod) {  
		// The remaining time is recomputed from this fixed deadline after each sleep, and the loop
		// ends once it reaches zero or below.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod ;
		long currentTime ;
    	while(sleepPeriod > 0) {
    		try   {           
    			Thread.sleep(sleepPeriod) ;
    		}   
    		catch( Exception e ) {
    			// Interruptions are printed and swallowed, so the method does not return before
    			// the deadline.
    			System.out.println(e) ;
    		}
    		currentTime = System.currentTimeMillis() ;
    		sleepPeriod = nextMeasureTime - currentTime ;
    	}	
    }
	
    public String printOutStackTrace(String userMessage, Exception ex) {
		// Result is "[StackTrace] :" plus the message and " :", followed by the full printed stack
		// trace, or by ex.toString() if printing fails.
		String logMessage = "[StackTrace] :" + userMessage + " :" ;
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
		return logMessage + execptionMessage;
	}
  }
