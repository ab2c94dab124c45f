/*
 * Reads EJB pool counts from a WebLogic server through its MBeanHome and returns them as a list of
 * two lists: measure strings and debug messages. getWLEJBPoolTest copies its arguments into
 * fields, starts this object as a thread that runs the JNDI lookup and MBean reads, and then
 * blocks in checkForTimeout, which polls the volatile done flag every 250 ms. run fills
 * outputArrayList before it sets done, so once done is seen the caller can take the result. If the
 * deadline passes first, the worker is interrupted and stopped and timeout messages are returned
 * instead. Each instance serves only one call, because Thread.start may be called only once.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.EJBPoolRuntimeMBean;

public class WLEJBPoolTestJSPHelper extends java.lang.Thread{

    /**
     * Class name, used as the prefix of the messages that run and closeContext build.
     */
    private  String entity = this.getClass().getName();
   
    /**
     * Result handed back to the caller, with the measure list at index 0 and the debug list at
     * index 1. Failure paths add to this list, while the success path replaces it with a new one.
     */
    ArrayList outputArrayList = new ArrayList();
    /**
     * Messages collected by run. Most are added only when debug is true, but close errors are
     * added in either mode.
     */
    ArrayList debugArrayList = new ArrayList();
    /**
     * One string per EJB pool: a WLEJBPoolTest: prefix, then name, beans in use, idle beans,
     * timeout total and waiter total, for example WLEJBPoolTest:OrderBean,3,7,0,2.
     */
    ArrayList al_measures = new ArrayList();
    ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Set to true as the last step of a run, and on every early return, once outputArrayList holds
     * both lists.
     */
    public volatile boolean done = false;
    
    /**
     * Connection settings written by getWLEJBPoolTest before start(), so run on the worker thread
     * sees them.
     */
    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    
    boolean debug = false;
    String logMessage = null;
    /**
     * Holds seconds as passed in; checkForTimeout overwrites it with milliseconds, so 120 becomes
     * 120000.
     */
    long timeout;
    
   
    protected Context getInitialContext(String url,  String s_user , String s_pass) throws NamingException {
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Returns an empty string when the context is null or closes normally, and an error message
     * when close throws. Callers record only a non-empty result.
     */
    protected String closeContext(Context ctx) {
        if (ctx != null) {
            try { ctx.close(); ctx = null; }
            catch (Exception r) {
                return entity  + ":closeContext: Error in Context close" ;
            }
        }
        return "";
    }

   
    /**
     * Runs one check with fixed sample arguments and prints the two-list result.
     */
    public static void main( String[] args ) {
      WLEJBPoolTestJSPHelper obj = new WLEJBPoolTestJSPHelper();
      System.out.println(obj.getWLEJBPoolTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,120));
    }
   
    /**
     * Blocks the caller for about timeout seconds at most. If run finishes in time, it returns
     * [measures, debug]. On timeout it returns a copy of whatever run stored, or [empty list,
     * timeout messages] if run stored nothing.
     */
    public ArrayList getWLEJBPoolTest(String host, String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout) {

        this.host = host;
        this.port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;        
        
        // run executes on the new thread, and the fields set above must be written before this
        // call so that it sees them.
        start();  

        ArrayList outputList = new ArrayList() ;

        /** We should timeout after sometime
        *
        */
        ArrayList outList = checkForTimeout(this) ;

        // checkForTimeout returns [1.0, outputArrayList] when it saw done, and [0.0, timeout
        // messages] when the deadline passed.
        if(outList != null && ! outList.isEmpty() && outList.size() > 0){
            double d = ((Double)outList.get(0)).doubleValue() ;

            if(d == 1.0){
                // finished in time
                outputList = outputArrayList;

            }else{
                // timed out
                ArrayList al = (ArrayList) outList.get(1) ;
                // run may have stored its two entries just before it was stopped. If
                // nothing was stored, the result becomes [empty list, timeout messages]. If two
                // entries exist, the timeout messages are appended to the debug list, but only in
                // debug mode.
                outputList = new ArrayList(outputArrayList);
                if(outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }else{
                    if(outputList.size() == 2 && debug ) {
                        ArrayList alLst = (ArrayList) outputList.get(1);
                        alLst.addAll(al) ;
                    }
                }

            }
        }
        return outputList;
    }

   
    /**
     * Every failure path closes the context, stores [empty list, debug list] in outputArrayList,
     * sets done and returns.
     */
    public void run() {

         MBeanHome home = null;
         Context ctx = null;
         Set ejbPoolRuntimes = null;

        // An empty or null server name falls back to localhome, so the lookup name becomes
        // weblogic.management.home.localhome.
        if (s_server == null || s_server.equals("")) {
            s_server = "localhome";
        }
        
        try {
            ctx = getInitialContext(s_protocol + "://" + host + ":" + port , s_user , s_password);
            home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
            ejbPoolRuntimes = home.getMBeansByType("EJBPoolRuntime");
            // A missing or empty set of pool runtimes is treated as a normal finish with an empty
            // measure list, not as an error.
            if( ejbPoolRuntimes == null || ejbPoolRuntimes.size() == 0 ) {
                if(debug)
                debugArrayList.add(entity  + ":getWLEJBPoolTest: <BR>" +
                                  " no EJBs deployed " + "<BR>");
                // closeContext returns text only when close throws; the message that is recorded
                // comes from a second close call.
                if(closeContext(ctx).trim().length() > 0)
                debugArrayList.add(closeContext(ctx));
                outputArrayList.add(new ArrayList()) ;
                outputArrayList.add(debugArrayList) ;

                // done is set only after both lists are in outputArrayList, because the polling
                // thread reads outputArrayList as soon as it sees done.
                done = true;
                return;
            }

            if(debug)
            debugArrayList.add(entity  + ":getWLEJBPoolTest: context lookup created");
        }catch (NoPermissionException npe) {
            // The three NamingException subclasses are caught before the general Exception, so
            // each gets its own hint. All four catch paths end the run with an empty measure list
            // and the debug list.
            if(debug) {
                logMessage = (entity  + ":getWLEJBPoolTest Exception: User may not have sufficient permission ") ;
                logMessage = printOutStackTrace(logMessage,npe);
                debugArrayList.add(logMessage) ;
                logMessage = null ;
            }
            if(closeContext(ctx).trim().length() > 0)
            debugArrayList.add(closeContext(ctx));
            outputArrayList.add(new ArrayList()) ;
            outputArrayList.add(debugArrayList) ;
            done = true;
            return;
        }catch (NameNotFoundException nnf) {
            if(debug) {
                // The JNDI lookup throws NameNotFoundException when nothing is bound under the
                // home name built from s_server.
                logMessage = (entity  + ":getWLEJBPoolTest: Please check the URL. Server name <b>"+ s_server + "</b> is not found :") ;
                logMessage = printOutStackTrace(logMessage,nnf);
                debugArrayList.add(logMessage) ;
                logMessage = null;
            }
            if(closeContext(ctx).trim().length() > 0)
            debugArrayList.add(closeContext(ctx));
            outputArrayList.add(new ArrayList()) ;
            outputArrayList.add(debugArrayList) ;
            done = true;
            return;          
         }catch (CommunicationException ce) {
            if(debug) {
                logMessage = (entity  + ":getWLEJBPoolTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ") ;
                logMessage = printOutStackTrace(logMessage,ce);
                debugArrayList.add(logMessage) ;
                logMessage = null;
            }
            if(closeContext(ctx).trim().length() > 0)
            debugArrayList.add(closeContext(ctx));
            outputArrayList.add(new ArrayList()) ;
            outputArrayList.add(debugArrayList) ;
            done = true;
            return;
         }catch (Exception e) {
            if(debug) {
                logMessage = (entity  + ":getWLEJBPoolTest: Exception thrown while creating the Weblogic Context ") ;
                logMessage = printOutStackTrace(logMessage,e);
                debugArrayList.add(logMessage) ;
                logMessage = null ;
            }
            if(closeContext(ctx).trim().length() > 0)
            debugArrayList.add(closeContext(ctx));
            outputArrayList.add(new ArrayList()) ;
            outputArrayList.add(debugArrayList) ;
            done = true;
            return;
        }

        // By this time context is created
        /** Collect the pool counts of every EJB pool runtime
         */
            try {
                // Only a null result ends the run here, and it adds no debug message; an empty set
                // is accepted.
                Set serverRuntimes = home.getMBeansByType("ServerRuntime");
                if( serverRuntimes == null ) {
                    if(closeContext(ctx).trim().length() > 0)
                    debugArrayList.add(closeContext(ctx));
                    outputArrayList.add(new ArrayList()) ;
                    outputArrayList.add(debugArrayList) ;

                    done = true;
                    return ;
                 }
                 // Each element is cast to EJBPoolRuntimeMBean. If a cast or getter fails, the
                 // catch below puts an empty measure list into outputArrayList, so measures
                 // already gathered are dropped.
                 Iterator i = ejbPoolRuntimes.iterator();
                while(i.hasNext()){
                    EJBPoolRuntimeMBean elr = (EJBPoolRuntimeMBean)i.next();
                     al_measures.add("WLEJBPoolTest:" + elr.getName() + "," + elr.getBeansInUseCount()
                                +"," + elr.getIdleBeansCount() +"," + elr.getTimeoutTotalCount()
                                +"," + elr.getWaiterTotalCount());
                }

                home = null ;
                if(closeContext(ctx).trim().length() > 0)
                debugArrayList.add(closeContext(ctx));

            } catch (Exception e) {
                if(debug) {
                    logMessage = (entity  + ": getWLEJBPoolTest Exception thrown while processing MBeans<br>") ;
                    logMessage = printOutStackTrace(logMessage,e);
                    debugArrayList.add(logMessage) ;
                    logMessage = null ;
                }
                if(closeContext(ctx).trim().length() > 0)
                debugArrayList.add(closeContext(ctx));
                outputArrayList.add(new ArrayList()) ;
                outputArrayList.add(debugArrayList) ;
                done = true;
                return;
            }

        // A fresh list is built so that the result holds exactly [measures, debug]. done is
        // written after it so that the poller never reads a half-built list.
        outputArrayList = new ArrayList() ;
        outputArrayList.add(al_measures) ;
        outputArrayList.add(debugArrayList) ;
        
        done = true;
    }

    /** This is to check whether the execution of this class
     * takes more than given timeout value (in secs)
     */
    private ArrayList checkForTimeout(WLEJBPoolTestJSPHelper ct){
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        // Converts the field to milliseconds in place. For example, 120 s becomes 120000 ms, which
        // is 480 polls of 250 ms.
        timeout = timeout * 1000;
        while (true) {
            // Each poll sleeps before it checks, so even a run that finishes at once is reported
            // only after at least 250 ms.
            suspendForPeriod(sleepTime);
            // done is volatile, so once it reads true, the writes run made to outputArrayList are
            // also visible here.
            if (done) {
                mainList.add(new Double(1));
                mainList.add(outputArrayList);
                return mainList;
            }else{
                totalSleepTime += sleepTime;

                // A zero or negative timeout ends the wait at the first check, after one 250 ms
                // sleep.
                if (totalSleepTime >= timeout) {
                    logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                    debugList.add(logMessage) ;
                    logMessage = "";
                    // interrupt wakes the worker if it is blocked in an interruptible call, and
                    // stop then forces it to end. Any entries it already put in the lists stay
                    // there.
                    ct.interrupt();
                    Thread.yield();
                    logMessage = " Timed out and killed the thread :"+ System.currentTimeMillis();
                    debugList.add(logMessage) ;
                    logMessage = "";
                    ct.stop();
                    mainList.add(new Double(0));
                    mainList.add(debugList);
                    return mainList;
                }
                long nextSleepTime = sleepTime;
                // The last sleep is cut to the time left. With timeout 300 ms the polls sleep 250
                // and then 50, reach 300 and time out.
                if ((timeout - totalSleepTime) < nextSleepTime) {
                    nextSleepTime = timeout - totalSleepTime;
                }
                sleepTime = nextSleepTime;
                // A sleep that is not positive ends the wait the same way a timeout does, with a
                // result flagged 0.
                if (sleepTime <= 0) {
                    logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();
                    debugList.add(logMessage) ;
                    logMessage = "";
                    ct.interrupt();
                    Thread.yield();
                    ct.stop();
                    mainList.add(new Double(0));
                    mainList.add(debugList);
                    return mainList;
                }
            }
        }// while ends
    }
   
    /** Sleeps for the whole period, even if Thread.sleep
     * returns early
     */
    private void suspendForPeriod(long sleepPeriod) {
        long currentTime;
        // The deadline is fixed up front, so a sleep that ends early is followed by another sleep
        // for only the time still left. For example, a 250 ms sleep woken after 100 ms sleeps
        // about 150 ms more.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0 ) {
            try { Thread.sleep(sleepPeriod); }
            catch(Exception e){
                // An InterruptedException is printed and the loop goes on, so interrupting the
                // polling thread does not shorten the wait.
                System.out.println(e);
            }
            currentTime = System.currentTimeMillis() ;
            sleepPeriod = nextMeasureTime - currentTime;
        }
    }
    
    /**
     * Returns the message, then the full stack trace of ex as text, or ex.toString() if writing
     * the trace fails.
     */
    public String printOutStackTrace(String userMessage,Exception ex){
        // The result reads [StackTrace] :message : followed by the exception line and its stack
        // frames.
        String logMessage = "[StackTrace] :"+userMessage+ " :" ;
        String execptionMessage =  null ;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString(); // stack trace as a string
            pw.close();
        }catch (Exception e2){
            execptionMessage = ex.toString();
        }
        return logMessage + execptionMessage;
    }
}
