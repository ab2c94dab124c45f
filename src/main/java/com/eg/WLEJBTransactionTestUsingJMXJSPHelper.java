/*
 * Collects EJB transaction counts from a WebLogic server through a remote JMX connection on a
 * worker thread, while the calling thread waits for completion or a timeout.
 * getWLEJBTransactionTestUsingJMX stores its arguments in fields, starts the thread and polls the
 * volatile done flag every 250 ms in checkForTimeout. run walks the server's runtime MBeans from
 * applications to components to EJBs and reads three transaction counters per EJB. The result is a
 * two-element list, [measures, debug messages], published before done is set.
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

/**
* Fetches the EJB transaction metrics of a WebLogic server through the JMX
* runtime MBean server, running the collection on its own thread with a timeout.
*/
public class WLEJBTransactionTestUsingJMXJSPHelper extends Thread {
	
	/**
	 * Class name used as the prefix of debug messages.
	 */
	private String entity=this.getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();


	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Shared between the worker and the polling caller; its volatile write makes the published
	 * result list visible to the caller.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug=false;
    String logMessage=null;
    /**
     * Seconds as passed in; checkForTimeout converts it to milliseconds in place.
     */
    long timeout;
    

    
	/**
	 * Closes the connector and swallows any error, since failing to close must not replace the
	 * outcome being reported.
	 */
	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
			}
			ctx = null;
		}
	}



	
    	
	/**
	 * Runs the test against a sample server for manual testing.
	 */
	public static void main(String args[]) {
		// Manual entry point that runs one collection with debug on and a 120 second timeout and
		// prints the result.
		WLEJBTransactionTestUsingJMXJSPHelper obj = new WLEJBTransactionTestUsingJMXJSPHelper();
		System.out.println(obj.getWLEJBTransactionTestUsingJMX("192.168.8.243", 7001, "AdminServer","weblogic","<password>","t3",true,120L));
	}

	/**
	 * Collects the EJB transaction measures, giving up after the timeout.
	 *
	 * @param host represents host
	 * @param port represents port
	 * @param serverName represents ServerName
	 * @param s_user represents user name
	 * @param s_password represents password
	 * @param s_protocol  Protocol to be used, e.g. t3
	 * @param debug Debug flag
	 * @param timeout  timeout for thread, in seconds
	 * 
	 * @return ArrayList holding the list of measures and the list of debug messages
	 */
	
	public ArrayList getWLEJBTransactionTestUsingJMX(String host,int port,String serverName,String s_user,String s_password, String s_protocol,boolean debug,long timeout) {
        
		this.host=host;  
		this.port=port;
		this.serverName=serverName;
		this.s_user=s_user;
		this.s_password=s_password;
		this.s_protocol=s_protocol;
		this.debug=debug;
		this.timeout=timeout;

		
		// The worker runs concurrently while this thread blocks in checkForTimeout.
		start();



        ArrayList outputList = new ArrayList();
        
        ArrayList outList =  checkForTimeout(this);
		if (outList != null &&  !outList.isEmpty() && outList.size() > 0) {
			// A status of 1.0 means the worker finished; otherwise it was stopped and the timeout
			// messages must be merged in.
			double d = ((Double) outList.get(0)).doubleValue();
			if(d == 1.0) {
				outputList = outputArrayList;			
			} else {
				// When the worker's list already has two entries and debug is on, the timeout
				// messages are appended to its debug list; when it is empty, a new [empty
				// measures, timeout messages] pair is returned.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if (outputList != null &&  !outputList.isEmpty() && outputList.size() > 0) {
					if (outputList.size() == 2 && debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				} else {
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
	return outputList;
	}


	public void run(){

        
        try{
			// Names the server's ServerRuntime MBean, for example
			// "com.bea:Name=AdminServer,Type=ServerRuntime"; a server name that makes this
			// malformed ends the run with no measures.
			service = new ObjectName("com.bea:Name="+serverName+",Type=ServerRuntime");
			if(debug){
				debugArrayList.add("<BR> Connected after authentication");
			}
		}catch(MalformedObjectNameException e){
				if(debug){
					logMessage = "<BR>Acmemon Exception: ";
					logMessage=printOutStackTrace(entity+":"+logMessage,e);
					debugArrayList.add(logMessage);
					logMessage=null;
				}
				closeConnector(connector);
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
       	}
       	catch(Exception e){
		   		if(debug){
					logMessage = "<BR>Acmemon Exception:  User name and password provided in test configuration may not be correct.";		
					logMessage=printOutStackTrace(entity+":"+logMessage,e);
					debugArrayList.add(logMessage);
					logMessage=null;

	    	   	}
	    	   	closeConnector(connector);
		    	outputArrayList.add(new ArrayList());
		    	outputArrayList.add(debugArrayList);
		    	done = true;
		    	return;	
       	}

		try{		

			// Closes any connector left from an earlier run before opening a new one.
			closeConnector(connector);

    		String jndiroot = "/jndi/";
	    
    		String mserver = "weblogic.management.mbeanservers.runtime";
    
    		JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
    
    		Hashtable h = new Hashtable();
    		h.put(Context.SECURITY_PRINCIPAL, s_user);
    		h.put(Context.SECURITY_CREDENTIALS, s_password);
    		// The provider package lets JMXConnectorFactory find a client for WebLogic protocols
    		// such as t3, which the JDK does not supply.
    		h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
    	
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
        
        	// Traversal is ServerRuntime, then ApplicationRuntimes, then ComponentRuntimes, then
        	// EJBRuntimes, then each EJB's TransactionRuntime.
        	ObjectName[] appRT =(ObjectName[]) connection.getAttribute(service,"ApplicationRuntimes");
			int appLength = appRT.length;
        	for (int x = 0; x < appLength; x++){              
             	if(debug){
	                debugArrayList.add("Application name: " + (String)connection.getAttribute(appRT[x], "Name"));
    	        }         	    
        	    ObjectName[] compRT =(ObjectName[])connection.getAttribute(appRT[x],"ComponentRuntimes");
            	int compLength = compRT.length;
        		for (int y = 0; y < compLength; y++){
        			String componentType = (String)connection.getAttribute(compRT[y],"Type");
            		if(debug){
	                	debugArrayList.add("  Component name: " + (String)connection.getAttribute(compRT[y], "Name"));
    	            	debugArrayList.add("Type   : " + componentType.toString());      
	            	}
					// Only EJB components carry EJBRuntimes; other component types are listed in
					// the debug output and skipped.
					if(componentType.toString().equals("EJBComponentRuntime")){		
	                	ObjectName [] ejbRTs =  (ObjectName[])connection.getAttribute(compRT[y],"EJBRuntimes");
		            	int ejbLength = ejbRTs.length;
						for (int z = 0; z < ejbLength; z++){
							String ejbName = (String) connection.getAttribute(ejbRTs[z],"Name");
							
							ObjectName myTxRuntime = (ObjectName)connection.getAttribute(ejbRTs[z],"TransactionRuntime");
							// Concatenating with an empty string turns each counter into text, and
							// a null attribute becomes "null".
							String TransactionsCommittedTotalCount=""+connection.getAttribute(myTxRuntime,"TransactionsCommittedTotalCount");
							String TransactionsRolledBackTotalCount=""+connection.getAttribute(myTxRuntime,"TransactionsRolledBackTotalCount");
							String TransactionsTimedOutTotalCount=""+connection.getAttribute(myTxRuntime,"TransactionsTimedOutTotalCount");
							// One record per EJB, for example "WLEJBTransactionTest:Cart,10,2,0"
							// for 10 commits, 2 rollbacks and 0 timeouts.
							al_measures.add("WLEJBTransactionTest:" + ejbName + "," + TransactionsCommittedTotalCount + "," + TransactionsRolledBackTotalCount + "," + TransactionsTimedOutTotalCount);
					}
				  }
		  		}
   			}
			closeConnector(connector);
		}
		catch(Exception e){
			// Unlike the first block, this handler does not return early, so measures collected
			// before the failure are still published below.
			if (debug){
				logMessage = "Acmemon exception  :";
				logMessage=printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage);
				logMessage=null;
			}
			closeConnector(connector);
		}

				
		// A new outer list always holds the measures then the debug list, and done is set only
		// afterwards so the poller sees it complete.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);	
		outputArrayList.add(debugArrayList);		
  		done = true;

    }


	/**
	 * Polls in 250 ms steps until done is set or the summed sleep reaches the timeout, returning
	 * [1.0, worker output] or [0.0, timeout messages] after interrupting and stopping the worker.
	 */
	private ArrayList checkForTimeout(WLEJBTransactionTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList(); 
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		timeout=timeout*1000;
		do {
			suspendForPeriod(sleepTime);
			if (done) {
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// Because done is checked first, a worker finishing during the last step still counts
			// as completed.
			if (totalSleepTime >= timeout) {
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
			// Keeps the next step within the time remaining so the total sleep does not exceed the
			// timeout.
			if ((timeout - totalSleepTime) < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);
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
	 * Sleeps to an absolute deadline, resuming after early wakeups or interrupts until the
	 * deadline has passed.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime = 0;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}
	
	/**
	 * Builds "[StackTrace] :" plus the message and the stack trace, falling back to the
	 * exception's toString if printing fails.
	 */
	public String printOutStackTrace(String userMessage,Exception ex){
    	String logMessage="[StackTrace] :"+userMessage+" :";
		StringWriter sw=null;
    	PrintWriter pw=null;
    	String execptionMessage=null;
    	try{
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
        	execptionMessage=logMessage+sw.toString();
	    	pw.close();
   		}catch(Exception e2){
			execptionMessage=logMessage+ex.toString();
   		}
    	return execptionMessage;
    }
}
