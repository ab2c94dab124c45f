/*
 * Probes a WebLogic server's runtime state through the legacy MBeanHome JNDI lookup, with a
 * wall-clock timeout on the probe. getWLServerTest stores the connection settings in fields,
 * starts this object as a thread whose run method does the lookup, and then blocks in
 * checkForTimeout, polling the volatile done flag every 250 ms. run fills outputArrayList with two
 * lists, the measure strings and the debug messages, and sets done last. If the deadline passes
 * first, the poller stops the thread and merges its own timeout messages into the result. Because
 * a Thread can be started only once, each instance serves a single probe.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.ServerRuntimeMBean;

public class WLServerTestJSPHelper extends Thread {

    /**
     * Runtime class name, used as the prefix of most debug and error messages.
     */
    private String entity = this.getClass().getName();

    /**
     * Result handed back to the caller: element 0 is al_measures and element 1 is debugArrayList,
     * added in that order by run.
     */
    ArrayList outputArrayList = new ArrayList() ;
    ArrayList debugArrayList = new ArrayList() ;
    ArrayList al_measures = new ArrayList();

    javax.management.ObjectName service;
    javax.management.MBeanServerConnection connection;
    javax.management.remote.JMXConnector connector = null;
    
    /**
     * Written by the worker thread as its last step and read by the polling thread; because it is
     * volatile, reading true also makes the worker's earlier additions to outputArrayList visible
     * to the poller.
     */
    public volatile boolean done = false;

    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false ;
    String logMessage = null;

    /**
     * Given in seconds; checkForTimeout multiplies it by 1000 in place, so after that call it
     * holds milliseconds.
     */
    long timeout ;

    protected Context getInitialContext(String url, String s_user,String s_pass)	throws NamingException {		
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Returns an empty string when there is nothing to close or the close succeeds, and an error
     * message when close throws, so callers test the trimmed length to decide whether to log it.
     */
    protected String closeContext(Context ctx) {

        if (ctx != null) {
            try {
                ctx.close();
                ctx = null;
            } catch(Exception r) {
                return entity +":closeContext: Error in Context close" ;
            }
        }
        return "" ;
    }

    public static void main(String args[]) {
        WLServerTestJSPHelper obj = new WLServerTestJSPHelper();
        System.out.println(obj.getWLServerTest("192.168.9.165","7001","weblogic","weblogic123","AdminServer","t3",true,120));
    }
	
    public ArrayList getWLServerTest(String host,String s_port, String s_user, String s_password,String s_server, String s_protocol, boolean debug, long timeout) {
        this.host = host ;
        this.port = s_port ;
        this.s_server = s_server ;
        this.s_user = s_user ;
        this.s_password = s_password ;
        this.s_protocol = s_protocol ;
        this.debug = debug ;
        this.timeout = timeout ;
        // Runs run on a new thread while this thread waits below; the fields above must be set
        // before start so the worker sees them.
        start();
        ArrayList outputList = new ArrayList();
        ArrayList outList ;
        outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            // Flag 1 means run finished in time, so the worker's own list is returned unchanged.
            double d = ((Double)outList.get(0)).doubleValue();
            if(d == 1) {
                outputList = outputArrayList;
            }else {
                // On timeout the poller's messages sit at index 1; the worker's list is copied
                // shallowly, so its inner lists are still the worker's own objects.
                ArrayList al = (ArrayList)outList.get(1);
                outputList = new ArrayList(outputArrayList);
                // Empty means the thread was stopped before run added anything, so an empty
                // measure list is paired with the timeout messages.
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
        MBeanHome home = null;
        Context ctx = null;
        ServerRuntimeMBean elr;
        String s_measures ;
        // A blank server name falls back to "localhome", giving the lookup name
        // weblogic.management.home.localhome.
        if (s_server == null || s_server.equals("")) {
            s_server = "localhome";
        }

        try {	
            ctx = getInitialContext(s_protocol + "://"+host+":"+port,s_user, s_password);
            home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
            if(debug) {
                debugArrayList.add(entity +":getWLServerTest: context lookup created");
            }
        }  catch(Exception npe) {
            if (debug) {
                logMessage = entity+":getWLServerTest Exception: User may not have sufficient permission ";
                logMessage = printOutStackTrace(logMessage, npe);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // The close is tried a second time only to obtain its error text for the debug list.
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true ;
            return ;
        }


        try{
            Set serverRuntimes = home.getMBeansByType("ServerRuntime");
            if ( (serverRuntimes.size() == 0)&&(debug) )
                debugArrayList.add(entity +":getWLServerTest: There is no server runtimes ");

            Iterator i = serverRuntimes.iterator();
            while (i.hasNext()) {
                elr = (ServerRuntimeMBean) i.next();
                // One string per ServerRuntime MBean, formatted
                // WLServerTest:state,currentOpenSockets,totalSocketsOpened; an empty set yields an
                // empty measure list.
                s_measures = "WLServerTest:"+elr.getState()+","+elr.getOpenSocketsCurrentCount()+","+elr.getSocketsOpenedTotalCount();
                al_measures.add(s_measures);
            }
            home=null;
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }

        } catch (Exception e) {
            if (debug) {
                logMessage = entity+":getWLServerTest: Exception thrown while processing MBeans<br>";
                logMessage = printOutStackTrace(logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
        }
        // Reached both on success and after an MBean failure; done is set last so the poller never
        // takes a half-built result.
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        done = true ;

    }

    /**
     * Returns [Double 1, outputArrayList] if the worker finished, or [Double 0, timeout messages]
     * after interrupting and stopping it. With timeout 120 the deadline is 120000 ms, reached
     * after 480 polls of 250 ms; the clamp at the loop's end keeps the last sleep from running
     * past the deadline.
     */
    private ArrayList checkForTimeout(WLServerTestJSPHelper ct) {
        long totalSleepTime = 0, sleepTime = 250;
        ArrayList debugList = new ArrayList() ;
        ArrayList mainList = new ArrayList() ;
        String logMessage = null;
        timeout*=1000;

        do {   // Wait for the thread to terminate with a timeout
            suspendForPeriod(sleepTime);
            // Checked only after each sleep, so a finished worker is noticed up to 250 ms late.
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

                // interrupt can wake a worker blocked in an interruptible wait; stop then throws
                // ThreadDeath in the worker to end it whatever it is doing.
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
     * Sleeps until the wall clock reaches the start time plus sleepPeriod, sleeping again for the
     * remainder whenever Thread.sleep returns early, such as when this thread is interrupted; that
     * exception is printed and the wait continues.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;
        do {
            try {
                Thread.sleep(sleepPeriod);
            }catch(Exception e){
                System.out.println(e);
            }
            currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }while(sleepPeriod > 0);
    }

    /**
     * Returns the message, then the stack trace as text, or ex.toString() if writing the trace
     * fails.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        // The result has the form [StackTrace] :message :trace.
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
