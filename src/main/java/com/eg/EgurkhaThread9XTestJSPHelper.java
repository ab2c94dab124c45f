/*
 * Reads thread and request figures from a remote server's runtime JMX tree on a worker thread and
 * returns a two-element list of "eGurkhaWLTHREAD:" measure lines and HTML-tagged debug lines.
 * getEgurkhaThread9XTest stores the settings, starts this object as a thread and waits in
 * checkForTimeout on the volatile done flag. run walks from RuntimeService to ServerRuntime, emits
 * one line per work manager, then one for the thread pool with a computed utilization. Every path
 * through run ends by setting done. A timed-out worker is stopped, and its notes are merged into
 * the result.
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

import weblogic.management.runtime.ExecuteThread;

public class EgurkhaThread9XTestJSPHelper extends Thread{
	
	private String entity = this.getClass().getName();
	/**
	 * Holds measures at 0 and debug lines at 1 once run finishes; early failures append to this
	 * list, while the normal path replaces it.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Volatile, so the caller polling it sees the lists that run wrote before setting it.
	 */
	public volatile boolean done = false;
	
	String host = null;		//localhost
	int port = 0;		//7001
	String s_user = null;		//weblogic
	String s_password = null;
	String s_protocol = null;  //t3
	boolean debug = false; //false
	String logMessage = null;
	/**
	 * Holds seconds until checkForTimeout scales it to milliseconds in place, which is why that
	 * method may run only once per object.
	 */
	long timeout;
	
	protected void closeConnector(JMXConnector ctx) {
	if (ctx != null) {
		try {
			ctx.close();
		} catch (Exception ignored) {
		}
		ctx = null;
	}
	}
	
	public static void main(String[] args){
		EgurkhaThread9XTestJSPHelper obj = new EgurkhaThread9XTestJSPHelper();
		obj.getEgurkhaThread9XTest("192.168.11.212",7008,"weblogic","<password>","t3",true,120);
	}
	
	/**
	 * Call this only once per object: it starts this thread, and Thread.start refuses a second
	 * start. On a timely finish the worker's list is returned as is. On timeout a copy gets the
	 * timeout notes, which reach the caller in debug mode or when the worker produced nothing.
	 */
	public 	ArrayList getEgurkhaThread9XTest(String host,int port,String s_user, String s_password, String s_protocol, boolean debug, long timeout){
	
		this.host = host;
		this.port = port; 
		this.s_user = s_user;
		this.s_password = s_password; 
		this.s_protocol = s_protocol;
		this.debug = debug; 
		this.timeout = timeout;
		
		this.start();
		
		ArrayList outputList = new ArrayList();
		
		// Blocks until done or timeout; the flag at index 0 is 1.0 when the worker finished and
		// 0.0 when it timed out.
		ArrayList outList = checkForTimeout(this);
		if(outList != null && !outList.isEmpty() && outList.size() > 0 )
		{
			double d = ((Double) outList.get(0)).doubleValue();
			if(d == 1.0){
				outputList = outputArrayList;
			}
			else{
				ArrayList al =  (ArrayList) outList.get(1);//Timed out. So, send outList (which contain debugLogs) to the caller as this debugging details.
				outputList = new ArrayList(outputArrayList);
				if(outputList != null && !outputList.isEmpty() && outputList.size() > 0 ){
					// For example, a worker list [[], [e1]] with notes [t1, t2] becomes [[], [e1,
					// t1, t2]]. alLst is the worker's own debug list, because the copy above is
					// shallow.
					if(outputList.size() == 2 && debug ){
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



	public void run(){
		try{
			// Both catch blocks below set done and return, so the caller gets the error at once.
			service = new ObjectName("com.bea:Name=RuntimeService"+
			",Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

			if(debug)
				debugArrayList.add("<BR> Connected after authentication");
		}
		catch (MalformedObjectNameException e) {
			if(debug){
				logMessage="<BR>eGurkha Exception: ";
				logMessage = printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage);
				logMessage=null;
			}
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;

		}

		catch(Exception e){
			if(debug){
				logMessage="<BR>eGurkha Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage);
				logMessage=null;
			}
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		}
		try{
			closeConnector(connector);
			
			String jndiroot = "/jndi/";
			String mserver =	"weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(
			JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
			"weblogic.management.remote");

			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();

			if(debug){
				debugArrayList.add("<BR> This is after establishing the connection "+ connection );
			}
			// The service MBean leads to this server's runtime, whose WorkManagerRuntimes
			// attribute holds one ObjectName per work manager.
			ObjectName serverRT = (ObjectName) connection.getAttribute(service, "ServerRuntime");
			ObjectName[] ThreadRT = (ObjectName[]) connection.getAttribute(serverRT, "WorkManagerRuntimes");
			if(debug){
				debugArrayList.add("<BR> ServerRT is  "+serverRT );
				debugArrayList.add("<BR> ThreadRT is  "+ThreadRT );
				debugArrayList.add("<BR> ThreadRT size is "+ThreadRT.length );
			}
			
			// An idle count of -5 and a utilization of -5 mean "not measured". Every work-manager
			// line carries these values, since only the thread pool block below fills them.
			Object name= new Object();
			int getExecuteThreadCurrentIdleCount = -5;
			int getPendingRequestCurrentCount = 0;
			int getServicedRequestTotalCount = 0;
			double percentageutilization = -5;
			int threadPoolLength = 0, activeExecutiveThreads=0;
			int hoggingThreadCount = 0, standByThreadCount = 0;
			
			// Each work manager yields "eGurkhaWLTHREAD:name,-5,-5.0,pending,completed". A failure
			// part way through keeps the lines added so far, and the outer catch records the
			// error.
			for(int x =0; x<ThreadRT.length; x++)
			{					
					name = connection.getAttribute(ThreadRT[x],"Name");
					getPendingRequestCurrentCount = ((Integer)connection.getAttribute(ThreadRT[x], "PendingRequests")).intValue();
					// CompletedRequests is a Long cut down to int, so totals above
					// Integer.MAX_VALUE wrap.
					getServicedRequestTotalCount = ((Long)connection.getAttribute(ThreadRT[x], "CompletedRequests")).intValue();
					al_measures.add("eGurkhaWLTHREAD:"
							+name+","
							+getExecuteThreadCurrentIdleCount+","
							+percentageutilization+","
							+getPendingRequestCurrentCount+","
							+getServicedRequestTotalCount);
			}
			
			// A failure in this block drops only the thread pool line; the work-manager lines
			// already in al_measures are kept.
			try
			{
			
				ObjectName ThreadPoolRT = (ObjectName) connection.getAttribute(serverRT, "ThreadPoolRuntime");
				name = "ThreadPool";
				
				// activeExecutiveThreads and hoggingThreadCount only feed the debug lines; the
				// standby count joins the idle count in the utilization below.
				activeExecutiveThreads = ((ExecuteThread[]) connection.getAttribute(ThreadPoolRT, "ExecuteThreads")).length;
				getExecuteThreadCurrentIdleCount = ((Integer)connection.getAttribute(ThreadPoolRT, "ExecuteThreadIdleCount")).intValue();
				getPendingRequestCurrentCount = ((Integer)connection.getAttribute(ThreadPoolRT, "PendingUserRequestCount")).intValue();
				getServicedRequestTotalCount = ((Long)connection.getAttribute(ThreadPoolRT, "CompletedRequestCount")).intValue();
				threadPoolLength =  ((Integer)connection.getAttribute(ThreadPoolRT, "ExecuteThreadTotalCount")).intValue();
				hoggingThreadCount = ((Integer)connection.getAttribute(ThreadPoolRT, "HoggingThreadCount")).intValue();
				standByThreadCount = ((Integer)connection.getAttribute(ThreadPoolRT, "StandbyThreadCount")).intValue();
				
					if(debug){
					debugArrayList.add("<BR>activeExecutiveThreads:"+activeExecutiveThreads);
					debugArrayList.add("<BR>getExecuteThreadCurrentIdleCount:"+getExecuteThreadCurrentIdleCount);
					debugArrayList.add("<BR>getPendingRequestCurrentCount:"+getPendingRequestCurrentCount);
					debugArrayList.add("<BR>getServicedRequestTotalCount:"+getServicedRequestTotalCount);
					debugArrayList.add("<BR>threadPoolLength:"+threadPoolLength);
					debugArrayList.add("<BR>hoggingThreadCount:"+hoggingThreadCount);
					debugArrayList.add("<BR>standByThreadCount:"+standByThreadCount+"<BR>");
			}
				// Busy threads are the total minus idle and standby: 20 total, 5 idle and 3
				// standby gives 12/20·100 = 60.0. Equal sums give 0, which also covers a pool of
				// zero threads with none idle without dividing. A negative difference leaves the
				// -5.
				if(threadPoolLength - (getExecuteThreadCurrentIdleCount+standByThreadCount) > 0)
				{
					percentageutilization = (((threadPoolLength) - (getExecuteThreadCurrentIdleCount+standByThreadCount))/(double)threadPoolLength) * 100;
				}
				else if (threadPoolLength - (getExecuteThreadCurrentIdleCount+standByThreadCount) == 0)
				{
					percentageutilization = 0;
				}

				// All attributes are already read, so the connector can close before the line is
				// built.
				closeConnector(connector);
				// With the example above this is
				// "eGurkhaWLTHREAD:ThreadPool,5,60.0,pending,completed".
				al_measures.add("eGurkhaWLTHREAD:"
						+name+","
						+getExecuteThreadCurrentIdleCount+","
						+percentageutilization+","
						+getPendingRequestCurrentCount+","
						+getServicedRequestTotalCount);
			}
			catch(Exception ex)
			{
				if(debug){
					logMessage  = 	" <BR>************* Could't able to get the measures from ThreadPoolRT ****************** \n\n\n";
					logMessage = printOutStackTrace(entity+":"+logMessage,ex);
					debugArrayList.add(logMessage); 
					logMessage = null;
				}
				closeConnector(connector);
			}

		}//try connection end

		catch(Exception e){
			if(debug){
				logMessage = "Egurkha exception  :" ;
				logMessage = printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage); 
				logMessage = null;
			}
			closeConnector(connector);
		}
		// Replaced rather than appended to, so measures sit at 0 and debug lines at 1 whatever was
		// caught above.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList); 
		
		// Last step, so the volatile write publishes the finished lists to the polling caller.
		done = true;
  	}
	
	
	/**
	 * Checks every 250 ms and returns [1.0, output] once done. When the slept total reaches the
	 * limit, it interrupts and stops the worker and returns [0.0, notes]; 120 s means up to 480
	 * checks. done is checked before the time, so a finish in the final slot still counts.
	 */
	private ArrayList checkForTimeout(EgurkhaThread9XTestJSPHelper ct){
	ArrayList debugList = new ArrayList();
	ArrayList mainList = new ArrayList();
	String logMessage = null;
	long totalSleepTime = 0;
	long sleepTime = 250;
	timeout = timeout * 1000; //In ms
	do{
	suspendForPeriod(sleepTime);
	if(done){
	mainList.add(new Double(1));
	mainList.add(outputArrayList);
	return mainList;
	}else{
	totalSleepTime = totalSleepTime + sleepTime;
	if(totalSleepTime >= timeout){
	logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
	debugList.add(logMessage); logMessage = "";
	ct.interrupt();
	Thread.yield();
	logMessage = " Timed out and killed the thread :"+ System.currentTimeMillis();
	debugList.add(logMessage); 
	logMessage = "";
	ct.stop();
	mainList.add(new Double(0));
	mainList.add(debugList);
	return mainList;
	}
	// Trims the final sleep to the time left; a limit 100 ms beyond the slept total gives a last
	// sleep of 100 ms.
	long nextSleepTime = sleepTime;
	if((timeout - totalSleepTime) < nextSleepTime){
	nextSleepTime = (timeout - totalSleepTime);
	}
	sleepTime = nextSleepTime;
	if(sleepTime <= 0){
	logMessage =  " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
	debugList.add(logMessage); logMessage = ""; 
	ct.interrupt();
	Thread.yield();
	ct.stop();
	mainList.add(new Double(0));
	mainList.add(debugList);
	return mainList;
	}
	}
	}while(true);
	}
	

	
	/**
	 * Sleeps until the deadline computed up front and sleeps again for the remainder after any
	 * early wake; exceptions are printed to stdout and do not end the wait.
	 */
	private void suspendForPeriod(long sleepPeriod){
		long nextMeasureTime = (System.currentTimeMillis() + sleepPeriod);
		while(sleepPeriod > 0){
		try{
		Thread.sleep(sleepPeriod);
		}catch(Exception e){System.out.println(e);}
		long currentTime = System.currentTimeMillis();
		sleepPeriod = (nextMeasureTime - currentTime);
		}//while
	}
	
	/**
	 * The message, then the stack trace; ex.toString() if writing the stack trace fails.
	 */
	public String printOutStackTrace(String userMessage,Exception ex){
	String execptionMessage = "[StackTrace] :" + userMessage + " :";
	try{
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	ex.printStackTrace(pw);
	execptionMessage += sw.toString();
	pw.close();
	}catch(Exception e2){
	execptionMessage += ex.toString();
	}
	return execptionMessage;
	}

}
