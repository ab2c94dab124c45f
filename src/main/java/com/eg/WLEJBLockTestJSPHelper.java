/*
 * Collects EJB locking statistics from a WebLogic server's EJBLockingRuntime MBeans on a worker
 * thread while the calling thread waits with a time limit. getWLEJBLockTest stores the connection
 * settings in fields and starts this object as a thread running run. It then calls
 * checkForTimeout, which polls the volatile done flag until run finishes or the limit passes, in
 * which case it interrupts and stops the worker. The result is a two-element list: measure strings
 * followed by debug messages. Because start is called on this very object, each instance can serve
 * one call only, since a second start throws IllegalThreadStateException.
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
import weblogic.management.runtime.EJBLockingRuntimeMBean;

public class WLEJBLockTestJSPHelper extends Thread {

/**
 * Class name used as the prefix of every debug message.
 */
private String entity = this.getClass().getName();

/**
 * Holds [measures, debug] once run exits; until then it is the empty list created here, which the
 * timeout path in getWLEJBLockTest relies on.
 */
ArrayList outputArrayList = new ArrayList();

ArrayList debugArrayList = new ArrayList();

ArrayList al_measures = new ArrayList();

ObjectName service;

MBeanServerConnection connection;

JMXConnector connector = null;

 /**
  * Volatile so that the polling thread in checkForTimeout sees the worker's final write without
  * other synchronization.
  */
 public volatile boolean done=false;

	String host=null;
	String port=null;
	String s_server=null;
	String s_user=null;
	String s_password=null;
	String s_protocol=null;

    boolean debug=false;
	String logMessage =null;
	/**
	 * Given in seconds; checkForTimeout multiplies it to milliseconds in place.
	 */
	long timeout;

    /**
     * Builds a WebLogic JNDI environment from the provider URL and credentials; failures surface
     * as NamingException subtypes that run's catch blocks tell apart.
     */
    protected Context getInitialContext(String url, String s_user, String s_pass)
      throws NamingException {
           Environment env = new Environment();
           env.setProviderUrl(url);
           env.setSecurityPrincipal(s_user);
           env.setSecurityCredentials(s_pass);
					 return env.getInitialContext();
    }

	/**
	 * Returns an empty string when the context is null or closes normally, and an error message
	 * otherwise; callers log only a result whose trimmed length is above zero.
	 */
	protected String  closeContext(Context ctx) {
    if(ctx != null) {
      try { 
      ctx.close();
      ctx = null;
      } catch(Exception e) { return entity+":closeContext: Error in Context close"; }
    }
    return "";
  }

	 public static void main (String args[]){
	 		 WLEJBLockTestJSPHelper obj=new WLEJBLockTestJSPHelper();
			 System.out.println(obj.getWLEJBLockTest("192.168.8.243","8001","weblogic","<password>","MServer1","t3",true,120));
	 }
		/**
		 * Returns [measures, debug]; timeout is in seconds and also bounds how long this call
		 * blocks.
		 */
		public ArrayList getWLEJBLockTest(String host,String s_port,String s_user, String s_password,String s_server,String s_protocol,boolean debug,long timeout ) {
	 		this.host=host;
	 		this.port=s_port;
	 		this.s_server=s_server;
	 		this.s_user=s_user;
	 		this.s_password=s_password;
	 		this.s_protocol=s_protocol;
	 		this.debug=debug;
	 		this.timeout=timeout;
			start();
			ArrayList outputList = new ArrayList();
			// Blocks here until run sets done or the timeout expires; the first element of the
			// result is 1 for finished and 0 for timed out.
			ArrayList outList = checkForTimeout(this);
			if(outList!=null && !outList.isEmpty() && outList.size()>0 ){
				double d =(Double)outList.get(0);
				if(d==1){
					outputList = outputArrayList;
				}else{
					ArrayList al = (ArrayList)outList.get(1);
					// On timeout run has normally not reached its final assignment, so this copy
					// is usually empty and the else branch builds [empty measures, timeout
					// messages].
					outputList = new ArrayList(outputArrayList);
					if(outputList!=null && !outputList.isEmpty() && outputList.size()>0 ){
						// If run did publish a two-element list, the timeout messages are added to
						// its debug list, but only with debug on.
						if(outputList.size()==2&&debug){
							ArrayList alLst = (ArrayList)outputList.get(1);
							alLst.addAll(al);
						}
					}else{
						outputList.add(new ArrayList());
						outputList.add(al);
					}
				}
			}
			return outputList;

		}

	/**
	 * Looks up the server's MBeanHome over JNDI and records one line per EJBLockingRuntime MBean.
	 * Every exit replaces outputArrayList with [measures, debug], and the error exits leave
	 * measures empty. Every exit sets done, so after an error the caller uses this list at once.
	 */
	public void run(){
		MBeanHome home=null;
    Context ctx = null;
	Set ejbLockRuntimes = null;
	// A blank server name becomes "localhome" before it forms the JNDI name
	// weblogic.management.home.<server>.
	if(s_server==null || s_server.equals("")){
	s_server ="localhome" ;
	}
	
	try
    {
			ctx = getInitialContext(s_protocol+"://"+ host +":" + port,s_user, s_password);
	 		home = (MBeanHome)ctx.lookup("weblogic.management.home."+s_server);
	 		ejbLockRuntimes =home.getMBeansByType("EJBLockingRuntime");
	 		// A null or empty set is reported as no EJBs deployed and returns an empty measures
	 		// list.
	 		if((ejbLockRuntimes ==null) || (ejbLockRuntimes .size() == 0)){
	 						if(debug) {
				 				debugArrayList.add(entity+":getWLEJBLockTest: <BR>"+" no EJBs deployed "+"<BR>");
                                        }
						if(closeContext(ctx).trim().length() >0 ) {
							debugArrayList.add(closeContext(ctx));
						}
						outputArrayList = new ArrayList();
						outputArrayList.add(new ArrayList());
						outputArrayList.add(debugArrayList);
							done = true;
							return;
	 		}else{
			
			if(debug) debugArrayList.add(entity+":getWLEJBLockTest: context lookup created");
			}
	}//end try
	catch(NoPermissionException npe) {

			// These three NamingException subtypes must be caught before the general Exception
			// handler, or their specific messages would never be chosen.
			if(debug) {
			logMessage = entity+":getWLEJBLockTest Exception: User may not have sufficient permission ";
			logMessage = printOutStackTrace(logMessage,npe);
			debugArrayList.add(logMessage);
			logMessage = null;
			}

    if(closeContext(ctx).trim().length() >0 ) {
		debugArrayList.add(closeContext(ctx));
	}
		outputArrayList = new ArrayList();
		outputArrayList.add(new ArrayList());
		outputArrayList.add(debugArrayList);
			done = true;
			return;
    } catch(NameNotFoundException nnf) {

      if(debug) {
			logMessage = entity+":getWLEJBLockTest: Please check the URL. Server name <b>" + s_server+"</b> is not found :";
			logMessage = printOutStackTrace(logMessage,nnf);
			debugArrayList.add(logMessage);
			logMessage = null;
			}
      
    if(closeContext(ctx).trim().length() >0 ) {
		debugArrayList.add(closeContext(ctx));
	}
	outputArrayList = new ArrayList();
	outputArrayList.add(new ArrayList());
	outputArrayList.add(debugArrayList);
		done = true;
		return;
    } catch(CommunicationException ce) {

      if(debug) {
			logMessage = entity+":getWLEJBLockTest: There is no server running at :"+ s_protocol+"//" + host+":"+port+" : ";
			logMessage = printOutStackTrace(logMessage,ce);
			debugArrayList.add(logMessage);
			logMessage = null;			
      }
    
  if(closeContext(ctx).trim().length() >0 ) {
	debugArrayList.add(closeContext(ctx));
   }
	outputArrayList = new ArrayList();
	outputArrayList.add(new ArrayList());
	outputArrayList.add(debugArrayList);
		done = true;
		return;
    } catch(Exception e) {
			  if(debug) {
        logMessage = entity+":getWLEJBLockTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
				}
    if(closeContext(ctx).trim().length() >0 ) {
	debugArrayList.add(closeContext(ctx));
	}
	outputArrayList = new ArrayList();
	outputArrayList.add(new ArrayList());
	outputArrayList.add(debugArrayList);
		 done = true;
		 return;
    }//end catch

	 try { 
	 		// The ServerRuntime set is only checked for null; its contents are not otherwise used.
	 		Set serverRuntimes = home.getMBeansByType("ServerRuntime");
			
			if(serverRuntimes == null) {


			if(closeContext(ctx).trim().length() >0 ) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
				done = true;
				return;
	 		}

			// Iterates the set fetched in the first try block; each MBean yields one line, e.g.
			// "WLEJBLockTest:myBean,3,120,0,5" for current lock entries, lock manager accesses,
			// timeouts and waiters.
			for (Iterator i = ejbLockRuntimes .iterator(); i.hasNext(); ) {

	     		EJBLockingRuntimeMBean elr = (EJBLockingRuntimeMBean)i.next();

		       			al_measures.add("WLEJBLockTest:"+elr.getName()+","+elr.getLockEntriesCurrentCount()+","+elr.getLockManagerAccessCount()+","+elr.getTimeoutTotalCount()+","+elr
							.getWaiterTotalCount());

	 		}
			home = null;


			if(closeContext(ctx).trim().length() >0 ) { 
				debugArrayList.add(closeContext(ctx));
			} 
        
	 	}catch(Exception e) {
			if(debug) {
			logMessage = entity+":getWLEJBLockTest Exception thrown while processing MBeans<br>";
			logMessage = printOutStackTrace(logMessage,e);
			debugArrayList.add(logMessage);
			logMessage = null;						
			}

			if(closeContext(ctx).trim().length() >0 ) {
				debugArrayList.add(closeContext(ctx));
			}
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
	 	}
		
		// Reached only when every MBean was read, so the measures list is complete.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		done = true;
	}
	 /*
	 *
	 * @description checking for timeouts
	 *
	 */

	  private ArrayList checkForTimeout(WLEJBLockTestJSPHelper ct){
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;

		// Seconds become milliseconds, e.g. 120 gives 120000, which at 250 ms per poll allows up
		// to 480 polls.
		timeout *= 1000;
		do {
							suspendForPeriod(sleepTime);
							if(done){
								mainList.add(new Double(1));
								mainList.add(outputArrayList);
								return mainList;
							}
							else { 
							totalSleepTime += sleepTime;
							if(totalSleepTime >= timeout)
							{													
									logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
									debugList.add(logMessage);
									logMessage ="";
									ct.interrupt();
				     			Thread.yield();

									logMessage = " Timed out and killed the thread :" +System.currentTimeMillis();
									debugList.add(logMessage);
									logMessage ="";
									ct.stop();
									mainList.add(new Double(0));
									mainList.add(debugList);
									return mainList ;
							}
								// The last slice is shortened so the total lands on the limit;
								// with a limit of 1100 ms, four 250 ms polls reach 1000 and the
								// fifth sleeps only 100.
								long nextSleepTime = ( sleepTime < (timeout-totalSleepTime) ? sleepTime:(timeout-totalSleepTime));
								sleepTime =  nextSleepTime;
						}
		} while(sleepTime > 0);
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage ="";
		ct.interrupt();
    Thread.yield();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList ;
	 }

 /**
  * Sleeps until a fixed deadline, re-sleeping the remainder if woken early; an interrupt is
  * printed and the wait continues.
  */
 private void suspendForPeriod(long sleepPeriod) {

            long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
            long currentTime;

            while(sleepPeriod > 0) {
                try {
                    Thread.sleep(sleepPeriod);
                } catch(Exception e) {
             	      System.out.println(e);
                }
                currentTime = System.currentTimeMillis();
                sleepPeriod = nextMeasureTime - currentTime;
            }
        }
		/**
		 * Returns the message, then the stack trace text. If writing it fails, returns
		 * ex.toString().
		 */
		public String printOutStackTrace(String userMessage,Exception ex) {
		String execptionMessage = null;
		String stackTitle = "[StackTrace] :" + userMessage+" :";
		String stackMessage  = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			stackMessage = sw.toString();
			execptionMessage = stackMessage;
			pw.close();
			stackMessage = null;
			sw = null;
			pw = null;

		}
		catch(Exception e) {
			execptionMessage = ex.toString();
		}
		return stackTitle + execptionMessage;
	}
 }
