/*
 * Collects JDBC statement timings from a WebLogic server on a worker thread, while the calling
 * thread waits up to a timeout. getWLJDBCTest_DD copies the connection and filter settings into
 * fields, starts this object as a thread and polls it through checkForTimeout. run connects over
 * JNDI, looks up the MBean home, walks the connection pool runtimes and, for the named pool, ranks
 * the slowest statements above the cutoff. run puts the measures and debug messages into shared
 * lists, then sets the volatile done flag; on timeout the caller stops the thread and returns its
 * own timeout messages instead.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JDBCStatementProfile;

public class WLJDBCTest_DDJSPHelper extends Thread{
    /**
     * Fully qualified class name, used as the prefix of the debug and error messages built below.
     */
    private String entity = this.getClass().getName();
    Set runtimes = null;
    /**
     * Filled by run with al_measures and then debugArrayList just before done is set; the caller
     * returns it as the result.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    javax.management.ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Written by the worker thread as its last step and polled by checkForTimeout on the calling
     * thread; being volatile, the write and the lists filled before it are visible to the poller.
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
    String poolName = null;
    /**
     * First argument passed to getStatementProfiles for the matching pool.
     */
    int lastProfileCount = 0;
    /**
     * Compared with getTimeTaken in the same unit; only statements strictly slower than this are
     * ranked.
     */
    int cutOffTime = 0;
    int currentProfileCount = 0;
    /**
     * Seconds as passed in; checkForTimeout multiplies it by 1000 in place, so afterwards it holds
     * milliseconds.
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
     * Returns an empty string when ctx is null or closes cleanly, otherwise an error message;
     * callers add the message to the debug list only when it is non-blank.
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
     * Runs one sample collection with debug on, an empty pool name, a start index and cutoff of 10
     * and a 120-second timeout, then prints the two-list result.
     */
    public static void main(String args[]) {
        WLJDBCTest_DDJSPHelper obj = new WLJDBCTest_DDJSPHelper();
        System.out.println(obj.getWLJDBCTest_DD("192.168.8.243","7001","weblogic","PASSWORD","AdminServer", "t3", true, "",10,10,120));
    }
        
    /**
     * Stores the arguments for run, starts the worker and blocks in checkForTimeout. If the worker
     * finished, its [measures, debug] list is returned as is. After a timeout a copy is returned:
     * the timeout messages are appended to the debug list when the worker had already added both
     * lists and debug is on, or the result becomes [empty list, timeout messages] when it had
     * added nothing. Call once per instance, because start throws IllegalThreadStateException on a
     * second call.
     */
    public ArrayList getWLJDBCTest_DD (String host, String s_port, String s_user,String s_password,String s_server,String s_protocol,boolean debug, String poolName,int lastProfileCount,int cutOffTime,long timeout) {
        this.host=host;
        port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.poolName = poolName;
        this.lastProfileCount = lastProfileCount;
        this.cutOffTime = cutOffTime;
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
     * Connection failures here are only logged. home then stays null, so the MBean block below
     * goes to its catch, and the two output lists are still added and done is still set.
     */
    public void run() {
        MBeanHome home = null;
        Context ctx=null;
        try {
            if (s_server == null || s_server.equals("")) {
                s_server = "localhome";
            }
            ctx = getInitialContext(s_protocol+"://"+host+":"+port, s_user, s_password);
            home =(MBeanHome)ctx.lookup("weblogic.management.home."+s_server);
            if (debug) {
                debugArrayList.add(entity + ":getWLJDBCTest_DD: context lookup created");
            }
        } catch (javax.naming.NameNotFoundException nnf) {
            if (debug) {
                logMessage = entity + ":getWLJDBCTest_DD: Please check the URL. Server name <b>"
                + s_server + "</b> is not found" ;
                logMessage = printOutStackTrace(logMessage , nnf);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeContext(ctx);
        } catch (javax.naming.CommunicationException ce) {
            if (debug) {
                logMessage = entity + ":getWLJDBCTest_DD: There is no server running at :"
                + s_protocol + "//"+host+":"+port  ;
                logMessage = printOutStackTrace(logMessage , ce);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeContext(ctx);
        } catch (Exception e) {
            if (debug) {
                logMessage = entity + ":getWLJDBCTest_DD: Exception thrown while creating the Weblogic Context";
                logMessage = printOutStackTrace(logMessage , e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeContext(ctx);
        }
        Set runtimes = null;
        try {
            runtimes = home.getMBeansByType("JDBCConnectionPoolRuntime");
            if ((runtimes.size() == 0) || (runtimes == null)) {
                if(debug){
                    debugArrayList.add(entity + ":getWLJDBCTest_DD: There is  no JDBC pools ");
                }
            }
            // The first measure is the pool count, followed by one name entry for each pool
            // visited up to and including the named one.
            al_measures.add("Total pools "+runtimes.size());
            Iterator i = runtimes.iterator();
            while (i.hasNext()) {
               JDBCConnectionPoolRuntimeMBean cpr = (JDBCConnectionPoolRuntimeMBean)i.next();
               al_measures.add("PoolName : "+cpr.getName() + "<br>");
               if (cpr.getName().equals(poolName)) {
                   currentProfileCount = cpr.getStatementProfileCount();
                   al_measures.add("WLJDBCTest_DD:"+currentProfileCount);
                   // Profiles are requested from lastProfileCount, with the pool's current profile
                   // count as the second argument.
                   JDBCStatementProfile[] profiles = cpr.getStatementProfiles(lastProfileCount, currentProfileCount);
                   LinkedList top10Statements = new LinkedList();
                   al_measures.add("Profiles length is : "+profiles.length);
                   for (int j = 0 ;j < profiles.length ; j++) {
                       JDBCStatementProfile profile = profiles[j];
                       long timeTaken = profile.getTimeTaken();
                       al_measures.add(profile.getStatementText() + " : " + timeTaken+"<br>");
                       if (timeTaken > cutOffTime) {
                           // Each slow statement becomes time:$:text:$:parameters, with the
                           // parameters comma-joined or the word none. The time comes first so it
                           // can be parsed back from the text before the first :$:.
                           StringBuffer sb = new StringBuffer();
                           sb.append(timeTaken+"");
                           sb.append(":$:");
                           sb.append(profile.getStatementText());
                           sb.append(":$:");
                           int parameterCount = profile.getParameterCount();
                           if (parameterCount != 0) {
                               sb.append(profile.getParameter(0));
                               for (int k = 1 ; k < parameterCount ; k++) {
                                   sb.append(",");
                                   sb.append(profile.getParameter(k));
                               }
                           } else {
                               sb.append("none");
                           }
                           String output = sb.toString();
                           sb = null;
                           // Keeps top10Statements sorted by time, largest first. A new entry goes
                           // before the first entry with a smaller time, so equal times keep their
                           // arrival order; e.g. times 500,300 and a new 400 give 500,400,300.
                           // With no smaller entry it is appended only while fewer than 10 are
                           // held, and an insert into a full list drops the eleventh, so at most
                           // 10 remain.
                           if(top10Statements.size() !=0) {
                               int statementsInList = top10Statements.size();
                               boolean inserted = false;
                               for (int l = 0 ; l < statementsInList ; l++ ) {
                                   String statementFromTheList = (String)top10Statements.get(l);
                                   int tmp = statementFromTheList.indexOf(":$:");
                                   long timeOfTheStatement = Long.parseLong(statementFromTheList.substring(0,tmp));
                                   if (timeTaken > timeOfTheStatement) {
                                       top10Statements.add(l,output);
                                       inserted = true;
                                       break;
                                   }
                               }
                               if (!inserted && statementsInList < 10) {
                                   top10Statements.add(output);
                               }
                               if (top10Statements.size() > 10) {
                                   top10Statements.remove(10);
                               }
                           } else {
                               top10Statements.add(output);
                           }
                       }
                   }
                   int totalNumberOfStatements = top10Statements.size();
                   // Ranked entries are emitted slowest first with the WLJDBCTest_DD: prefix, and
                   // the break below stops the scan after the first pool whose name matches.
                   for (int m = 0 ; m < totalNumberOfStatements ; m++) {
                       al_measures.add("WLJDBCTest_DD:"+top10Statements.get(m));
                   }
                   break;
               }
           }
           home = null;
           // A message is added only when closing reported an error.
           if(closeContext(ctx).trim().length()>0) {
               debugArrayList.add(closeContext(ctx));
           }
        } catch (Exception e) {
            if (debug) {
                logMessage = entity + ":getWLJDBCTest_DD: Exception thrown while processing MBeans<br>";
                logMessage = printOutStackTrace(logMessage , e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if(closeContext(ctx).trim().length()>0) {
                debugArrayList.add(closeContext(ctx));
            }
        }
        // Both lists are added before done is set, so the poller never sees done while the output
        // list is still empty.
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        done=true;
    }

    /**
     * Polls done every 250 ms until the worker finishes or the timeout, converted here from
     * seconds to milliseconds, is used up. It returns [1.0, outputArrayList] on completion, or
     * [0.0, timeout messages] after interrupting and stopping the worker. E.g. a timeout of 1
     * gives 1000 ms: after four polls without done, totalSleepTime reaches 1000 and the worker is
     * stopped.
     */
    private ArrayList checkForTimeout(WLJDBCTest_DDJSPHelper ct){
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
                    // Shortens the next wait when less than 250 ms of the timeout remain, so the
                    // total sleep does not pass the timeout.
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
     * Sleeps until a fixed deadline. If sleep returns early or is interrupted, the remaining time
     * is recomputed from the clock and slept again, so a 250 ms call lasts at least 250 ms.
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
     * Returns the message, then the stack trace as text, or ex.toString() if writing the trace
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
