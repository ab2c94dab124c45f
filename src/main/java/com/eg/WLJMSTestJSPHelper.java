/*
 * Reads runtime counters of every JMS server on a WebLogic server on a worker thread, while the
 * calling thread waits up to a timeout. getWLJMSTest copies the connection settings into fields,
 * starts this object as a thread and polls it through checkForTimeout. run connects over JNDI,
 * looks up the MBean home, lists the JMS server runtimes and turns each into one comma-separated
 * measure line. run stores [measures, debug messages] in outputArrayList and then sets the
 * volatile done flag; on timeout the caller stops the thread and returns its timeout messages
 * instead.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JMSServerRuntimeMBean;

public class WLJMSTestJSPHelper extends Thread{
    /**
     * Fully qualified class name, used as the prefix of the debug and error messages.
     */
    private String entity = this.getClass().getName();
    Set runtimes = null;
    /**
     * Holds the worker's result, al_measures then debugArrayList; run may replace the list object
     * itself before setting done.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    javax.management.ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Set by the worker on every exit path of run and polled by checkForTimeout on the calling
     * thread; being volatile, the lists written before it are visible to the poller.
     */
    public volatile boolean done = false;
    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
    /**
     * Seconds as passed in; checkForTimeout turns it into milliseconds in place.
     */
    long timeout;
    /**
    * Gets an initial naming context from a remote server.
    *
    */
    protected Context getInitialContext(String url, String s_user,String s_pass)
    throws NamingException {
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Returns an empty string for a null or cleanly closed context, otherwise an error message
     * that callers add to the debug list.
     */
    protected String closeContext(Context ctx) {
        if (ctx !=null) {
            try {
                ctx.close();
                ctx = null;
            } catch (Exception e) {
                return entity + ":closeContext: Error in Context close";
            }
        }
        return "";
    }

    /**
     * Runs one sample collection with debug on and a 120-second timeout, then prints the two-list
     * result.
     */
    public static void main(String args[]) {
        WLJMSTestJSPHelper obj = new WLJMSTestJSPHelper();
        System.out.println(obj.getWLJMSTest("192.168.8.243","7001","weblogic","PASSWORD","AdminServer", "t3", true,120));
    }

    /**
     * Stores the arguments for run, starts the worker and blocks in checkForTimeout. A finished
     * worker's [measures, debug] list is returned as is. After a timeout a copy is returned, with
     * the timeout messages appended to the debug list when the worker had added both lists and
     * debug is on, or as [empty list, timeout messages] when it had added nothing. Only one call
     * per instance works, because a Thread can be started only once.
     */
    public ArrayList getWLJMSTest (String host, String s_port, String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout) {
        this.host=host;
        port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
        this.start();
        ArrayList outputList = new ArrayList();
        ArrayList outList = checkForTimeout(this);
        if(outList != null && !outList.isEmpty() && outList.size() > 0){
            double d = ((Double)outList.get(0)).doubleValue();
            if(d == 1.0){
                outputList = outputArrayList;
            }else{
                ArrayList al = (ArrayList)outList.get(1);
                outputList = new ArrayList(outputArrayList);
                if(outputList != null && !outputList.isEmpty() && outputList.size() > 0){
                    // The copy is shallow, so this appends to the worker's own debug list object.
                    if(outputList.size() == 2 && debug){
                    ArrayList alLst = (ArrayList)outputList.get(1);
                    alLst.addAll(al);
                    }
                }
                else{
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }
        return outputList;
    }
    
    /**
     * A failed lookup or an empty JMS server set returns early with an empty measures list;
     * otherwise each server adds one line to al_measures.
     */
    public void run() {
        MBeanHome home = null;
        Context ctx=null;
        Set JMSRuntimes = null;
        String output = null;
        // The early returns in this block set done, and the caller returns the empty measures
        // and debug lists added here.
        try {
            if (s_server == null || s_server.equals("")) {
                s_server = "localhome";
            }
            ctx = getInitialContext(s_protocol+"://"+host+":"+port, s_user, s_password);
            home =(MBeanHome)ctx.lookup("weblogic.management.home."+s_server);
            JMSRuntimes = home.getMBeansByType("JMSServerRuntime");
            if ((JMSRuntimes == null) || (JMSRuntimes.size() == 0)) {
                if (debug) {
                    debugArrayList.add(entity + ":getWLJMSTest: <BR>" +
                                       " no JMS server configured "+"<BR>");
                }
                if(closeContext(ctx).trim().length()>0){
                    debugArrayList.add(closeContext(ctx));
                }
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done=true;
                return;
            }
            if (debug) {
                debugArrayList.add(entity + ":getWLJMSTest: context lookup created");
            }
        }catch(javax.naming.NoPermissionException npe) {
            if (debug) {
                logMessage = entity + ":getWLJMSTest Exception: User may not have sufficient permission " ;
                logMessage = printOutStackTrace(logMessage , npe);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done=true;
            return;
        } catch (javax.naming.NameNotFoundException nnf) {
            if (debug) {
                logMessage = entity + ":getWLJMSTest: Please check the URL. Server name <b>"
                + s_server + "</b> is not found :" ;
                logMessage = printOutStackTrace(logMessage , nnf);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done=true;
            return;
        } catch (javax.naming.CommunicationException ce) {
            if (debug) {
                logMessage = entity + ":getWLJMSTest: There is no server running at :"
                + s_protocol + "//"+host+":"+port +" : ";
                logMessage = printOutStackTrace(logMessage , ce);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done=true;
            return;
        } catch (Exception e) {
            if (debug) {
                logMessage = entity + ":getWLJMSTest: Exception thrown while creating the Weblogic Context ";
                logMessage = printOutStackTrace(logMessage , e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done=true;
            return;
        }
        try {
            JMSServerRuntimeMBean jsr = null;
            Iterator i = JMSRuntimes.iterator();
            while (i.hasNext()) {
                jsr = (JMSServerRuntimeMBean)i.next();
                // With debug on, each server also gets a readable block in the debug list,
                // separate from its measure line.
                if (debug) {
                    debugArrayList.add(("<br>Name\t\t\t           : ") + jsr.getName());
                    debugArrayList.add("<br>Bytes current count        : " +  jsr.getBytesCurrentCount());
                    debugArrayList.add("<br>Bytes pending count        : " + jsr.getBytesPendingCount());
                    debugArrayList.add("<br>Destinations current count : "+ jsr.getDestinationsCurrentCount());
                    debugArrayList.add("<br>Messages received count    : "+ jsr.getMessagesReceivedCount());
                    debugArrayList.add("<br>Messages current count     : " + jsr.getMessagesCurrentCount());
                    debugArrayList.add("<br>Messages pending count     : " + jsr.getMessagesPendingCount());
                    debugArrayList.add("<br>Session pools current count: " + jsr.getSessionPoolsCurrentCount());
                }
                // Format: WLJMSTest: then the server name and 12 counts, comma-separated: bytes
                // received, current, pending and high; messages received, current, pending and
                // high; destinations current and high; session pools current and high. Reordering
                // these changes the meaning of each position.
                output = "WLJMSTest:"+jsr.getName()+","+jsr.getBytesReceivedCount()+","+jsr.getBytesCurrentCount()+","+jsr.getBytesPendingCount()+","
                       +jsr.getBytesHighCount()+","+jsr.getMessagesReceivedCount()+","+jsr.getMessagesCurrentCount()+","+jsr.getMessagesPendingCount()+","
                       +jsr.getMessagesHighCount()+","+jsr.getDestinationsCurrentCount()+","+jsr.getDestinationsHighCount()+","+jsr.getSessionPoolsCurrentCount()+","
                       +jsr.getSessionPoolsHighCount();
                al_measures.add(output);
            }
            home = null;
            if(closeContext(ctx).trim().length()>0) {
                debugArrayList.add(closeContext(ctx));
            }
        } catch (Exception e) {
            if (debug) {
                debugArrayList.add(entity + ":getWLJMSTest: Exception thrown while processing MBeans<br>" +
                                   e.toString());
            }
            e.printStackTrace();
            if(closeContext(ctx).trim().length()>0){
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
        }
        // A fresh list replaces outputArrayList, so anything the catch above added is dropped, and
        // the result here is always [al_measures, debugArrayList], with al_measures holding the
        // servers read before any failure.
        outputArrayList = new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        // done is set last, so a poller that sees it reads the replaced list.
        done=true;
    }


    /**
     * Polls done every 250 ms until the worker finishes or the timeout, converted from seconds to
     * milliseconds, runs out. It returns [1.0, outputArrayList] on completion, or [0.0, timeout
     * messages] after stopping the worker. E.g. a timeout of 2 gives 2000 ms, so the worker is
     * stopped after eight polls without done.
     */
    private ArrayList checkForTimeout(WLJMSTestJSPHelper ct){
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        timeout = timeout * 1000;
        while (true) {
            suspendForPeriod (sleepTime);
            if(done){
                mainList.add(new Double(1.0));
                mainList.add( outputArrayList);
                break;
            }
            else{
                totalSleepTime += sleepTime;
                if (totalSleepTime >= timeout) {
                        logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                        debugList.add(logMessage);
                        logMessage =  "";
                    // interrupt wakes the worker from a blocking wait, and stop then ends it by
                    // throwing ThreadDeath inside it.
                    ct.interrupt();
                    Thread.yield();
                        logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
                        debugList.add(logMessage);
                        logMessage = "";
                    ct.stop();
                    mainList.add(new Double(0.0));
                    mainList.add(debugList);
                    break;
                }
                else{
                    long nextSleepTime = sleepTime;
                    // Shortens the next wait when less than 250 ms of the timeout remain.
                    if (timeout - totalSleepTime < nextSleepTime) {
                        nextSleepTime = timeout - totalSleepTime;
                    }
                    sleepTime = nextSleepTime;
                    if (sleepTime <= 0) {
                        logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
                        debugList.add(logMessage);
                        logMessage = "";
                        ct.interrupt();
                        Thread.yield();
                        ct.stop();
                        mainList.add(new Double(0.0));
                        mainList.add(debugList);
                        break;
                    }
                }
            }
        }
        return mainList;
    }

    /**
     * Sleeps until a fixed deadline, recomputing the remainder from the clock after each early or
     * interrupted wake-up, so the call never returns before sleepPeriod has passed.
     */
    private void suspendForPeriod (long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;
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
     * Returns the message, then the exception's stack trace as text, falling back to ex.toString()
     * if writing it
     * fails.
     */
    public String printOutStackTrace(String userMessage , Exception ex){
        String stackTraceMessage = "[StackTrace] :" + userMessage + " :";
        String execptionMessage = null;
        try{
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        execptionMessage = sw.toString();
        pw.close();
        }catch(Exception e2){
            execptionMessage = ex.toString();
        }
        return stackTraceMessage + execptionMessage;
    }
}
