/*
 * Reads JRockit heap, nursery, garbage-collection and processor-load attributes from a WebLogic
 * server over a remote JMX connection, on this object's own thread so the caller can stop waiting
 * after a timeout. getWLJVMRockitTestUsingJMX sets the connection fields, starts run and polls in
 * checkForTimeout until run sets the volatile done flag or the time runs out. run fills
 * al_measures and debugArrayList and publishes them as a two-element outputArrayList before
 * setting done.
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

public class WLJVMRockitTestUsingJMXJSPHelper extends Thread{

	private String entity				= this.getClass().getName();
	/**
	 * Result read by the caller once done is true: element 0 holds the measures, element 1 the
	 * debug messages.
	 */
	ArrayList outputArrayList 			= new ArrayList();
	ArrayList debugArrayList			= new ArrayList();
	ArrayList al_measures 				= new ArrayList();
	
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	public volatile boolean done = false;
	
	
	
	 String host			= null;
	 int port			= 0;
	 String serverName		= null;
	 String s_user		= null;
	 String s_password		= null;
	 String s_protocol		= null;
	 boolean debug			= false;
	 String  logMessage		= null;	
	 long timeout;
	 
	/**
	 * Skips a null connector and ignores any error from close.
	 */
	protected void closeConnector(JMXConnector ctx){
		if(ctx != null){
			try{
				ctx.close();
			}
			catch(Exception e){}
			ctx = null ; 
		}
	}
	 
	 
	public static void main(String[] args) {
		
		WLJVMRockitTestUsingJMXJSPHelper obj = new WLJVMRockitTestUsingJMXJSPHelper();
		ArrayList x= obj.getWLJVMRockitTestUsingJMX("192.168.8.243", 7001,"AdminServer","weblogic","<password>","t3",true, 120);
		System.out.println(x);	
		x= obj.getWLJVMRockitTestUsingJMX("192.168.9.166", 7001,"AdminServer","weblogic","<password>","t3",true, 120);
		System.out.println(x);	
		
		 
		
	}
	
	/**
	 * A normal finish returns the thread's [measures, debug] list; on a timeout a copy of what run
	 * had published is returned, with the timeout messages added to its debug list when debug is
	 * on, or an empty measures list plus those messages if run had published nothing.
	 */
	public ArrayList getWLJVMRockitTestUsingJMX(String host,int port,String serverName,String s_user,String s_password,String s_protocol, boolean debug, long timeout ){		
		 this.host = host;
		 this.port  = port;
		 this.serverName = serverName;
		 this.s_user = s_user;
		 this.s_password = s_password;
		 this.s_protocol = s_protocol;
		 this.debug = debug;
		 this.timeout = timeout;
		 this.start();

			ArrayList outputList 			= new ArrayList();
			ArrayList outList = null;
			outList = checkForTimeout(this);
			if(outList != null && !(outList.isEmpty()) && outList.size() > 0)
			{
				double d = ((Double)outList.get(0)).doubleValue();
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
	 * Names the server's ServerRuntime MBean, connects, follows its JVMRuntime attribute and
	 * records one line of seven values only when that MBean's Type is JRockitRuntime. A failure
	 * while building the name publishes [empty list, debug list]; a later failure still publishes
	 * al_measures, which may then be empty.
	 */
	public void run(){
		try{
			// With serverName AdminServer this is "com.bea:Name=AdminServer,Type=ServerRuntime"; a
			// name with characters an ObjectName value forbids, such as a comma, throws
			// MalformedObjectNameException.
			service =	new ObjectName("com.bea:Name="+serverName+",Type=ServerRuntime");
			if (debug) {
				debugArrayList.add("<BR>"+" Connected after authentication");
			}
		}
		catch (MalformedObjectNameException e) {
				if (debug) {
				logMessage= "<BR>Acme Exception: ";
				logMessage = printOutStackTrace(entity +":"+ logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
				}
				closeConnector(connector);
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;						
			}
		catch (Exception e) {
				if (debug) {
				logMessage= "<BR>Acme Exception: "+" User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity +":"+ logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
				}
				closeConnector(connector);
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;						
			}
			
		try { 
			// connector is still null on the first pass, so this close does nothing then.
			closeConnector(connector);
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// With protocol t3, host h and port 7001 this addresses the runtime MBean server bound
			// under "/jndi/weblogic.management.mbeanservers.runtime" on h:7001.
			JMXServiceURL serviceURL =new JMXServiceURL(s_protocol, host, port, jndiroot+mserver);
			Hashtable h = new Hashtable ();
			h.put (Context.SECURITY_PRINCIPAL, s_user);
			h.put (Context.SECURITY_CREDENTIALS, s_password);
			// Credentials go under the JNDI security keys, and the provider package lets
			// JMXConnectorFactory find the WebLogic client for the protocol.
			h.put (JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			String name = (String)connection.getAttribute(service, "Name");
			ObjectName jvmRuntime = (ObjectName)connection.getAttribute(service, "JVMRuntime");
			String componentType = (String)connection.getAttribute(jvmRuntime, "Type");
			 // Any other JVM runtime type adds no line, so measures stays empty without a debug
			 // message.
			 if(componentType.equalsIgnoreCase("JRockitRuntime")){
				// Appending "" turns each attribute into text, so a null attribute becomes "null".
				String TotalHeap			= connection.getAttribute(jvmRuntime, "TotalHeap")+"";	
				String UsedHeap				= connection.getAttribute(jvmRuntime, "UsedHeap")+"";
				String FreeHeap				= connection.getAttribute(jvmRuntime, "FreeHeap")+"";
				String TotalNurserySize		= connection.getAttribute(jvmRuntime, "TotalNurserySize")+"";
				String TotalGarbageCollectionCount	= connection.getAttribute(jvmRuntime, "TotalGarbageCollectionCount")+"";
				String TotalGarbageCollectionTime	= connection.getAttribute(jvmRuntime, "TotalGarbageCollectionTime")+"";
				String JvmProcessorLoad				= connection.getAttribute(jvmRuntime, "JvmProcessorLoad")+"";
				al_measures.add("WLJrockitTest:"+TotalHeap+","+UsedHeap+","+FreeHeap+","+TotalNurserySize+","+TotalGarbageCollectionCount+","+TotalGarbageCollectionTime+","+JvmProcessorLoad);
			}			
			closeConnector(connector); 
		}catch (Exception e) {
			if(debug){
				logMessage="Acme exception  :";
				logMessage = printOutStackTrace(entity +":"+ logMessage,e);
				debugArrayList.add(logMessage); 
				logMessage=null; 
			}
			closeConnector(connector);
			
		}
		// Reached after success and after a connection or read failure alike; the full pair is
		// assigned before done.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);	
		done = true;
	}

	/**
	 * Polls done every 250 ms against the timeout in milliseconds; 120 seconds becomes 120000 ms,
	 * so the thread is interrupted and stopped once the 480th poll finds done false. Returns [1.0,
	 * outputArrayList] or [0.0, timeout messages].
	 */
	private ArrayList checkForTimeout(WLJVMRockitTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;
		long 	sleepTime = 250;
		long	totalSleepTime = 0;

		timeout = timeout * 1000;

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
     * Sleeps until the whole period has passed on the wall clock, sleeping again for the remainder
     * after an early wake-up, whose exception is only printed.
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
 * Joins "[StackTrace] :", the message, " :" and the printed stack trace, falling back to the
 * exception's toString if printing fails.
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
