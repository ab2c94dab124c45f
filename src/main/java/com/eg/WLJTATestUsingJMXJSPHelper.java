/*
 * Reads the same ten JTA transaction counters as the JNDI-based helper, but over a JMX remote
 * connection to the WebLogic runtime MBean server, with the same time limit around the read.
 * getWLJTATestUsingJMX stores the settings, starts this object as a thread and waits in
 * checkForTimeout. run builds the server's ServerRuntime ObjectName, connects, follows its
 * JTARuntime attribute and reads each counter. run and the poller share outputArrayList,
 * debugArrayList and the volatile done flag, and the result is [measure lines, debug messages].
 * Each instance serves one call, since a Thread starts only once.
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

public class WLJTATestUsingJMXJSPHelper extends Thread{

	private String entity = this.getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Holds at most one line, because only the one named server is read.
	 */
	ArrayList al_measures = new ArrayList();
    ObjectName         service;
    MBeanServerConnection connection;
    JMXConnector   connector = null;
    /**
     * run sets this only after outputArrayList is filled in; the volatile write publishes that
     * list to the polling thread.
     */
    public volatile boolean done = false;

    String host = null;
	int port = 0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol =null;
	boolean debug = false;
	String logMessage = null; 
	/**
	 * Seconds from the caller, rewritten to milliseconds by checkForTimeout.
	 */
	long timeout;

    /**
     * Ignores any close failure and skips a null connector, so calling it before a connection
     * exists does nothing.
     */
    protected void closeConnector(JMXConnector ctx)
    {
      if (ctx != null) 
      {
        try 
        {
          ctx.close();
        }
        catch (Exception e) 
        {
        }
        ctx = null;
      }
    }
    public static void main(String args[]) {
    	// Only constructs a helper; no test starts from here.
    	new WLJTATestUsingJMXJSPHelper();
    }
    
	/**
	 * Same hand-off as the JNDI helper. A finished run returns outputArrayList itself. A timed-out
	 * run returns a shallow copy, with the timeout messages added to its debug list when debug is
	 * on, or [empty list, timeout messages] when run had stored nothing.
	 */
	public ArrayList getWLJTATestUsingJMX(String host, int port, String serverName, 
            String s_user, String s_password, String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port =port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// Calling this again on the same instance throws IllegalThreadStateException.
		this.start();

	    ArrayList outputList = new ArrayList();
	    ArrayList outList = checkForTimeout(this);
	    if(outList!=null && !outList.isEmpty() && outList.size()>0)
	    { 
	    	// 1.0 means run set done; 0.0 means the worker was stopped at the limit.
	    	double d =((Double)outList.get(0)).doubleValue();
	    	if(d==1)
	    	{
	    			outputList = outputArrayList;
	    	}
	    	else
	    	{
	    		ArrayList al = (ArrayList)outList.get(1);
	    		outputList = new ArrayList(outputArrayList);
	    		if(outputList!=null && !outputList.isEmpty() && outputList.size()>0)
	    		{ 
	    			if(outputList.size()==2 && debug)
	    			{	
	    				ArrayList outDebugList = (ArrayList)outputList.get(1);
	    				outDebugList.addAll(al);
	    			}
	    		}
	    		else
	    		{
	    			outputList.add(new ArrayList());
	    			outputList.add(al);
	    		} 
	    	}
	    }
		return outputList;
	}
	
	/**
	 * Works in two stages on the worker thread. If building the ObjectName fails, it publishes
	 * [empty, debug] and returns early. If connecting or reading fails, control falls through to
	 * the common ending with whatever al_measures holds.
	 */
	public void run() {
	    try
	    {
	      // A server name that holds a comma, an equals sign or a colon makes this ObjectName
	      // malformed. That ends the test with an empty measure list.
	      this.service = new ObjectName("com.bea:Name=" + this.serverName + ",Type=ServerRuntime");
	      if (this.debug) {
	        this.debugArrayList.add("<BR> Connected after authentication");
	      }
	    }
	    catch (MalformedObjectNameException e)
	    {
	      if (this.debug) {
	        this.logMessage = "<BR>Acmemon Exception: ";

	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);

	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector(this.connector);
	      this.outputArrayList.add(new ArrayList());
	      this.outputArrayList.add(this.debugArrayList);

	      done=true;
	      return ;
	    }
	    catch (Exception e) {
	      // Any other failure while building the name also ends the test early with an empty
	      // measure list.
	      if (this.debug) {
	        this.logMessage = "<BR>Acmemon Exception:  User name and password provided in test configuration may not be correct.";

	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);

	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector(this.connector);
	      this.outputArrayList.add(new ArrayList());
	      this.outputArrayList.add(this.debugArrayList);
	      done=true;
	      return ;
	    }
	    try
	    {
	      // connector is still null on a fresh instance, so this close does nothing.
	      closeConnector(this.connector);

	      String jndiroot = "/jndi/";
	      String mserver = "weblogic.management.mbeanservers.runtime";
	      JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, 
	        this.host, this.port, 
	        jndiroot + mserver);

	      Hashtable h = new Hashtable();
	      h.put(Context.SECURITY_PRINCIPAL, this.s_user);
	      h.put(Context.SECURITY_CREDENTIALS, this.s_password);
	      // The JNDI security keys carry the user and password, and the provider-packages entry
	      // makes JMXConnectorFactory load its client from weblogic.management.remote.
	      h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

	      this.connector = JMXConnectorFactory.connect(serviceURL, h);

	      this.connection = this.connector.getMBeanServerConnection();

	      String name = (String)this.connection.getAttribute(this.service, "Name");

	      // The ServerRuntime's JTARuntime attribute is itself an ObjectName, which every counter
	      // read below targets.
	      ObjectName jtaRT = (ObjectName)this.connection.getAttribute(this.service, "JTARuntime");
	      
	      // The first count is cast to Integer and the rest to Long. A value of another type
	      // throws ClassCastException, which the catch below handles like any read failure.
	      Integer activeTransactionsTotalCount = (Integer)this.connection.getAttribute(jtaRT, "ActiveTransactionsTotalCount");
	      Long secondsActiveTotalCount = (Long)this.connection.getAttribute(jtaRT, "SecondsActiveTotalCount");
	      Long transactionAbandonedTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionAbandonedTotalCount");
	      Long transactionRolledBackAppTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionRolledBackAppTotalCount");
	      Long transactionRolledBackResourceTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionRolledBackResourceTotalCount");
	      Long transactionRolledBackSystemTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionRolledBackSystemTotalCount");
	      Long transactionRolledBackTimeoutTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionRolledBackTimeoutTotalCount");
	      Long transactionCommittedTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionCommittedTotalCount");
	      Long transactionHeuristicsTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionHeuristicsTotalCount");
	      Long transactionRolledBackTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionRolledBackTotalCount");
	      Long transactionTotalCount = (Long)this.connection.getAttribute(jtaRT, "TransactionTotalCount");

		  // Uses the same ten-value layout as the JNDI helper; seconds active is read but left
		  // out.
		  String  s_measures = "WLJTATest:" + activeTransactionsTotalCount
			+ "," + transactionAbandonedTotalCount
			+ "," + transactionRolledBackAppTotalCount
			+ "," + transactionRolledBackResourceTotalCount
			+ "," + transactionRolledBackSystemTotalCount
			+ "," + transactionRolledBackTimeoutTotalCount
			+ "," + transactionCommittedTotalCount
			+ "," + transactionHeuristicsTotalCount
			+ "," + transactionRolledBackTotalCount
			+ "," + transactionTotalCount;
			al_measures.add(s_measures);
			
	      closeConnector(this.connector);
	
	    }
	    catch (Exception e)
	    {
	      // A connection or read failure happens before the add, so al_measures stays empty and
	      // the ending below publishes [empty list, debug messages].
	      if (this.debug) {
	        this.logMessage = "Acmemon exception  :";

	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);

	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector(this.connector);
	    }
		// Replaces the list rather than adding to it, so the result holds exactly the measure and
		// debug entries.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done=true;
	}
	/**
	 * Same polling as the JNDI helper: check done every 250 ms, or interrupt and stop the worker
	 * once the summed sleeps reach the limit in milliseconds. For example, a 30-second limit
	 * allows 120 polls.
	 */
	private ArrayList checkForTimeout(WLJTATestUsingJMXJSPHelper ct){

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage=null;
		long totalSleepTime = 0; // in millis
		long sleepTime = 250; // in millis
		long nextSleepTime;
		this.timeout = timeout*1000;//converting the timeout till milliseconds.
		
			do{
				suspendForPeriod(sleepTime);
				if(done){
					mainList.add(new Double(1));//done
					mainList.add(this.outputArrayList);
					return mainList;
				}
				totalSleepTime = totalSleepTime + sleepTime;
				// Compares the sum of nominal sleeps, which suspendForPeriod keeps close to
				// elapsed time.
				if (totalSleepTime >= this.timeout) {
					logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();   						
					debugList.add(logMessage);
					logMessage = "";
					ct.interrupt();
					// Let interrupted thread take control
					Thread.yield();
					logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();   						
					debugList.add(logMessage);
					logMessage = "";
					// kill the control thread
					ct.stop();
					mainList.add(new Double(0));//not done
					mainList.add(debugList);
					return mainList;
				}
				nextSleepTime = sleepTime;
				if (this.timeout - totalSleepTime < nextSleepTime) {
					nextSleepTime = this.timeout - totalSleepTime;
				}

				sleepTime = nextSleepTime;
			    }while (sleepTime > 0);
				logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();   						
				debugList.add(logMessage);
				logMessage = "";
				ct.interrupt();
				// Let interrupted thread take control
				Thread.yield();
				// kill the control thread
				ct.stop();
				mainList.add(new Double(0));//not done
				mainList.add(debugList);
			return mainList;
		}
		/**
		 * Sleeps to an absolute deadline, sleeping again for the remainder after any early wake or
		 * interrupt.
		 */
		private void suspendForPeriod(long sleepPeriod) {
			long currentTime = 0;
			long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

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
     * Returns the message, then the stack trace text. If writing the trace fails, it falls back to
     * ex.toString().
     */
    public String printOutStackTrace(String userMessage,Exception ex)
    {
        // A message m gives "[StackTrace] :m :" followed directly by the trace text.
        String header = "[StackTrace] :" + userMessage + " :";
 
        String execptionMessage = null;
        PrintWriter pw = null;
        StringWriter sw = null;
        try
        {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        }
        catch(Exception e2)
        {
            execptionMessage = ex.toString();
        }
         
        return header + execptionMessage;
    }
}
