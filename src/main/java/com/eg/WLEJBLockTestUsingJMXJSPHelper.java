/*
 * Collects WebLogic EJB locking statistics through the JMX runtime MBean server on a worker
 * thread, with the calling thread polling under a time limit. run first builds the ServerRuntime
 * ObjectName, then connects and walks application, component and EJB runtimes, reading lock
 * counters from each stateful EJB's LockingRuntime. getWLEJBLockTestUsingJMX starts the worker and
 * waits in checkForTimeout, which stops the worker once the limit passes. Unlike a replace-on-exit
 * design, run appends its two lists to outputArrayList, and an error while walking the tree still
 * returns the measures gathered before it.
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

public class WLEJBLockTestUsingJMXJSPHelper extends Thread {

private String entity = this.getClass().getName();

ArrayList outputArrayList = new ArrayList();

ArrayList debugArrayList = new ArrayList();

ArrayList al_measures = new ArrayList();

ObjectName service;

MBeanServerConnection connection;

JMXConnector connector = null;

 public volatile boolean done=false;

	String host=null;
	 /**
	  * Port as an int, passed straight into JMXServiceURL.
	  */
	 int port=0;
	String serverName=null;
	String s_user=null;
	String s_password=null;
	String s_protocol=null;

    boolean debug=false;
	String logMessage =null;
	long timeout;

	  /**
	   * Close failures are ignored and a null connector is a no-op, so it can be called whether or
	   * not a connection was made.
	   */
	  protected void  closeConnector(JMXConnector ctx) {
    if(ctx != null) {
      try { 
      ctx.close();
      } catch(Exception e) { }
      ctx = null;
    }
  }

	 public static void main (String args[]){
	 		 WLEJBLockTestUsingJMXJSPHelper obj=new WLEJBLockTestUsingJMXJSPHelper();
			 System.out.println(obj.getWLEJBLockTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true,120));
	 }
		/**
		 * Returns [measures, debug]; timeout is in seconds and bounds how long this call blocks.
		 */
		public ArrayList getWLEJBLockTestUsingJMX(String host,int port,String serverName,String s_user, String s_password,String s_protocol,boolean debug,long timeout ) {
	 		this.host=host;
	 		this.port=port;
	 		this.serverName=serverName;
	 		this.s_user=s_user;
	 		this.s_password=s_password;
	 		this.s_protocol=s_protocol;
	 		this.debug=debug;
	 		this.timeout=timeout;
			start();
			ArrayList outputList = new ArrayList();
			ArrayList outList = checkForTimeout(this);
			if(outList!=null && !outList.isEmpty() && outList.size()>0 ){
				// Marker 1 means run set done; 0 means the worker was stopped and the second
				// element holds timeout messages.
				double d =(Double)outList.get(0);
				if(d==1){
					outputList = outputArrayList;
				}else{
					ArrayList al = (ArrayList)outList.get(1);
					// On timeout run has usually not appended yet, so this copy is empty and the
					// else branch builds [empty measures, timeout messages].
					outputList = new ArrayList(outputArrayList);
					if(outputList!=null && !outputList.isEmpty() && outputList.size()>0 ){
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
	 * First builds the ServerRuntime name, then connects and walks the runtime tree. The error
	 * exits of the first phase set done too.
	 */
	public void run(){

	  try
    {
			
			// For example serverName "AdminServer" gives
			// "com.bea:Name=AdminServer,Type=ServerRuntime"; text that is not valid ObjectName
			// syntax throws MalformedObjectNameException.
			service =  new ObjectName( "com.bea:Name="+this.serverName+",Type=ServerRuntime");
									
			if(debug) { debugArrayList.add("<BR> Connected after authentication");}
    }
		catch(MalformedObjectNameException e) {	
			if(debug) { 
				debugArrayList.add("<BR>Sentinel Exception: "+e.toString());

			logMessage = printOutStackTrace(entity+":"+logMessage,e);

			debugArrayList.add(logMessage);
			logMessage = null;
			}
			closeConnector(connector);
			// Appended to the still-empty initial list, giving [empty measures, debug].
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
    }
		catch(Exception e) {
      
			  if(debug) {
        logMessage = "<BR>Sentinel Exception:  User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
				}
    closeConnector(connector);
	outputArrayList.add(new ArrayList());
	outputArrayList.add(debugArrayList);
		 done = true;
		 return;
    }//end catch
	 try {	 				
			closeConnector(connector);

			String jndiroot   = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";

			JMXServiceURL serviceURL = new JMXServiceURL( s_protocol,host , port,jndiroot + mserver);
      Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Lets JMXConnectorFactory find WebLogic's connector for protocols such as t3.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();

		 // Reads the application list from the ServerRuntime MBean named in the first phase; each
		 // level below is another attribute lookup on the same connection.
		 ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service,"ApplicationRuntimes");
    	int appLength = appRT.length;
    	for (int x = 0; x < appLength; x++) {
	    if (debug) { debugArrayList.add( "Application name: " + (String) connection.getAttribute(appRT[x], "Name")); }

    	    ObjectName[] compRT = (ObjectName[]) connection.getAttribute(appRT[x],"ComponentRuntimes");
 
    	    int compLength = compRT.length;
    	    for (int y = 0; y < compLength; y++) {

    		String componentType = (String) connection.getAttribute(compRT[y], "Type");
    		if (debug) {
			debugArrayList.add( "Component name: " + (String) connection.getAttribute(compRT[y], "Name"));
    		        debugArrayList.add( "Type   : " + componentType.toString());
						}

           	 // Only EJB components are searched for EJB runtimes; other component types are logged
           	 // when debug is on and skipped.
           	 if (componentType.toString().equals("EJBComponentRuntime")) {

			    ObjectName[] ejbRTs = (ObjectName[])connection.getAttribute( compRT[y], "EJBRuntimes");
			    int ejbLength = ejbRTs.length;
			    for (int z = 0; z < ejbLength; z++) {
				String ejbName = (String) connection.getAttribute(ejbRTs[z], "Name");
				String ejbType = (String) connection.getAttribute(ejbRTs[z], "Type");
				// Only stateful EJB runtimes have their LockingRuntime read; other EJB types add
				// no measure.
				if("StatefulEJBRuntime".equals(ejbType)) 
								{		
									
									ObjectName myLockingRuntime = (ObjectName) connection.getAttribute(ejbRTs[z],"LockingRuntime");

									// String.valueOf turns a null attribute into the text "null"
									// instead of failing.
									String  LockEntriesCurrentCount =String.valueOf(connection.getAttribute(myLockingRuntime,"LockEntriesCurrentCount"));
									String  LockManagerAccessCount =String.valueOf(connection.getAttribute(myLockingRuntime,"LockManagerAccessCount"));
									String  TimeoutTotalCount =String.valueOf(connection.getAttribute(myLockingRuntime,"TimeoutTotalCount"));
									String  WaiterTotalCount =String.valueOf(connection.getAttribute(myLockingRuntime,"WaiterTotalCount"));

									// One line per stateful EJB, e.g.
									// "WLEJBLockTest:CartBean,2,45,0,1".
									al_measures.add("WLEJBLockTest:"+ejbName+","+LockEntriesCurrentCount+","+LockManagerAccessCount+","+TimeoutTotalCount+","+WaiterTotalCount);
							}
			    	}
            	}//Component Runtime
    	    }
    } /* for */
		// An empty measures list after a full walk is reported as no EJBs deployed.
		if((al_measures==null || al_measures.isEmpty() || al_measures.size()==0 )&&debug)
		{
		debugArrayList.add(entity+":getWLEJBLockTest: <BR>"+" no EJBs deployed "+"<BR>");
		}
		closeConnector(connector);
	 }catch(Exception e) {
		 // A failure partway keeps the measures read so far and falls through to the common ending
		 // below.
		 if(debug) {
		 logMessage = "Sentinel exception  :";
		 logMessage = printOutStackTrace(entity+":"+logMessage,e);
		 debugArrayList.add(logMessage);
		 logMessage = null;
		 }
		 closeConnector(connector);
	 }		
		
	// Both outcomes of the second phase publish here, so done is set only after both lists are in
	// place.
	outputArrayList.add(al_measures);
	outputArrayList.add(debugArrayList);
		 done = true;
	 }
	 /*
	 *
	 * @description checking for timeouts
	 *
	 */

	  private ArrayList checkForTimeout(WLEJBLockTestUsingJMXJSPHelper ct){
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;

		// Converts seconds to milliseconds in place, e.g. 120 gives 120000.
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
								// Shortens the last poll so the total lands on the limit, e.g.
								// 1100 ms ends with a 100 ms sleep after four full polls.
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
  * Sleeps until an absolute deadline, repeating with the remaining time if woken early.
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
		 * Returns the message, then the stack trace text, or ex.toString() if writing it fails.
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
