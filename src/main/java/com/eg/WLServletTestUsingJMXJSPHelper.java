/*
 * Collects per-servlet statistics from a WebLogic server through a remote JMX connection on a
 * worker thread bounded by a time limit. getWLServletTestUsingJMX stores its arguments in fields,
 * starts run() on this same object and then waits in checkForTimeout, which polls the volatile
 * done flag. run() names the server's ServerRuntime MBean, connects to the runtime MBean server,
 * walks application, component and servlet runtimes, and leaves [measure lines, debug messages] in
 * outputArrayList. On timeout the worker is stopped and the caller combines the timeout messages
 * with any output the worker had produced.
 */
package com.eg;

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
 * getWLServletTestUsingJMX calls start() on this instance, so each instance handles one call;
 * calling it again throws IllegalThreadStateException.
 */
public class WLServletTestUsingJMXJSPHelper extends Thread {

    /**
     * Class-name prefix added to each debug stack-trace message.
     */
    private String  entity =getClass().getName();

    /**
     * Result list the caller reads after done is set; the last block of run replaces it with a new
     * two-element list.
     */
    ArrayList  outputArrayList = new ArrayList();
    /**
     * Shared with the output as element 1, so the caller can append timeout messages to it.
     */
    ArrayList  debugArrayList = new ArrayList();
    /**
     * Collected measure lines; kept even when the walk fails partway, since the final block of run
     * returns them.
     */
    ArrayList  al_measures = new ArrayList();
    /**
     * ObjectName of the server's ServerRuntime MBean, set at the start of run and read for its
     * ApplicationRuntimes.
     */
    ObjectName service;
    /**
     * Connection used for every attribute read of the walk.
     */
    MBeanServerConnection connection;

    /**
     * Opened in run and closed after the walk or on any failure.
     */
    JMXConnector connector=null;

    /**
     * Set last by the worker; volatile so the polling thread sees the change.
     */
    public volatile boolean done = false;

