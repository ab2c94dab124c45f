/*
 * Gathers cache counters for stateful EJBs from a WebLogic server's runtime MBean server over a
 * JMX remote connection, with a time limit enforced by the calling thread.
 * getWLEJBCacheTestUsingJMX stores the settings in fields, starts this object as a thread, and
 * polls with checkForTimeout. run walks server, application, component and EJB runtime MBeans,
 * then appends [measures, debug messages] to outputArrayList before setting the volatile done
 * flag. Past the limit the thread is interrupted and stopped, and timeout messages are returned
 * instead. Each instance serves only one call, because a Thread starts only once.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLEJBCacheTestUsingJMXJSPHelper extends Thread {

	private String entity = this.getClass().getName();
	ArrayList outputArrayList =new ArrayList();
	ArrayList debugArrayList =new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector =null;
	public volatile boolean	done			= false;
	String host =null;
	int port =0;
	String serverName =null;
	String s_user =null;
	String s_password =null;
	String s_protocol =null;
	boolean debug = false;
	String logMessage=null;
	long timeout ;
	
	
	/**
	 * Closes the connector if present and discards any close error; called before connecting and
	 * on each exit path.
	 */
	protected void closeConnector(JMXConnector ctx) {
		try {
			if(ctx!=null) {
				ctx.close();
				ctx = null;
			}
		} catch (Exception r) {
		}
	}	
	
	public static void main(String args[]) {
		WLEJBCacheTestUsingJMXJSPHelper obj = new WLEJBCacheTestUsingJMXJSPHelper();
		System.out.println(obj.getWLEJBCacheTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true, 120));
	}
	
	
	/**
	 * Blocks up to timeout seconds and returns [measure strings, debug messages]. On timeout it
	 * returns a shallow copy, and in debug mode the timeout messages are merged into its debug
	 * list.
	 */
	public ArrayList getWLEJBCacheTestUsingJMX(String host,int s_port,String s_server,String s_user,String s_password,String s_protocol,boolean debug, long timeout) {
		
		this.host =host;
		this.port = s_port;
		this.serverName =s_server;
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
			if ( d ==  1) {
				outputList = this.outputArrayList;
			}
			else {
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
	 * Appends to the outputArrayList created with the object rather than replacing it, so the
	 * caller sees elements added in place.
	 */
	public void run() {
		String jndiroot = "/jndi/";
		String mserver = "weblogic.management.mbeanservers.runtime";
		
		try {
			// Targets the ServerRuntime MBean named by serverName, e.g.
			// "com.bea:Name=AdminServer,Type=ServerRuntime"; a malformed name ends the run with no
			// measures.
			service = new ObjectName("com.bea:Name=" + serverName +",Type=ServerRuntime");
			if(debug) {
				debugArrayList.add("<BR> Connected after authentication");
			} 		
		 } catch (MalformedObjectNameException e) {
			if ( debug )  {
				logMessage = "<BR>Acmemon Exception: ";
				logMessage =printOutStackTrace(entity+":"+logMessage, e);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			} 
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		} catch (Exception e) {
			if ( debug )  {
				logMessage = "<BR>Acmemon Exception:  User name and password provided in test configuration may not be correct.";
				logMessage =printOutStackTrace(entity+":"+logMessage, e);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}			
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		}

		try {
			closeConnector(connector);
			// The URL joins protocol, host and port with the path
			// "/jndi/weblogic.management.mbeanservers.runtime". Credentials travel under the JNDI
			// principal and credentials keys, and the provider package tells JMXConnectorFactory
			// where to look for the protocol handler.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol,host,port, jndiroot + mserver);			
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");      		connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			ObjectName[] appRT =	(ObjectName[])connection.getAttribute(service, "ApplicationRuntimes"); 
			int appLength =appRT.length;
			// Walks ApplicationRuntimes and then each application's ComponentRuntimes; only
			// components of type EJBComponentRuntime are searched for EJBs.
			for (int x=0; x< appLength; x++) {	
					if(debug) {
						debugArrayList.add("Application name: " + ((String)connection.getAttribute(appRT[x], "Name")));
					}
					ObjectName[] compRT =	(ObjectName[])connection.getAttribute(appRT[x], "ComponentRuntimes");
					int compLength=compRT.length;			
					for (int y=0; y< compLength; y++) {
						String componentType= (String)connection.getAttribute(compRT[y], "Type");
						if(debug) {							
							debugArrayList.add("  Component name: " + ((String)connection.getAttribute(compRT[y], "Name")));	
							debugArrayList.add("Type   : " +( componentType.toString()));
						}	
						if (componentType.toString().equals("EJBComponentRuntime")) {	
									ObjectName[] ejbRTs =	(ObjectName[])connection.getAttribute(compRT[y], "EJBRuntimes");
									int ejbLength = ejbRTs.length;	
									for (int z=0; z<ejbLength; z++) {
										String ejbName=(String)connection.getAttribute(ejbRTs[z], "Name"); 
										String ejbType=(String)connection.getAttribute(ejbRTs[z], "Type");
										// Only EJB runtimes of type StatefulEJBRuntime are read
										// for a CacheRuntime; other types add nothing to the
										// measures.
										if ("StatefulEJBRuntime".equals(ejbType)) {
										ObjectName myCacheRuntime= (ObjectName)connection.getAttribute(ejbRTs[z],"CacheRuntime");
										// Each counter becomes text by concatenation, so a null
										// attribute shows as "null"; the line reads
										// "WLEJBCacheTest:<ejb>,activations,passivations,currently
										// cached,hits,accesses".
										String ActivationCount= (""+connection.getAttribute(myCacheRuntime,"ActivationCount"));
										String PassivationCount= (""+connection.getAttribute(myCacheRuntime,"PassivationCount"));
										String CachedBeansCurrentCount= (""+connection.getAttribute(myCacheRuntime,"CachedBeansCurrentCount"));
										
										
 										String CacheHitCount= (""+connection.getAttribute(myCacheRuntime,"CacheHitCount"));
										String CacheAccessCount= (""+connection.getAttribute(myCacheRuntime,"CacheAccessCount"));
										al_measures.add("WLEJBCacheTest:"+ ejbName + "," + ActivationCount + ","+ PassivationCount + "," + CachedBeansCurrentCount + "," + CacheHitCount + "," + CacheAccessCount);
										
										
										 } 
										 if(debug) {	
												debugArrayList.add(" No EJB Cache runtimes ,output will be empty");
											} 						
						}
					} 
				}
			}
			closeConnector(connector);
		} catch (Exception e) {
			// Failures during the walk are logged without returning, so measures collected before
			// the failure are still published below.
			if ( debug )  {
				logMessage = "Acmemon exception  :";
				logMessage =printOutStackTrace(entity+":"+logMessage, e);
				debugArrayList.add(logMessage+"");
				logMessage = null;
			}
			closeConnector(connector);
		}
		// Both elements are added before done is set, so the poller finds [measures, debug] once
		// done is true.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}
	


	/**
	 * Polls done in 250 ms steps against timeout converted to milliseconds. It returns [Double 1,
	 * outputArrayList] when done, or [Double 0, timeout messages] after interrupting and stopping
	 * ct; a timeout of 2 allows 2000 ms, or 8 steps.
	 */
	private ArrayList checkForTimeout(WLEJBCacheTestUsingJMXJSPHelper ct){
		long nextSleepTime;
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		final long SLEEP_INCREMENT	= 250;
		long totalSleepTime = 0L;
		long sleepTime		= SLEEP_INCREMENT;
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
	 * Sleeps until a deadline fixed at entry, sleeping again for the remaining time after an early
	 * or interrupted wake.
	 */
	private void suspendForPeriod( long	sleepPeriod ) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		while (true) {
			if
				(sleepPeriod <= 0)						// negative sleep times not permitted
				return;
			try	{
				Thread.sleep( sleepPeriod );
			}
			catch( Exception	exception ) {
				System.out.println(exception);
			}
			currentTime		= System.currentTimeMillis();
			sleepPeriod	= nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns "[StackTrace] :<message> :" followed by the printed stack trace, or by ex.toString()
	 * if printing fails.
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
