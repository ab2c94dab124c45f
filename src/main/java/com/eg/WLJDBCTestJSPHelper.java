/*
 * Collects statistics for each JDBC connection pool on an application server, with a time limit,
 * and returns them as a two-element list of measures and debug messages. getWLJDBCTest copies the
 * connection settings into fields and starts this object as a thread, then blocks in
 * checkForTimeout. The worker's run looks up the server's management home over JNDI and writes one
 * comma-separated line per pool into al_measures. It then sets the volatile done flag after
 * building outputArrayList. The caller polls that flag every 250 ms and stops the worker once
 * timeout seconds have passed, so each instance serves a single call.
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

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

public class WLJDBCTestJSPHelper extends Thread{

	/**
	 * Prefix for every debug message, so each message names the class that produced it.
	 */
	private String entity = this.getClass().getName();

	Set runtimes=null;

	ArrayList outputArrayList = new ArrayList();
    
    ArrayList debugArrayList = new ArrayList();

    ArrayList al_measures=new ArrayList(); 

   ObjectName service;

   MBeanServerConnection connection;

   JMXConnector connector=null;
   
   /**
    * Written by the worker thread and polled by the calling thread; volatile makes the write
    * visible to the poll without locking.
    */
   public volatile boolean done=false;

   String host		=	null;
   String port		=	null;
   String s_server	=	null;
   String s_user	=	null;
   String s_password=	null;
   String s_protocol=	null;
   
   boolean debug	=	false;

   String logMessage=null;
   
   /**
    * Given in seconds, but checkForTimeout multiplies it by 1000 in place, so it holds
    * milliseconds from then on.
    */
   long timeout;
   
	/**
	 * Set up Initial JNDI Context
	 *
	 * @param url
	 * @param s_user
	 * @param s_pass
	 * @return Context
	 * @exception NamingException
	 */
	protected Context getInitialContext(String url, String s_user,String s_pass)
			throws NamingException {

		Environment env = new Environment();
     	env.setProviderUrl(url);
     	env.setSecurityPrincipal(s_user);
     	env.setSecurityCredentials(s_pass);
     	return env.getInitialContext();
	}

	/**
	 * Close Context
	 *
	 * @param ctx
	 * @return an error message, or an empty string if closing succeeded
	 */
	protected String closeContext(Context ctx) {
		if (ctx != null) {
			try {
			    ctx.close();
			    // Clears only the local parameter; the caller's variable still refers to the
			    // closed context.
			    ctx = null;
			} catch (Exception r) {
				return entity + ":closeContext: Error in Context close";
			}
		}
		// An empty result means success; run logs the result only when its trimmed length is
		// non-zero.
		return "";
	}

	/** Test the run on the console
	 * @param args
	 */
	public static void main(String[] args) {
	
		WLJDBCTestJSPHelper obj=new WLJDBCTestJSPHelper();
		String host	="192.168.8.243";
		String protocol="t3";
		String port="7001";
		String s_server="AdminServer";
		String s_user="weblogic";
		String s_password="<password>";
		boolean debug=true;
		long timeout=120;
		// Timeout is in seconds, so 120 lets the worker run for up to 120000 ms.
		ArrayList output= obj.getWLJDBCTest(host,port,s_user,s_password,s_server,protocol,debug,timeout);	
		System.out.println(output);
	}// End of main
	

	
	public ArrayList getWLJDBCTest(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout) {
		
		this.host		=	host;
		this.port		=	s_port;
		this.s_server	=	s_server;
		this.s_user		=	s_user;
		this.s_password	=	s_password;
		this.s_protocol	=	s_protocol;
		this.debug		=	debug;
		this.timeout	=	timeout;
		
		// The fields above must be assigned before start so the worker sees them; run executes on
		// the new thread while this one waits in checkForTimeout.
		this.start();
		ArrayList outputList=new ArrayList();
		ArrayList outList=checkForTimeout(this);
		// checkForTimeout always returns two entries: 1.0 plus the worker's output on completion,
		// or 0.0 plus timeout messages.
		if(outList!=null && !outList.isEmpty() && outList.size()>0){
			
			double d =((Double)outList.get(0)).doubleValue();
			if(d==1)
				outputList=outputArrayList;
			else{
				ArrayList al =(ArrayList)outList.get(1);
				
				// Shallow copy of whatever the worker left; if run never reached its final
				// assembly, this is the initial empty list, giving [empty measures, timeout
				// messages].
				outputList=new ArrayList(outputArrayList);
				if(outputList==null || outputList.isEmpty() || outputList.size()<=0)
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}else{
					
					// Timeout messages are appended to the worker's own debug list object only in
					// debug mode; otherwise the caller gets the worker's partial output unchanged.
					if(outputList.size()==2 && debug){
						
						ArrayList alLst=(ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
			
		}
		return outputList;
	}
	
    
	public void run(){

		MBeanHome home = null;
		Context ctx = null;
		// A missing server name gives the lookup name weblogic.management.home.localhome.
		if(s_server==null || s_server.equals("")){
			s_server="localhome";
		}
		try{
			ctx=getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
			home = (MBeanHome) ctx.lookup("weblogic.management.home."+s_server);
			if(debug)
	  			debugArrayList.add(entity + ":getWLJDBCTest: context lookup created");
		}catch(NameNotFoundException nnf){
	  		if(debug){
	  			  logMessage=entity+":getWLJDBCTest: Please check the URL. Server name <b>"+ s_server+"</b> is not found";
	  			  logMessage=printOutStackTrace(logMessage,nnf);
	  			  debugArrayList.add(logMessage);
	  			  logMessage=null;
	  		}
	  		closeContext(ctx);
		}catch(CommunicationException ce){
	  		if(debug){
	  			logMessage=entity+":getWLJDBCTest: There is no server running at :"+ s_protocol+ "//"+ host+":"+ port+"";  			 
	  			logMessage=printOutStackTrace(logMessage,ce);
	  			debugArrayList.add(logMessage);
	  			logMessage=null;
	  		}
	  		closeContext(ctx);
		}catch(Exception e){
	  		if(debug){
	  			logMessage=entity+":getWLJDBCTest: Exception thrown while creating the Weblogic Context";
	  			logMessage=printOutStackTrace(logMessage,e);
	  			debugArrayList.add(logMessage);
	  			logMessage=null;
	  		}
	  		closeContext(ctx);
		}
		try{
		
			// Asks the management home for every MBean of type JDBCConnectionPoolRuntime on the
			// looked-up server.
			Set jdbcRuntimes = home.getMBeansByType("JDBCConnectionPoolRuntime");
				
			if( (jdbcRuntimes.size()==0 || jdbcRuntimes==null) && debug){
				debugArrayList.add(entity + ":getWLJDBCTest: There is  no JDBC pools ");
			}
		
			for (Iterator i = jdbcRuntimes.iterator(); i.hasNext(); ){
				
				JDBCConnectionPoolRuntimeMBean jcp = (JDBCConnectionPoolRuntimeMBean)i.next();            
				// Twelve comma-separated fields after the prefix, in the same order as the JMX
				// helper, so one parser can read output from either class.
				String output = "WLJDBCTest:"+ jcp.getName() + "," +
												jcp.getWaitingForConnectionCurrentCount() + "," +
												jcp.getMaxCapacity() + "," +
												jcp.getActiveConnectionsCurrentCount() + "," +
												jcp.getPoolState() + "," +
												jcp.getFailuresToReconnectCount() + "," +
												jcp.getConnectionsTotalCount() + "," +
												jcp.getConnectionDelayTime() + "," +
												jcp.getLeakedConnectionCount() +","+
												jcp.getActiveConnectionsHighCount()+","+
												jcp.getWaitingForConnectionHighCount()+","+
												jcp.getWaitSecondsHighCount();
				al_measures.add(output);
			}
			
			home = null;
			// A non-empty message means closing failed; closeContext is called a second time to
			// obtain the text that is logged.
			if(closeContext(ctx).trim().length() > 0)
	  			debugArrayList.add(closeContext(ctx));
		}catch(Exception e){
	  		if(debug){
	  			logMessage=entity + ":getWLJDBCTest: Exception thrown while processing MBeans<br>";
	  			logMessage=printOutStackTrace(logMessage,e);
	  			debugArrayList.add(logMessage);
	  			logMessage=null;
	  		}
	  		if(closeContext(ctx).trim().length() > 0)
	  			debugArrayList.add(closeContext(ctx));
		}
		// Both lists must be added before done is set, because the polling thread reads
		// outputArrayList as soon as it sees done.
		outputArrayList=new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done=true;
	
	}
	
	private ArrayList checkForTimeout(WLJDBCTestJSPHelper ct){
		ArrayList debugList=new ArrayList();
		ArrayList mainList=new ArrayList();
		String logMessage=null;
		
 		long totalSleepTime = 0L;
 		long sleepTime = 250L;	// Check every 250ms
 		// Converts seconds to milliseconds on the shared field; a second call would multiply
 		// again.
 		timeout*=1000;
 		do {		  	   
 			suspendForPeriod(sleepTime);
 		  if (done) {
	  			
	  			mainList.add(new Double(1));
	  			mainList.add(outputArrayList);
	  			return mainList;
	  		}
 		   totalSleepTime += sleepTime;
 		   // Checked only after each sleep, so a timeout of 0 still waits one 250 ms step before
 		   // stopping the worker.
 		   if ( totalSleepTime >= timeout ) {
 				
 				logMessage="Timed out and hence going to kill the thread :"+System.currentTimeMillis();
 				debugList.add(logMessage);
 				logMessage="";
 				// The worker is interrupted first so blocking calls may end, then forcibly
 				// stopped.
 				ct.interrupt();
 				Thread.yield();
 				logMessage=" Timed out and killed the thread :"+System.currentTimeMillis();
 				debugList.add(logMessage);
 				logMessage="";
 				ct.stop();

 				mainList.add(new Double(0));
 	  			mainList.add(debugList);
 	  			return mainList;
 	   
 		   	}
 			long nextSleepTime = sleepTime;
			// Shortens the last step so the total lands exactly on the timeout; with 600 ms the
			// steps are 250, 250, then 100.
			if ( timeout - totalSleepTime < nextSleepTime) 
			{
			    nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
	    } while (sleepTime > 0);
 		
		logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage="";
		ct.interrupt();
		Thread.yield();
		ct.stop();
			
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
		 
	}
	
	/**
	 * Sleeps until an absolute deadline; if woken early, it sleeps again for the time that
	 * remains, so each step lasts at least sleepPeriod.
	 */
	private void suspendForPeriod(long sleepPeriod) {
  		long currentTime;
  		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
  		while (sleepPeriod > 0) {
  		  try {
  		    java.lang.Thread.sleep(sleepPeriod);
  		  } catch (Exception e){
  		      System.out.println(e);
  		    }
  		  currentTime = System.currentTimeMillis();
  		  sleepPeriod = nextMeasureTime - currentTime;
  		}
  	}

	
	/**
	 * The returned text is the message, then the stack trace of ex as printStackTrace writes it.
	 * If writing fails,
	 * ex.toString() is returned instead.
	 */
	public String printOutStackTrace(String userMessage,Exception ex){
		 // The result starts with "[StackTrace] :", then the message and " :", then the trace
		 // text.
		 String message="[StackTrace] :"+userMessage+" :";
		String execptionMessage=null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);		    
			execptionMessage=sw.toString();	
			pw.close();     	 
          }catch(Exception e2) {
         	execptionMessage=ex.toString();	
        }
		
		return message + execptionMessage;
	}

}
