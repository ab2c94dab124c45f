/*
 * Polls WebLogic JDBC connection pool runtime MBeans over JNDI and reports each pool's counters as
 * one comma-separated measure line, with a hard time limit on the whole query. getEgurkhaJdbcTest
 * copies its arguments into fields, starts this object as its own thread, and then blocks in
 * checkForTimeout, which checks the volatile done flag every 250 ms. run does the lookup and the
 * MBean walk on the worker thread and stores its result in the shared outputArrayList before
 * setting done. On timeout the worker is interrupted and stopped, and the caller merges the
 * watchdog's messages into whatever result exists.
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
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

public class EgurkhaJdbcTestJSPHelper extends Thread {
	/**
	 * Class name, used as the prefix of the debug and close-error messages.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Result handed back to callers: two lists, measures first and debug messages second, filled
	 * by run on the worker thread.
	 */
	ArrayList outputArrayList = new ArrayList(); 
    ArrayList debugArrayList = new ArrayList();
    /**
     * One measure line per JDBC pool; moved into outputArrayList only when the whole walk
     * succeeds.
     */
    ArrayList al_measures = new ArrayList();
    ObjectName service; 
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Set by run as its last step on each path; volatile so the watchdog thread polling it in
     * checkForTimeout sees the write without locking.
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
     * Holds seconds as passed in; checkForTimeout multiplies it by 1000 in place, so afterwards it
     * holds milliseconds.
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
        // Returns an empty string when ctx is null or closes cleanly, otherwise an error line that
        // callers add to the debug list even when debug is off. Setting ctx to null only clears
        // the local copy.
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
		// Runs one check against a fixed t3 endpoint with debug on and a 120-second limit; the
		// returned list is discarded.
		EgurkhaJdbcTestJSPHelper obj = new EgurkhaJdbcTestJSPHelper();
		obj.getEgurkhaJdbcTest("192.168.11.212", "7008", "weblogic", "<password>", "AdminServer", "t3", true, 120);
	}		
	/**
	 * Returns the measures and debug lists, or on timeout whatever the stopped worker left, merged
	 * as below. Call once per instance: it starts this thread, and Thread.start cannot be
	 * repeated.
	 */
	public ArrayList getEgurkhaJdbcTest(String host, String s_port, String s_user, String s_password, String
    		s_server, String s_protocol, boolean debug, long timeout) {
    	this.host = host;
    	port = s_port;
    	this.s_server = s_server;
    	this.s_user = s_user;
    	this.s_password = s_password;
    	this.s_protocol = s_protocol;
    	this.debug=debug;	
    	this.timeout=timeout;
    	
    	// Starts run on a new thread, which reads the fields set just above.
    	this.start();
	
    	ArrayList outputList = new ArrayList();
    	// Blocks until run sets done or the limit passes; the first element is 1.0 for completion
    	// or 0.0 for timeout, the second the result or the watchdog's messages.
    	ArrayList outList = checkForTimeout(this);	
    	
    	if( outList != null && !outList.isEmpty() && outList.size() >0 ) {
    		double d = ((Double) outList.get(0)).doubleValue();
    		// Timeout path: al holds the watchdog's timestamped kill messages. If the worker had
    		// already stored both lists and debug is on, the messages are appended to its debug
    		// list; if it stored nothing, an empty measure list plus the messages become the
    		// result; any other state is returned as it stands.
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
		
		// A null or empty server name falls back to localhome, giving the JNDI name
		// weblogic.management.home.localhome.
		if( s_server == null || s_server.equals("") )
			s_server = "localhome";
		
		// The three NamingException subclasses are caught separately for distinct debug texts; the
		// generic Exception handler must stay last, or the more specific handlers after it would
		// not compile.
		try {
			ctx = getInitialContext(s_protocol+"://"+host+":"+port	,s_user,s_password);
		
			home = ( MBeanHome )
			    ctx.lookup( "weblogic.management.home." + s_server);
			
			if( debug ) {
			    debugArrayList.add(entity + ":getEgurkhaJdbcTest: " +
			    		"context lookup created");
	    	}
	
		} catch (NoPermissionException npe) {
			if( debug ) {
			    logMessage = entity + ":getEgurkhaJdbcTest: " +
			    		"eGurkha Exception: User may not have  sufficient permission :";
				
			    logMessage = printOutStackTrace(logMessage, npe);
			    
			    debugArrayList.add(logMessage);
			    
			    logMessage = null;
			}
			// Each failure path closes the context, records any close error, stores an empty
			// measure list with the debug list, and sets done last so the watchdog reads a
			// complete result once it sees the flag.
			if( closeContext(ctx).trim().length() > 0 )
			debugArrayList.add(closeContext(ctx));
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done=true;
			return;	
		}catch (NameNotFoundException nnf) {
			
			if( debug ) {
			    logMessage = entity + ":getEgurkhaJdbcTest: " +
			    		"Please check the URL. Server name <b>" + s_server + "</b> is not found";
				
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
			    logMessage = entity + ":getEgurkhaJdbcTest: " +
			    		"There is no server running at :"+s_protocol+"//"+host+":"+port;
				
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
			    logMessage = entity + ":getEgurkhaJdbcTest: " +
			    		"Exception thrown while creating the Weblogic Context";
				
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
		try {
			// Walks every MBean the home exposes and keeps only those whose object name type is
			// JDBCConnectionPoolRuntime; a null set ends with an empty measure list and no debug
			// message.
			Set allMBeans = home.getAllMBeans();
			
			if(allMBeans== null) {
				if( closeContext(ctx).trim().length() > 0 )
					debugArrayList.add(closeContext(ctx));
				
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				
				done=true;
				return;
			}
			
			Iterator it= allMBeans.iterator();
			
			while(it.hasNext()){		
				WebLogicMBean mbean = (WebLogicMBean) it.next();
				WebLogicObjectName objectName = mbean.getObjectName();
				
				
				if(objectName.getType().equals("JDBCConnectionPoolRuntime")){
					// The pool MBean is fetched again by canonical name and later cast to
					// JDBCConnectionPoolRuntimeMBean; a failing cast or attribute read lands in
					// the catch below, which drops every pool gathered so far.
					WebLogicMBean mBean = home.getMBean(new WebLogicObjectName( objectName.getCanonicalName() ));
					Object poolName = mBean.getAttribute("Name");
					Object waits = mBean.getAttribute("WaitingForConnectionCurrentCount");
					Object max = mBean.getAttribute("MaxCapacity");
					Object active = mBean.getAttribute("ActiveConnectionsCurrentCount");
					
					JDBCConnectionPoolRuntimeMBean jdbcmbean =(JDBCConnectionPoolRuntimeMBean)mBean ;
					boolean getPoolState = jdbcmbean.getPoolState();
							
					int getFailuresToReconnectCount = jdbcmbean.getFailuresToReconnectCount();
					int getConnectionsTotalCount = jdbcmbean.getConnectionsTotalCount();
					int getConnectionDelayTime = jdbcmbean.getConnectionDelayTime();
					int getLeakedConnectionCount = jdbcmbean.getLeakedConnectionCount();
					int getActiveConnectionsHighCount = jdbcmbean.getActiveConnectionsHighCount();
					int getWaitingForConnectionHighCount = jdbcmbean.getWaitingForConnectionHighCount();					
					
                    // Eleven fields in fixed order: name, waiting, max capacity, active, pool
                    // state, failures to reconnect, total connections, connection delay, leaked,
                    // active high and waiting high, for example
                    // eGurkhaWLJDBC:PoolA,0,15,2,true,0,40,120,0,5,1.
                    String output = "eGurkhaWLJDBC:" + poolName + "," + waits +
                    "," + max + "," + active + "," + getPoolState + "," + 
                    getFailuresToReconnectCount + "," +getConnectionsTotalCount +
                    "," + getConnectionDelayTime + "," + getLeakedConnectionCount +
                    "," + getActiveConnectionsHighCount + "," +
                    getWaitingForConnectionHighCount;

                     al_measures.add(output);
									}
				
	
	
			}
			// The context is closed on success here, and the measures are stored only after this
			// try, so an exception anywhere in the walk yields an empty measure list.
			home=null;
			if( closeContext(ctx).trim().length() > 0 ){
				debugArrayList.add(closeContext(ctx));
			}
		}
		catch (Exception e) {
			if( debug ) {
			    logMessage = entity + ":getEgurkhaJdbcTest: " +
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
		 outputArrayList.add(al_measures);
         outputArrayList.add(debugArrayList);
       
		done=true;
	}
	
	
    /**
     * Watchdog on the calling thread: sleeps in 250 ms steps, checks done after each, and gives up
     * once the summed sleep reaches the limit. A 120 s timeout becomes 120000 ms, or 480 steps; a
     * limit of 1100 ms sleeps 250 four times, then 100, and times out at 1100.
     */
    private ArrayList checkForTimeout( EgurkhaJdbcTestJSPHelper ct ) 
    {
    	ArrayList debugList = new ArrayList();
	    ArrayList mainList = new ArrayList();
	    String logMessage = null;
	    long totalSleepTime = 0;
	    long sleepTime = 250;//250 millis
	    // Converts seconds to milliseconds in the field itself, so a second call on the same
	    // instance would multiply again.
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
		
			// Timeout: the worker is interrupted, given a chance to run, then forcibly stopped;
			// the returned list carries 0.0 and two timestamped messages instead of the result.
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
     * Sleeps until a fixed deadline, not for a fixed span: if sleep returns early, for example on
     * interrupt, the rest is recomputed from the clock and slept again. Exceptions are printed to
     * standard output and the wait goes on; a zero or negative period returns at once.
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
    String logMessage =null;
    // The prefix reads [StackTrace] :message : and the trace text follows it directly.
    logMessage = "[StackTrace] :" + userMessage + " :";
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
