/*
 * Collects EJB cache statistics from a WebLogic server through its MBeanHome, with a time limit
 * enforced by the calling thread. getWLEJBLockTest stores the connection settings in fields,
 * starts this object as a thread, and then polls through checkForTimeout. Polling ends when run
 * sets the volatile done flag or the limit passes; in the second case the thread is interrupted
 * and stopped. run publishes its result in outputArrayList, and the caller returns that list or a
 * copy merged with timeout messages. Each instance can serve only one call, because a Thread can
 * be started only once.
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
import weblogic.management.runtime.EJBCacheRuntimeMBean;

public class WLEJBCacheTestJSPHelper extends Thread {

	private String entity = this.getClass().getName();
	Set runtimes=null;
	ArrayList outputArrayList =new ArrayList();
	ArrayList debugArrayList =new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector =null;
	public volatile boolean	done			= false;
	String host =null;
	String port =null;
	String s_server =null;
	String s_user =null;
	String s_password =null;
	String s_protocol =null;
	boolean debug = false;
	String logMessage=null;
	long timeout ;
	
	protected Context getInitialContext(final String url, final String s_user, final String s_pass ) throws NamingException {
	
			Environment env = new Environment();
			env.setProviderUrl(url);
			env.setSecurityPrincipal(s_user);
			env.setSecurityCredentials(s_pass);
			return env.getInitialContext();
	}
	
	
	/**
	 * Returns an empty string when ctx is null or closes cleanly, and an error message when close
	 * throws, so callers append the result to the debug list only when it has non-blank text.
	 */
	protected String closeContext(Context ctx) {
		try {
			if(ctx!=null) {
				ctx.close();
				ctx = null;
			}
		} catch (Exception r) {
			return entity+":closeContext: Error in Context close";
		}
		return "";
	}	
	
	public static void main(String args[]) {
		WLEJBCacheTestJSPHelper obj = new WLEJBCacheTestJSPHelper();
		System.out.println(obj.getWLEJBLockTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true, 120));
	}
	
	
	/**
	 * Blocks the caller until the worker finishes or timeout seconds pass; index 0 of the result
	 * holds measure strings and index 1 holds debug messages.
	 */
	public ArrayList getWLEJBLockTest(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug, long timeout) {
		
		this.host =host;
		this.port = s_port;
		this.s_server =s_server;
		this.s_user = s_user;
		this.s_password=s_password;
		this.s_protocol = s_protocol;
		this.debug=debug;
		this.timeout = timeout;
		this.start();
		ArrayList outputList = new ArrayList();
		ArrayList outList = checkForTimeout(this);
		if( (null!=outList) && (!outList.isEmpty()) && (outList.size()>0)){
			double d = ((Double)outList.get(0)).doubleValue();
			// Flag 1 means run finished in time, so the worker's own list is returned unchanged.
			if ( d ==  1) {
				outputList = this.outputArrayList;
			}
			else {
				// On timeout outList holds the timeout messages. The copy is shallow, so in debug
				// mode they are appended to the worker's own debug list; if the worker had
				// published nothing, the result becomes [empty measures, timeout messages]
				// whatever debug is.
				ArrayList al = (ArrayList)outList.get(1);
				outputList = new ArrayList(this.outputArrayList);
				if( (null!=outputList) && (!outputList.isEmpty()) && (outputList.size()>0)){
					if(outputList.size()==2){
						if(debug) {
							ArrayList alLst = (ArrayList)outputList.get(1);
							alLst.addAll(al);
						}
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
	 * Worker body executed by start(). The list is assigned before done is set, so once the poller
	 * sees done it reads a complete list.
	 */
	public void run() {
		Iterator i ;
		MBeanHome home =null;
		Context ctx =null;
		EJBCacheRuntimeMBean ecr;
		Set ejbCacheRuntimes = null;
		
		// A null or empty server name falls back to "localhome", giving the lookup name
		// "weblogic.management.home.localhome".
		if(s_server==null || s_server.equals("")) {
			s_server="localhome";	
		}	
		try {
			ctx =getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
			home = (MBeanHome)ctx.lookup("weblogic.management.home." + s_server);
			ejbCacheRuntimes = home.getMBeansByType("EJBCacheRuntime");					
			if(debug) {
				debugArrayList.add(entity+":getWLEJBLockTest: context lookup created");
			} 
			// Every early exit leaves outputArrayList as [empty measures, debug messages] and
			// sets done.
			if( (null==ejbCacheRuntimes) || (ejbCacheRuntimes.size()==0) ) {
				if(debug) {
					debugArrayList.add(entity+":getWLEJBLockTest: <BR> no EJBs deployed "+"<BR>");
				}
				if(closeContext(ctx).trim().length()>0)
					debugArrayList.add(closeContext(ctx));
				outputArrayList = new  ArrayList();
				outputArrayList.add(new  ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity+":getWLEJBLockTest Exception: User may not have sufficient permission ";
				logMessage =printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			
			done = true;
			return;
		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity+":getWLEJBLockTest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
				logMessage =printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}		
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		 catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity+":getWLEJBLockTest: There is no server running at :"+s_protocol+"//"+host+":"+port+" : ";
				logMessage =printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}		
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}		
		 catch (Exception e) {
			if ( debug )  {
				logMessage = entity+":getWLEJBLockTest: Exception thrown while creating the Weblogic Context ";
				logMessage =printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}

		try {
			// The ServerRuntime set is only tested for null; a null result ends the run with no
			// measures.
			Set serverRuntimes = home.getMBeansByType("ServerRuntime");
			if (serverRuntimes == null) {
				if(closeContext(ctx).trim().length()>0)
					debugArrayList.add(closeContext(ctx));
				outputArrayList = new ArrayList();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}		  
			i = ejbCacheRuntimes.iterator();
			// Each cache MBean yields one line, e.g. "WLEJBCacheTest:MyBean,3,1,2,40,50" for
			// activations, passivations, beans currently cached, cache hits and cache accesses.
			while(i.hasNext()){
				ecr = (EJBCacheRuntimeMBean)i.next();
				al_measures.add("WLEJBCacheTest:"+ ecr.getName() + "," + ecr.getActivationCount() + ","+ ecr.getPassivationCount() + "," + ecr.getCachedBeansCurrentCount() + "," + ecr.getCacheHitCount() + "," + ecr.getCacheAccessCount());
			}
			home=null;
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
		}catch (Exception e) {
			if (debug) {
				logMessage = entity+": getWLEJBLockTest Exception thrown while processing MBeans<br>";
				logMessage =printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}
			if(closeContext(ctx).trim().length()>0)
				debugArrayList.add(closeContext(ctx));
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	/**
	 * Polls done every 250 ms against a limit in milliseconds, returning [Double 1,
	 * outputArrayList] on completion or [Double 0, timeout messages] after interrupting and
	 * stopping ct. A timeout of 120 becomes 120000 ms, reached after 480 steps.
	 */
	private ArrayList checkForTimeout(WLEJBCacheTestJSPHelper ct){
		long nextSleepTime;
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		final long SLEEP_INCREMENT	= 250;
		long totalSleepTime = 0L;
		long sleepTime		= SLEEP_INCREMENT;
		// Converts seconds to milliseconds in the field itself, so this must run once per
		// instance.
		timeout = timeout *1000;
		while (true) {
			suspendForPeriod(sleepTime);				// suspend this thread
			if (done) {
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime	+= sleepTime;
			if (totalSleepTime >= timeout){
				logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage ="";
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage ="";
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			nextSleepTime	= sleepTime;
			// Shortens the last step to the time remaining so the total does not pass the limit.
			if (((timeout - totalSleepTime) < nextSleepTime))
				nextSleepTime	= (timeout - totalSleepTime);
			sleepTime	= nextSleepTime;
			if (sleepTime <= 0) {				// negative sleep times not permitted
				logMessage = " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage ="";
				ct.interrupt();
				Thread.yield();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;				
				}
		}   
	}
		
	/**
	 * Sleeps until a deadline fixed at entry, recomputing the remainder after each wake; asked for
	 * 250 ms and woken after 100, it sleeps about 150 more. Exceptions from sleep are printed and
	 * do not end the wait.
	 */
	private void suspendForPeriod( long	sleepPeriod ) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		while (true) {
			if (sleepPeriod <= 0)						// negative sleep times not permitted
				return;
			try	{
				Thread.sleep( sleepPeriod );
			} catch( Exception	exception ) {
				System.out.println(exception);
			}
			currentTime		= System.currentTimeMillis();
			sleepPeriod	= nextMeasureTime - currentTime;
		}
	}
	
	/**
	 * Returns "[StackTrace] :<message> :" followed by the printed stack trace, or by ex.toString()
	 * if printing the trace throws.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
	String userMessageLog = "[StackTrace] :"+userMessage+" :";
	String execptionMessage  = null;
	try{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		execptionMessage = sw.toString();
		pw.close();
	}
	catch(Exception e2){
	execptionMessage = ex.toString();
	
	}
	return userMessageLog + execptionMessage;
	}

}
