/*
 * Probes a WebLogic server's ServerRuntime MBean over JMX, using the runtime MBean server reached
 * through a JNDI path, with a wall-clock timeout on the probe. getWLServerTestUsingJMX stores the
 * settings in fields, starts this object as a thread running run, and blocks in checkForTimeout,
 * which polls the volatile done flag every 250 ms. run reads four attributes, builds one measure
 * string in the same WLServerTest format as the MBeanHome probe, and fills outputArrayList with
 * the measure list and the debug list before setting done. On timeout the poller stops the thread
 * and merges its messages into the result; each instance can run only one probe, since a Thread
 * starts once.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.naming.Context;

public class WLServerTestUsingJMXJSPHelper extends Thread {

    /**
     * Runtime class name, prefixed to the exception messages below.
     */
    private String entity = this.getClass().getName();

    /**
     * Returned to the caller as [measures, debug messages], in the order run adds them.
     */
    ArrayList outputArrayList = new ArrayList() ;
    ArrayList debugArrayList = new ArrayList() ;
    ArrayList al_measures = new ArrayList();

    javax.management.ObjectName service;
    javax.management.MBeanServerConnection connection;
    /**
     * Kept in a field so that each failure path below can close it.
     */
    javax.management.remote.JMXConnector connector = null;

    /**
     * Volatile, so once the poller reads true it also sees everything run added to outputArrayList
     * before setting it.
     */
    public volatile boolean done = false;

    String host = null;
    int port=0;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false ;
    String logMessage = null;

    /**
     * Seconds on entry; checkForTimeout converts it in place to milliseconds.
     */
    long timeout ;



    /**
     * Closes the given connector, ignoring any error from close; the field passed in keeps its
     * reference.
     */
    protected void closeConnector(javax.management.remote.JMXConnector ctx) {

        if (ctx != null) {
            try {
                ctx.close();
                ctx=null;
            } catch(Exception e) {
                ctx=null;
            }
        }

    }
	
    public static void main(String args[]) {
        WLServerTestUsingJMXJSPHelper obj = new WLServerTestUsingJMXJSPHelper();
        System.out.println("Finally got output :"+obj.getWLServerTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","weblogic123","t3",true,120));
    }
	
    public ArrayList getWLServerTestUsingJMX(String host,int port, String s_server, String s_user, String s_password,String s_protocol, boolean debug, long timeout) {
        this.host = host ;
        this.port = port ;
        this.s_server = s_server ;
        this.s_user = s_user ;
        this.s_password = s_password ;
        this.s_protocol = s_protocol ;
        this.debug = debug ;
        this.timeout = timeout ;
        // The worker starts only after all fields are assigned, so run reads the values set here.
        start();
        ArrayList outputList = new ArrayList();
        ArrayList outList ;

        outList = checkForTimeout(this);


        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            double d = ((Double)outList.get(0)).doubleValue();
            // Flag 1: run finished in time, so its own list is returned as is.
            if(d == 1) {
                outputList = outputArrayList;
            }else {
                // On timeout the poller's messages are at index 1; the copy is shallow, so its
                // inner lists are the worker's own objects.
                ArrayList al = (ArrayList)outList.get(1);
                outputList = new ArrayList(outputArrayList);
                // If run had added nothing before being stopped, the result becomes an empty
                // measure list plus the timeout messages.
                if(outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
                    outputList.add(new ArrayList());
                    outputList.add(al);
                } else if(outputList.size() == 2) {
                    if(debug) {
                        ArrayList alLst = (ArrayList)outputList.get(1);
                        alLst.addAll(al);
                    }
                }
            }  
        }
        return outputList;

    }

    public void run(){
        try {
            // For server AdminServer this yields com.bea:Name=AdminServer,Type=ServerRuntime.
            service = new javax.management.ObjectName("com.bea:Name="+s_server+",Type=ServerRuntime");
        } catch (javax.management.MalformedObjectNameException e) {
            if (debug) {
                logMessage = "<BR>Zentro Exception: ";
                logMessage = printOutStackTrace(entity+":"+logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // When the name is rejected, the output gets an empty measure list and the debug list
            // here, and run then goes on to the connection step.
            closeConnector(connector);
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
        }

        try {
            // Releases any connector still held in the field before a new one is opened; when the
            // field is null this does nothing.
            closeConnector(connector);
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";
            javax.management.remote.JMXServiceURL serviceURL = new javax.management.remote.JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
            java.util.Hashtable h = new java.util.Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            // Tells JMXConnectorFactory which package holds the protocol provider for the WebLogic
            // protocol in the URL; principal and credentials authenticate the connection.
            h.put(javax.management.remote.JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            connector = javax.management.remote.JMXConnectorFactory.connect(serviceURL, h);
            connection = connector.getMBeanServerConnection();
            if (debug){
                logMessage = "<BR> This is after establishing the connection " + connection;
                debugArrayList.add(logMessage);
            }

            try {
                String name = (String) connection.getAttribute(service,"Name");
                String state = (String) connection.getAttribute(service,"State");
                // The casts assume String, Integer and Long attribute types; a mismatch throws
                // ClassCastException, which the catch below records like any other read failure.
                Integer openSocketsCurrentCount=(Integer)connection.getAttribute(service,"OpenSocketsCurrentCount");
                Long socketsOpenedTotalCount=(Long)connection.getAttribute(service,"SocketsOpenedTotalCount");
                // Same WLServerTest:state,currentOpenSockets,totalSocketsOpened format as the
                // MBeanHome probe, so one parser can read both.
                String s_measures = "WLServerTest:"+state+","+openSocketsCurrentCount+","+socketsOpenedTotalCount;
                al_measures.add(s_measures);
                if (debug) {
                    logMessage = "Server name: " + name + ".   Server state: " + state;
                    debugArrayList.add(logMessage);
                }
                closeConnector(connector);

            } catch (Exception ex) {
                if (debug) {
                    logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
                    logMessage = printOutStackTrace(entity+":"+logMessage, ex);
                    debugArrayList.add(logMessage);
                    logMessage = null;
                }
                closeConnector(connector);


            }

        } catch (Exception e) {
            if (debug) {
                logMessage = "Zentro exception  :";
                logMessage = printOutStackTrace(entity+":"+logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;

            }
            closeConnector(connector);


        }
        // Both lists are added before done so the poller never takes a partial result.
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        done = true ;

    }

    /**
     * Returns [Double 1, outputArrayList] when run finishes first, or [Double 0, timeout messages]
     * after interrupting and stopping it. A timeout of 120 becomes 120000 ms, checked after each
     * 250 ms sleep, so up to 480 polls; the last sleep is clamped to the time left.
     */
    private ArrayList checkForTimeout(WLServerTestUsingJMXJSPHelper ct) {
        long totalSleepTime = 0, sleepTime = 250;
        ArrayList debugList = new ArrayList() ;
        ArrayList mainList = new ArrayList() ;
        String logMessage = null;
        timeout*=1000;

        do {   // Wait for the thread to terminate with a timeout
            suspendForPeriod(sleepTime);
            if( done == true) {
                mainList.add(new Double(1));
                mainList.add(outputArrayList);
                return mainList ;
            }
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout) { // The thread is taking too long
                // kill it
                logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis() ;
                debugList.add(logMessage);
                logMessage = "";

                // interrupt may break a blocked wait in the worker; stop then throws ThreadDeath
                // in it so it ends regardless.
                ct.interrupt();

                Thread.yield();

                logMessage = " Timed out and killed the thread :" + System.currentTimeMillis() ;
                debugList.add(logMessage);
                logMessage = "";

                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList ;
            }
            long nextSleepTime;
            nextSleepTime = sleepTime;
            if (timeout - totalSleepTime < nextSleepTime)
                nextSleepTime = timeout - totalSleepTime;
            sleepTime = nextSleepTime;
        } while (sleepTime > 0);
        logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis() ;
        debugList.add(logMessage);
        logMessage = "";

        ct.interrupt();

        Thread.yield();

        ct.stop();
        mainList.add(new Double(0));
        mainList.add(debugList);
        return mainList ;
    }

    /**
     * Waits until the wall clock reaches the starting time plus sleepPeriod, re-sleeping for the
     * remaining time whenever Thread.sleep ends early; an interrupt of this thread is printed and
     * the wait continues.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;


        do {
            try {
                Thread.sleep(sleepPeriod);
            }
            catch(Exception e) {
                System.out.println(e);
            }

            currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
        while(sleepPeriod > 0);
    }

    /**
     * Returns the message, then the stack trace as text, or ex.toString() if writing the trace
     * fails.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        // The returned text reads [StackTrace] :message :trace.
        String logMessage = "[StackTrace] :" + userMessage+" :";
        String execptionMessage = null;
        StringWriter sw;
        PrintWriter pw ;
        try {

            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString(); // stack trace as a string
            pw.close();

        } catch (Exception e2) {
            execptionMessage = ex.toString() ;
        }
        return logMessage + execptionMessage;
    }

}
