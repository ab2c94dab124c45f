/*
 * Polls one remote server's JMX runtime on a worker thread and returns a two-element list: measure
 * strings, then HTML-tagged debug lines. getEgurkhaTestUsingJMX stores the connection settings in
 * fields and starts this same object as a thread. It then blocks in checkForTimeout, which checks
 * the volatile done flag every 250 ms. run connects, sums pending requests across the execute
 * queues, appends heap figures and, on every path, ends by setting done. On timeout the worker is
 * stopped and the timeout notes are merged into whatever output exists.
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

public class EgurkhaTestUsingJMXJSPHelper extends Thread{
	
	private String entity = this.getClass().getName();
	/**
	 * Final result read by the caller, with measure strings at index 0 and debug lines at index 1,
	 * filled by run just before done is set.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written last by run; because it is volatile, a caller that reads true also sees the lists
	 * written before it.
	 */
	public volatile boolean done = false;
	
	String host = null;		//localhost
	int port = 0;		//7001
	String serverName = null; //AdminServer
	String s_user = null;		//weblogic
	String s_password = null;
	String s_protocol = null;  //t3
	boolean debug = false; //false
	String logMessage = null;
	/**
	 * Holds seconds on entry; checkForTimeout turns it into milliseconds in place, so that method
	 * must run only once per object.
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
		EgurkhaTestUsingJMXJSPHelper obj = new EgurkhaTestUsingJMXJSPHelper();
		System.out.println(obj.getEgurkhaTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true,120));
	}
	
	/**
	 * Call this at most once per object, since it starts this thread and Thread.start throws on a
	 * second call. When the worker finishes in time, the worker's own list is returned; otherwise
	 * a copy is returned with the timeout notes added.
	 */
	public ArrayList getEgurkhaTestUsingJMX(String host,int port,String serverName, String s_user, String s_password, String s_protocol, boolean debug, long timeout){
	
		this.host = host;
		this.port = port; 
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password; 
		this.s_protocol = s_protocol;
		this.debug = debug; 
		this.timeout = timeout;
		
		this.start();
		
		ArrayList outputList = new ArrayList();
		
		// Blocks the calling thread until run sets done or the time runs out; the returned list
		// always holds a Double flag at 0 and a list at 1.
		ArrayList outList = checkForTimeout(this);
		if(outList != null && !outList.isEmpty() && outList.size() > 0 )
		{
			double d = ((Double) outList.get(0)).doubleValue();
			if(d == 1.0){
				outputList = outputArrayList;
			}
			else{
				ArrayList al =  (ArrayList) outList.get(1);//Timed out. So, send outList (which contain debugLogs) to the caller as this debugging details.
				// The copy keeps the returned outer list separate from the field the stopped
				// worker may still hold.
				outputList = new ArrayList(outputArrayList);
				if(outputList != null && !outputList.isEmpty() && outputList.size() > 0 ){
					// Timeout notes are merged only in debug mode and only when the worker had
					// already built its two-element result; for example, a worker list [[], [e1]]
					// becomes [[], [e1, t1, t2]].
					if(outputList.size() == 2 && debug ){
						ArrayList alLst = (ArrayList)outputList.get(1); 
						alLst.addAll(al);
					}
				}else{
					// With no worker output, the result keeps its two-slot shape: an empty measure
					// list and the timeout notes, whether or not debug is on.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;
	}



	public void run(){
		try{
			// With serverName "AdminServer" this gives
			// "com.bea:Name=AdminServer,Type=ServerRuntime". Both catch blocks below set done
			// and return, so the caller gets the error at once.
			service = new ObjectName("com.bea:Name="+ serverName +",Type=ServerRuntime");
			if(debug)
				debugArrayList.add("<BR> Connected after authentication");
		}
		catch (MalformedObjectNameException e) {
			if(debug){
				debugArrayList.add("<BR>eGurkha Exception: "+e.toString());
			}
			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;

		}

		catch(Exception e){
			if(debug){
				logMessage="<BR>eGurkha Exception: . User name and password provided  in test configuration may not be correct.";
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
			//do connection part here
			String jndiroot = "/jndi/";
			String mserver =	"weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			// The credentials travel in the connect environment, and the provider package entry
			// lets JMXConnectorFactory find a connector for the given protocol.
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
			try{
				// Any failure from here on is caught below; al_measures then stays empty while the
				// debug list records why.
				ObjectName[] executeQueueRuntimes = (ObjectName[]) connection.getAttribute(service, "ExecuteQueueRuntimes");
				int exeQRTLength = executeQueueRuntimes.length;
				long heapFree =-5;
				long heapTotal = -5;
				long maxMemory = -5;
				
				Integer totalPending = 0;
				String servicedString = "";
				// Sums the pending counts and appends "|name#serviced" for each queue. For queues
				// A (2 pending, 10 serviced) and B (1, 5) this gives totalPending 3 and
				// "|A#10|B#5".
				for(int i=0;i<exeQRTLength;i++){
					String exe_queueName = (String) connection.getAttribute(executeQueueRuntimes[i], "Name");
					Integer pendingReq = (Integer) connection.getAttribute(executeQueueRuntimes[i], "PendingRequestCurrentCount");
					totalPending = totalPending + pendingReq;
					Integer servicedReq = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ServicedRequestTotalCount");
					
					servicedString=servicedString+"|"+exe_queueName+"#"+servicedReq;
				}
				// Compute heap size: 
				Runtime rt = Runtime.getRuntime();
				// Runtime reports the JVM running this code, not the remote server.
				heapTotal = rt.totalMemory();
				heapFree = rt.freeMemory();
				maxMemory = rt.maxMemory();
				if(debug){
					debugArrayList.add(" <BR> Total Memory (Bytes):"+heapTotal+" ,In MB :"+(heapTotal/(1024*1024)));
					debugArrayList.add(" <BR> Free Memory (Bytes) :"+heapFree+" ,In MB "+(heapFree/(1024*1024)));
					debugArrayList.add(" <BR> Max Memory (Bytes) :"+maxMemory+" ,In MB :"+(maxMemory/(1024*1024)));
				}
				
				// With the example above this is "eGurkhaNEWPERF:3,|A#10|B#5,max,free", with max
				// and free in bytes; with no queues the middle field is empty, as in
				// "eGurkhaNEWPERF:0,,max,free".
				String output = "eGurkhaNEWPERF:"+totalPending + ","+servicedString + ","+maxMemory + ","+heapFree ;  
				al_measures.add(output);
				closeConnector(connector);
			}catch(Exception ex){
				if(debug){
					logMessage  = 	" <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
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
		
		// A fresh list is built so the result always has measures at 0 and debug lines at 1, even
		// after a caught failure.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList); 
		// Set after outputArrayList so that the volatile write publishes the finished lists to the
		// polling caller.
		done = true;
  	}
	
	
	/**
	 * Returns [1.0, output] once done is seen, or [0.0, timeout notes] after interrupting and
	 * stopping the worker. A timeout of 120 allows up to 480 checks of 250 ms each. done is
	 * checked before the elapsed time, so a worker that finishes in the last slot still counts as
	 * finished.
	 */
	private ArrayList checkForTimeout(EgurkhaTestUsingJMXJSPHelper ct){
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
	// Shortens the last sleep to the time left so the total never passes the limit; for example,
	// an 1100 ms limit reached 1000 ms in would sleep 100 ms.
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
	 * Keeps sleeping until the full period has passed by the clock, so an early wake after 100 of
	 * 250 ms sleeps the remaining 150 ms; errors are only printed.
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