    String host=null;
    int port=0;
    String serverName=null;
    String  s_user=null;
    String  s_password=null;
    String s_protocol=null;
    boolean debug =false;
    String logMessage = null;
    /**
     * Seconds on entry; checkForTimeout turns it into milliseconds in place.
     */
    long timeout;   

  
    /**
     * Close failures are ignored so that cleanup never replaces the error being reported.
     */
    protected void closeConnector(JMXConnector ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception r) {
               
            }
            ctx = null;
        }
    }

    // for testing offline    
    public static void main(String[] args) {
        WLServletTestUsingJMXJSPHelper obj=new WLServletTestUsingJMXJSPHelper();    
        // Runs one collection with debug on and a 120-second limit and prints the result.
        System.out.println(obj.getWLServletTestUsingJMX("192.168.9.165",7001,"AdminServer","weblogic","<password>","t3",true,120));
    } 
    /**
     * Unlike the JNDI variant, port is an int and an empty serverName is used as given; returns
     * [measure lines, debug messages].
     */
    public ArrayList getWLServletTestUsingJMX(String host, int port, String serverName, String s_user, String s_password, String s_protocol, boolean debug, long timeout) {
       
        this.host=host;
        this.port=port;
        this.serverName=serverName;
       this.s_user=s_user;
       this.s_password=s_password;
       this.s_protocol=s_protocol;
       this.debug=debug;
       this.timeout=timeout;
       start();
     
       ArrayList outputList=new ArrayList();
       
       // Waits until the worker sets done or the limit passes.
       ArrayList outList=checkForTimeout(this);         
       
       if(outList!=null && !outList.isEmpty() && outList.size()>0)
       {
           // Double 1 means the worker finished; Double 0 means it was stopped and element 1 holds
           // timeout messages.
           double d=((Double)outList.get(0)).doubleValue();
           if(d==1) {
               outputList=outputArrayList;
           }    
           else {
               ArrayList al=(ArrayList)outList.get(1);
               // Copy shares the debug list object, so addAll below adds the timeout messages to
               // the worker's own list, and only when debug is on.
               outputList=new ArrayList(outputArrayList);                           
               if(outputList!=null && !outputList.isEmpty() && outputList.size()>0) {
                   
                   if(outputList.size()==2) {
                       if(debug) {                           
                           ArrayList alLst=(ArrayList)outputList.get(1);
                           alLst.addAll(al);
                       }
                   }
               } else {
                   // Nothing was produced before the stop, so the result is an empty measure list
                   // plus the timeout messages.
                   outputList.add(new ArrayList());
                   outputList.add(al);                   
               } 
           }
       }       
       
       return outputList;
	}
	/**
	 * Only an invalid ObjectName returns early. Connection and query failures fall through to the
	 * final block, which returns whatever measures were gathered before the failure.
	 */
	public void run() {

		try {
			
			// For serverName AdminServer this is "com.bea:Name=AdminServer,Type=ServerRuntime"; a
			// value containing ',' or '=' makes it malformed and ends the run early.
			service = new ObjectName("com.bea:Name=" + serverName
					+ ",Type=ServerRuntime");
           			
		} catch (MalformedObjectNameException e) {
			 if(debug) {
                 logMessage="<BR>Probe Exception: ";
                 logMessage=printOutStackTrace(entity+":"+logMessage,e);
                 debugArrayList.add(logMessage);
                 logMessage=null;
                }
                closeConnector(connector);
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            
		} catch (Exception e) {
                if(debug) {
                    logMessage="<BR>Probe Exception: . User name and password provided in test configuration may not be correct.";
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

		try {
            // Closes any connector still held in the field before a new one is assigned.
            closeConnector(connector);
            String jndiroot = "/jndi/";	
            String mserver = "weblogic.management.mbeanservers.runtime";	
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port,jndiroot+mserver);	
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package holds the client provider for the protocol
			// given.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			// A failed connect or bad credentials go to the outer catch, which keeps the empty
			// measure list.
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();

			// --- adding the Servlet measures
			try {
                // Each entry names one deployed application's runtime MBean.
                ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service,"ApplicationRuntimes");
				int appLength = appRT.length;

				for (int x = 0; x < appLength; x++) {

					ObjectName[] compRT = (ObjectName[]) connection
							.getAttribute(appRT[x], "ComponentRuntimes");
					int compLength = compRT.length;
					for (int y = 0; y < compLength; y++) {

						String componentName = (String) connection
								.getAttribute(compRT[y], "Name");
						
                        // Only components whose Name begins with the server name are examined.
                        if (componentName.startsWith(serverName)) {

							String componentType = (String) connection
									.getAttribute(compRT[y], "Type");

                            // Only web application components carry a Servlets attribute.
                            if (componentType.toString().equals(
									"WebAppComponentRuntime")) {

								ObjectName[] servletRTs = (ObjectName[]) connection
										.getAttribute(compRT[y], "Servlets");
								int servletLength = servletRTs.length;

                                for (int z = 0; z < servletLength; z++) {

                                    // All eight attributes are read before the name filters, so
                                    // skipped servlets still cost these remote reads.
                                    String name = (String) connection.getAttribute(servletRTs[z], "Name");
                                    String context =(String) connection.getAttribute(servletRTs[z], "ContextPath");
                                    Object ExecutionTimeAverage =connection.getAttribute(servletRTs[z], "ExecutionTimeAverage");
                                    Object ExecutionTimeHigh =connection.getAttribute(servletRTs[z], "ExecutionTimeHigh");									
                                    Object ExecutionTimeLow =connection.getAttribute(servletRTs[z], "ExecutionTimeLow");									
                                    Object ExecutionTimeTotal =connection.getAttribute(servletRTs[z], "ExecutionTimeTotal");
                                    Object InvocationTotalCount =connection.getAttribute(servletRTs[z], "InvocationTotalCount");									
                                    Object ReloadTotalCount =connection.getAttribute(servletRTs[z], "ReloadTotalCount");

									if (debug)
										debugArrayList.add("Servlet Name: "
												+ name + "->"
												+ context + "<br>");
										
                                    // Wildcard mappings such as "*.jsp" are skipped.
                                    if ((name.startsWith("*"))|| (name.endsWith("*"))) {
										continue;
                     			    }

                                    // Administration console servlets are skipped.
                                    if (name.startsWith("weblogic.management.console.webapp")) {
										continue;
                                    }

                                    if(debug) {
                                         debugArrayList.add("<br>ServletName            : "+name);
                                         debugArrayList.add("<br>ExecutionTimeAverage   : "+ExecutionTimeAverage);
                                         debugArrayList.add("<br>ExecutionTimeHigh      : "+ExecutionTimeHigh);
                                         debugArrayList.add("<br>ExecutionTimeLow   \t   : "+ExecutionTimeLow);
                                         debugArrayList.add("<br>ExecutionTimeTotal     : "+ExecutionTimeTotal);
                                         debugArrayList.add("<br>InvocationTotalCount   : "+InvocationTotalCount);
                                         debugArrayList.add("<br>ReloadTotalCount       : "+ReloadTotalCount);
                                    }

                                    
									// Joins with one slash only when neither part has it: context
									// "/app" and name "Hello" give "/app/Hello".
									if ((context != null)	&& (!(context.endsWith("/")))&& (!(name.startsWith("/")))) {
										context = context + "/";
									
                                       
                                    }
                                    // Same layout as the JNDI variant:
                                    // "WLServletTest:<path>,high,low,total,invocations,reloads",
                                    // each value in its string form.
                                    String output = "WLServletTest:"+context+name+","+ExecutionTimeHigh+","+ExecutionTimeLow+","
						                             +ExecutionTimeTotal+","+InvocationTotalCount+","+ReloadTotalCount;
									al_measures.add(output);
								}
							}
						}
					}
				}
                // Closed here on success; the catch below closes it on failure.
                closeConnector(connector);
		
        } catch (Exception ex) {  
		    if(debug)    
                {
                logMessage=" <BR>************* Could't able to get the measures from Servlets RunTime ****************** \n\n\n";
                logMessage=printOutStackTrace(entity+":"+logMessage,ex);
                debugArrayList.add(logMessage);
                logMessage=null;
            }
                closeConnector(connector);
            }
        } catch (Exception e) {
                 if(debug) 
             {
                logMessage="Probe exception  :";
                logMessage=printOutStackTrace(entity+":"+logMessage,e);
                debugArrayList.add(logMessage);
                logMessage=null;
             }
               closeConnector(connector);
		}
            // Reached after success or either caught failure, so the output always has the measure
            // list then the debug list.
            outputArrayList=new ArrayList();
            outputArrayList.add(al_measures);  
            outputArrayList.add(debugArrayList);
            done = true;              
	}

    // Polls the done flag until the worker finishes or the timeout (in seconds) expires
    private ArrayList checkForTimeout(WLServletTestUsingJMXJSPHelper ct)
    {
            ArrayList debugList=new ArrayList();
            ArrayList mainList=new ArrayList();
            String logMessage=null;
            long totalSleepTime = 0;
            long sleepTime = 250;
            // Seconds to milliseconds in the field: 120 becomes 120000.
            timeout=timeout*1000;
            for (;;)
            {            
                    // The first done check comes only after the first sleep of 250 ms.
                    suspendForPeriod(sleepTime);
                    
                    if (done)
                    {
                            mainList.add(new Double(1));
                            mainList.add(outputArrayList);
                            return mainList;
                    }
                    totalSleepTime += sleepTime;
                    // Limit reached: interrupt, yield, then stop the worker, returning [0,
                    // timestamped messages].
                    if (totalSleepTime >= timeout)
                    {
                            logMessage="Timed out and hence going to kill the thread :"+System.currentTimeMillis();
                            debugList.add(logMessage);
                            logMessage="";
                            ct.interrupt();
                            Thread.yield();                
                            logMessage=" Timed out and killed the thread :"+System.currentTimeMillis(); 
                            debugList.add(logMessage);
                            logMessage="";
                            ct.stop();
                            mainList.add(new Double(0));
                            mainList.add(debugList);
                            return mainList;
                    }
                    // Caps the next sleep at the time remaining before the limit.
                    long nextSleepTime = sleepTime;
                    if (timeout - totalSleepTime < nextSleepTime)
                        nextSleepTime = timeout - totalSleepTime;
                    sleepTime = nextSleepTime;
                    if (sleepTime <= 0)
                    {
                            logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
                            debugList.add(logMessage);
                            logMessage="";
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
     * Sleeps until a fixed deadline; an early wake-up is printed and the remainder slept, so the
     * wait is never cut short.
     */
    private void suspendForPeriod(long sleepPeriod) 
    { 
          long nextMeasureTime = System.currentTimeMillis() + sleepPeriod; 
          for (; sleepPeriod > 0; sleepPeriod = nextMeasureTime - System.currentTimeMillis()) 
          { 
                    try 
                    { 
                              Thread.sleep(sleepPeriod); 
                    } 
                    catch (Exception e) 
                    { 
                              System.out.println(e);
                    } 
          } 
  } 

    /**
     * Returns the message, then the full stack trace text of ex, or ex.toString() if writing the
     * trace fails.
     */
    public String printOutStackTrace(String userMessage,Exception ex) {
        // Produces "[StackTrace] :<message> :<trace>".
        String str="[StackTrace] :"+userMessage+" :";
        String execptionMessage=null;
        try{
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        ex.printStackTrace(pw);
        execptionMessage=sw.toString();
        pw.close();
        }catch(Exception e2){
            execptionMessage =ex.toString();
        }
        return str + execptionMessage;
    }

}
