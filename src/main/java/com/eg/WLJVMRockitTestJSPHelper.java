/*
 * Collects JRockit JVM heap, nursery, garbage-collection and processor-load figures from a
 * WebLogic server through a JNDI lookup of its MBean home. The lookup runs on this object's own
 * thread so the caller can stop waiting after a timeout. getWLJrockitTestStats stores the
 * connection settings in fields, starts run, then polls in checkForTimeout until run sets the
 * volatile done flag or the time runs out. Every exit from run leaves outputArrayList as a
 * two-element list, measures then debug messages, before done is set; as a Thread, each instance
 * can be started only once.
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
import weblogic.management.runtime.JRockitRuntimeMBean;

public class WLJVMRockitTestJSPHelper extends Thread{

	/**
	 * Class name, used as the prefix of debug messages.
	 */
	private String entity				= this.getClass().getName();
	Set runtimes 						= null;	
	/**
	 * Result read by the caller: element 0 is the measures list and element 1 the debug list; run
	 * assigns a fresh list on success, so it is read only once done is true.
	 */
	ArrayList outputArrayList 			= new ArrayList();
	ArrayList debugArrayList			= new ArrayList();
	ArrayList al_measures 				= new ArrayList();
	
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Set last on every exit path of run; volatile, so the polling thread sees the results written
	 * before it.
	 */
	public volatile boolean done = false;
	
	
	
	 String host			= null;
	 String port			= null;
	 String s_server		= null;
	 String s_user			= null;
	 String s_password		= null;
	 String s_protocol		= null;
	 boolean debug			= false;
	 String  logMessage		= null;	
	 /**
	  * Given in seconds; checkForTimeout multiplies it by 1000 in place, so afterwards it holds
	  * milliseconds.
	  */
	 long timeout;

	/**
	 * Builds a WebLogic JNDI context for the provider URL, with the user and password as security
	 * principal and credentials; connection or login failures arrive as NamingException subclasses
	 * that run catches separately.
	 */
	protected Context getInitialContext(String url,String s_user,String s_pass) throws NamingException{
		//The InitialContext is returned based on the URL passed
		Environment mv_env = new Environment();
		mv_env.setProviderUrl(url);
		mv_env.setSecurityPrincipal(s_user);
		mv_env.setSecurityCredentials(s_pass);
		Context ic = mv_env.getInitialContext();
		return(ic);
	}

	/**
	 * Returns an empty string on success or for a null ctx, and an error text if close throws, so
	 * callers add to the debug list only when the trimmed result is non-empty.
	 */
	protected String closeContext(Context ctx){
		if(ctx != null){
			try
			{
				ctx.close();
				ctx = null ; 
			}
			catch(Exception e){
				return entity+":closeContext: Error in Context close";
			}
		}
		return "";
	}
	
	public static void main(String[] args) {
		
		WLJVMRockitTestJSPHelper obj = new WLJVMRockitTestJSPHelper();
		ArrayList x= obj.getWLJrockitTestStats("192.168.8.243", "7001","weblogic","<password>","AdminServer","t3",true, 120);
		System.out.println(x);
		x= obj.getWLJrockitTestStats("192.168.9.166", "7001","weblogic","<password>","AdminServer","t3",true, 120);
		System.out.println(x);
		
		 
		
	}
	
	/**
	 * On a timeout (marker 0.0) the caller copies whatever run had published: if that copy already
	 * holds its two entries, the timeout messages go into its debug list only with debug on; if it
	 * is empty, an empty measures list plus the timeout messages is returned regardless of debug.
	 */
	public ArrayList getWLJrockitTestStats(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol, boolean debug, long timeout ){		
		this.host = host;
		this.port  = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// The fields above must be set before this, because run reads them on the new thread.
		this.start();

		ArrayList outputList 			= new ArrayList();
		ArrayList outList = null;
		outList = checkForTimeout(this);
		if(outList != null && !(outList.isEmpty()) && outList.size() > 0)
		{
			double d = ((Double)outList.get(0)).doubleValue();
			// 1.0 marks a normal finish; the list returned is the thread's own outputArrayList.
			if(d == 1.0){
				//the thread is running fine and results are got from the thread 
				outputList  = outputArrayList;
			} else {
				//d == 0 code, the thread has timed out and killed
				ArrayList al = (ArrayList) outList.get(1);
				outputList  = new ArrayList(outputArrayList);
				if (outputList != null && !(outputList.isEmpty()) && outputList.size() > 0) {

					if(outputList.size() == 2) {
						if(debug) {
							ArrayList alLst = (ArrayList)outputList.get(1);
							// The copy shares its elements, so this appends to the thread's own
							// debug list.
							alLst.addAll(al);
						}
					}
				}
				else {
					outputList.add(new ArrayList());
					outputList.add(al);
				}

			}
		}
		return outputList ;
	}

/**
 * Looks up the server's MBean home, gathers every JRockitRuntime MBean and turns each into one
 * line of seven comma-separated values. Each failure adds a debug message when debug is on,
 * publishes [empty list, debug list] and sets done before returning.
 */
public void run(){
		     MBeanHome home = null;
		  	 Context ctx = null;
		     if(s_server == null || s_server.equals("")){
		    	 // A null or empty server name falls back to this name for the lookup.
		    	 s_server="localhome";
		     }
		     
		     try{
			    ctx = getInitialContext(s_protocol+"://"+host+":"+port, s_user,s_password);
				home = (MBeanHome)ctx.lookup("weblogic.management.home."+s_server);
				runtimes = home.getMBeansByType("JRockitRuntime");
				// With no JRockit runtime there is nothing to measure, so this ends like a
				// failure, with an empty measures list.
				if(runtimes == null || runtimes.size() == 0){
					if (debug) {
						debugArrayList.add(entity +":getWLJrockitTestStats: <BR>" +" no JRockitRuntime "+"<BR>");
					}
				if(closeContext(ctx).trim().length() > 0){
						debugArrayList.add(closeContext(ctx));
					}
					outputArrayList.add(new ArrayList());
					outputArrayList.add(debugArrayList);
					 done = true;
					 return;
				}
						
				
								
				if (debug) {
					debugArrayList.add(entity +":getWLJrockitTestStats: context lookup created");
				}
		    }
		     catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity +":getWLJrockitTestStats Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage,npe);
				debugArrayList.add(logMessage);
                logMessage = null;
			}
			if(closeContext(ctx).trim().length() > 0){
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity +":getWLJrockitTestStats: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
				logMessage = printOutStackTrace(logMessage,nnf);
				debugArrayList.add(logMessage);
                logMessage = null;
			}
			if(closeContext(ctx).trim().length() > 0){
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity +":getWLJrockitTestStats: There is no server running at :"+s_protocol+"//"+host+":"+port+" : ";
				logMessage = printOutStackTrace(logMessage,ce);
				debugArrayList.add(logMessage);
                logMessage = null;
			}
			if(closeContext(ctx).trim().length() > 0){
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}

		catch (Exception e) {
			if (debug) {
				logMessage = entity +":getWLJrockitTestStats: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
                logMessage = null;
			}
			if(closeContext(ctx).trim().length() > 0){
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;		
		}
		
	try{ 	
		Iterator i = runtimes.iterator();
		while (i.hasNext()) {
			JRockitRuntimeMBean crt = (JRockitRuntimeMBean)i.next();
			String TotalHeap = Long.toString(crt.getTotalHeap());
			String UsedHeap = Long.toString(crt.getUsedHeap());
			String FreeHeap = Long.toString(crt.getFreeHeap());
			String TotalNurserySize =Long.toString(crt.getTotalNurserySize());
			String TotalGarbageCollectionCount = Long.toString(crt.getTotalGarbageCollectionCount());
			String TotalGarbageCollectionTime = Long.toString(crt.getTotalGarbageCollectionTime());
			String JvmProcessorLoad = Double.toString(crt.getJvmProcessorLoad());
			// Example: total 512, used 200, free 312, nursery 64, 10 collections, time 350, load
			// 0.25 gives "WLJrockitTest:512,200,312,64,10,350,0.25".
			al_measures.add("WLJrockitTest:"+TotalHeap+","+UsedHeap+","+FreeHeap+","+TotalNurserySize+","+TotalGarbageCollectionCount+","+TotalGarbageCollectionTime+","+JvmProcessorLoad);
	            }
	        
		home = null;
		if(closeContext(ctx).trim().length() > 0){
			debugArrayList.add(closeContext(ctx));
		}
	}
	catch(Exception e){
		if (debug) {
			logMessage = entity +":"+" getWLJrockitTestStats Exception thrown while processing MBeans<br>";
			logMessage = printOutStackTrace(logMessage,e);
			debugArrayList.add(logMessage);
			logMessage = null;
		}
		if(closeContext(ctx).trim().length() > 0){
			debugArrayList.add(closeContext(ctx));
		}
		outputArrayList.add(new ArrayList());
		outputArrayList.add(debugArrayList);
		
			done = true;
			return;		
		
	}
	// The complete pair is assigned before done is set, so a caller that sees done reads it whole.
	outputArrayList = new ArrayList();
	outputArrayList.add(al_measures);
	outputArrayList.add(debugArrayList);
	done = true;
}

/**
 * Polls done every 250 ms; with timeout 120 the limit is 120000 ms, and once the 480th poll still
 * finds done false the thread is interrupted and stopped. Returns [1.0, outputArrayList] on a
 * finish or [0.0, timeout messages].
 */
private ArrayList checkForTimeout(WLJVMRockitTestJSPHelper ct) {
	ArrayList debugList = new ArrayList();
	ArrayList mainList = new ArrayList();

	String logMessage = null;
	long 	sleepTime = 250;
	long	totalSleepTime = 0;

	timeout *= 1000;

	do
	{
		suspendForPeriod(sleepTime);

		if(done)
		{
			mainList.add(new Double(1.0));
			mainList.add(outputArrayList);
			return mainList;
		}

		totalSleepTime += sleepTime;

		if(totalSleepTime >= timeout)
		{
			logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
			debugList.add(logMessage);
			logMessage = "";


			// interrupt may wake run from a blocking call; stop then ends the thread outright.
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
		// Shortens the last sleep so the total does not pass the limit; with 100 ms left the next
		// sleep is 100 ms.
		if((timeout - totalSleepTime) < nextSleepTime)
		   nextSleepTime = (timeout - totalSleepTime);
		sleepTime = nextSleepTime;
	} while(sleepTime > 0);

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
     * Sleeps until the period has passed on the wall clock, sleeping again for the remainder if
     * woken early; asked for 250 and interrupted after 100, it sleeps about 150 more. The
     * interruption is only printed.
     */
    private void suspendForPeriod(long sleepPeriod)
    {
       long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
       long currentTime;

       while(sleepPeriod > 0)
       {
          try
          {
	     Thread.sleep(sleepPeriod);
	  }
	  catch(Exception e)
	  {
	     System.out.println(e);
	  }

          currentTime = System.currentTimeMillis();
          sleepPeriod = nextMeasureTime - currentTime;
       }
    }

/**
 * Returns "[StackTrace] :", the message and " :" followed by the full printed stack trace, or the
 * exception's toString if writing the trace fails.
 */
public String printOutStackTrace(String userMessage,Exception ex) {
	String header = "[StackTrace] :"+userMessage+" :";
	String execptionMessage = null;
	try {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		execptionMessage = sw.toString();
		pw.close();
	} catch (Exception e) {
		execptionMessage = ex.toString();		
	}
      return header + execptionMessage;
	}
}
