/*
 * Collects EJB pool counters from a WebLogic server on a worker thread while the calling thread
 * waits with a deadline. getWLEJBPoolsTest stores the connection settings in fields and starts
 * this thread, which runs run(). It then polls the shared volatile done flag through
 * checkForTimeout. run() opens a JNDI context, looks up the MBeanHome for the named server and
 * turns each EJBPoolRuntime MBean into one comma-separated line. It leaves outputArrayList holding
 * the measure lines and the debug messages. If the deadline passes first, the worker is
 * interrupted and stopped, and the timeout messages are merged into whatever it stored; a Thread
 * can be started only once, so each instance serves a single call.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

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

public class WLEJBPoolsTestJSPHelper extends Thread {
    /**
     * The runtime class name, used as the prefix of most debug messages.
     */
    private String entity = getClass().getName();
    Set runtimes = null;

    /**
     * Written by the worker thread and read by the caller once done is seen; each finished path of
     * run() leaves it holding two elements, the measures list then the debug list.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();

    ObjectName service;
    javax.management.MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Volatile so the polling thread sees the write from run(); run() sets it as its last step on
     * every path, after outputArrayList is filled.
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
     * Seconds when stored by getWLEJBPoolsTest; checkForTimeout converts it to milliseconds in
     * place.
     */
    long timeout;

    // Open the User Authentication
    protected Context getInitialContext(String url, String s_user,
                                        String s_pass) throws NamingException {
        // Any failure to build the context propagates as a NamingException to run(), which sorts
        // it into one of its catch blocks.
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        Context context = env.getInitialContext();
        return context;
    }

    /**
     * Returns an empty string when ctx is null or closes normally, and an error message only when
     * close() throws; callers add a non-blank result to the debug list. Setting ctx to null only
     * clears this local parameter.
     */
    protected String closeContext(Context ctx) {
        String result = "";
        if (ctx != null) {
            try {
                ctx.close();
                ctx = null;
            } catch (Exception r) {
                result = "" + entity + ":closeContext: Error in Context close";
            }
        }
        return result;
    }

    /**
     * Runs one check with a 120 second deadline over t3 and prints the returned two-element list.
     */
    public static void main(String args[]) {

        WLEJBPoolsTestJSPHelper obj = new WLEJBPoolsTestJSPHelper();
        System.out.println(obj.getWLEJBPoolsTest("192.168.8.243", "8001",
                                                 "weblogic", "PASSWORD",
                                                 "MServer1", "t3", true, 120));
    }

    /**
     * Returns [measures, debug messages]. If run() finishes in time, this is outputArrayList
     * itself. On timeout, whatever run() stored is copied, and the timeout messages are appended
     * to its debug list, but only in debug mode. If run() stored nothing, the result is [empty
     * list, timeout messages] whatever the debug setting.
     */
    public ArrayList getWLEJBPoolsTest(String host, String s_port,
                                       String s_user, String s_password,
                                       String s_server, String s_protocol,
                                       boolean debug, long timeout) {
        this.host = host;
        this.port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;

        // run() reads every field set above, so they must be assigned before the thread starts.
        start();

        ArrayList outputList = new ArrayList();
        // Blocks this thread for up to timeout seconds.
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            // 1.0 means done was seen in time; 0.0 means the deadline passed and element 1 holds
            // the timeout messages.
            double d = ((Double)outList.get(0)).doubleValue();
            if (d == 1.0) {
                outputList = outputArrayList;
            } else {

                ArrayList al = (ArrayList)outList.get(1);
                // A shallow copy: the inner debug list is still the one run() filled, so addAll
                // below changes that list too.
                outputList = new ArrayList(outputArrayList);
                if (outputList != null && !outputList.isEmpty() &&
                    outputList.size() > 0) {
                    // A two-element list means run() stored its result just before it was stopped.
                    // The timeout messages are added to its debug list only in debug mode.
                    if (outputList.size() == 2) {
                        if (debug) {
                            ArrayList alLst = (ArrayList)outputList.get(1);
                            alLst.addAll(al);
                        }
                    }

                } else {
                    // run() stored nothing before it was stopped, so the result is built from an
                    // empty measures list and the timeout messages alone.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }

            }
        }
        return outputList;
    }


    /**
     * Runs on the worker thread in two phases: connect and find the pool MBeans, then format them.
     * Each failure or empty result stores [empty list, debug list] in outputArrayList, sets done
     * and returns.
     */
    public void run() {
        MBeanHome home = null;
        Context ctx = null;
        Set ejbPoolRuntimes = null;
        // A null or empty server name becomes "localhome", which is used as the suffix of the JNDI
        // lookup name.
        if (s_server == null || s_server.equals("")) {
            s_server = "localhome";
        }
        try {
            ctx =
                    getInitialContext(s_protocol + "://" + host + ":" + port, s_user,
                                      s_password);
            // For server "MServer1" the JNDI name is "weblogic.management.home.MServer1"; an
            // unknown name raises NameNotFoundException.
            home =
                    (MBeanHome)ctx.lookup("weblogic.management.home." + s_server);
            ejbPoolRuntimes = home.getMBeansByType("EJBPoolRuntime");
            // With no pool MBeans there is nothing to measure, so the run ends early with an empty
            // measures list.
            if (ejbPoolRuntimes == null || ejbPoolRuntimes.size() == 0) {
                if (debug) {
                    debugArrayList.add("" + entity +
                                       ":getWLEJBPoolsTest: <BR>" +
                                       " no EJBs deployed " + "<BR>");
                }
                // Close errors go into the debug list even when debug is off.
                if (closeContext(ctx).trim().length() > 0) {
                    debugArrayList.add(closeContext(ctx));
                }
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            } else {
                if (debug) {
                    debugArrayList.add("" + entity +
                                       ":getWLEJBPoolsTest: context lookup created");
                }
            }

        } catch (NoPermissionException npe) {
            // The specific NamingException subtypes are caught before the general Exception so
            // each gets its own message; the stack trace is recorded only in debug mode.
            if (debug) {
                logMessage =
                        "" + entity +
                        ":getWLEJBPoolsTest Exception: User may not have sufficient permission ";
                logMessage =
                        printOutStackTrace(logMessage, npe);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (NameNotFoundException nnf) {
            if (debug) {
                logMessage =
                        "" + entity +
                        ":getWLEJBPoolsTest: Please check the URL. Server name <b>" +
                        s_server + "</b> is not found :";
                logMessage =
                        printOutStackTrace(logMessage, nnf);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (CommunicationException ce) {
            if (debug) {
                logMessage =
                        "" + entity +
                        ":getWLEJBPoolsTest: There is no server running at :" +
                        s_protocol + "//" + host + ":" + port + " : ";
                logMessage =
                        printOutStackTrace(logMessage, ce);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (Exception e) {
            if (debug) {
                logMessage =
                        "" + entity +
                        ":getWLEJBPoolsTest: Exception thrown while creating the Weblogic Context ";
                logMessage =
                        printOutStackTrace(logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
        try {
            Set serverRuntimes =
                home.getMBeansByType("ServerRuntime");
            // A null set ends the run with an empty measures list, like the other early exits.
            if (serverRuntimes == null) {

                if (closeContext(ctx).trim().length() > 0) {
                    debugArrayList.add(closeContext(ctx));
                }
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            }
            Iterator i = ejbPoolRuntimes.iterator();
            while (i.hasNext()) {
                // Any element that is not an EJBPoolRuntimeMBean throws ClassCastException, which
                // the catch below handles by storing an empty measures list and dropping the lines
                // gathered so far.
                EJBPoolRuntimeMBean elr = (EJBPoolRuntimeMBean)i.next();
                // Produces lines such as "WLEJBPoolsTest:Pool1,2,8,0,0,150,3,0": name, beans in
                // use, idle, timeouts, waiters, accesses, misses, destroyed.
                al_measures.add("WLEJBPoolsTest:" + elr.getName() + "," +
                                elr.getBeansInUseCount() + "," +
                                elr.getIdleBeansCount() + "," +
                                elr.getTimeoutTotalCount() + "," +
                                elr.getWaiterTotalCount() + "," +
                                elr.getAccessTotalCount() + "," +
                                elr.getMissTotalCount() + "," +
                                elr.getDestroyedTotalCount());
            }
            home = null;
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
        } catch (Exception e) {
            if (debug) {
                logMessage =
                        "" + entity +
                        ":getWLEJBPoolsTest Exception thrown while processing MBeans<br>";
                logMessage =
                        printOutStackTrace(logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            if (closeContext(ctx).trim().length() > 0) {
                debugArrayList.add(closeContext(ctx));
            }
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
        // A fresh list so outputArrayList ends with exactly two elements, measures then debug.
        outputArrayList = new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        // Set after outputArrayList is assigned; the volatile write makes that list visible to the
        // polling thread.
        done = true;
    }

    /**
     * Returns [Double 1, outputArrayList] once done is seen, or [Double 0, timeout messages] when
     * the deadline passes. It polls every 250 ms, so a 120 second timeout allows up to 480 polls.
     * A timeout of 0 still waits one 250 ms poll before the timeout branch runs.
     */
    private ArrayList checkForTimeout(WLEJBPoolsTestJSPHelper ct) {
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        // From here on timeout is in milliseconds, for example 120 becomes 120000.
        timeout = (timeout * 1000);
        do {
            // done is checked only after each sleep, so a finished run is noticed up to 250 ms
            // late.
            suspendForPeriod(sleepTime);
            if (done) {
                mainList.add(new Double(1));
                mainList.add(outputArrayList);
                return mainList;
            }
            totalSleepTime = totalSleepTime + sleepTime;
            if (totalSleepTime >= timeout) {
                logMessage =
                        "Timed out and hence going to kill the thread :" +
                        System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // interrupt() wakes the worker from blocking waits; stop() then throws ThreadDeath
                // in it. ThreadDeath is an Error, so the catch (Exception) blocks in run() do not
                // handle it, and outputArrayList may be left empty or partly filled.
                ct.interrupt();
                Thread.yield();
                logMessage =
                        " Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            // Shortens the last sleep so the total lands on the deadline; with 1100 ms remaining
            // after 1000 ms slept, the next sleep is 100 ms.
            long nextSleepTime = sleepTime;
            if ((timeout - totalSleepTime) < nextSleepTime)
                nextSleepTime = timeout - totalSleepTime;
            sleepTime = nextSleepTime;
        } while (sleepTime > 0);
        logMessage =
                " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.interrupt();
        Thread.yield();
        ct.stop();
        mainList.add(new Double(0));
        mainList.add(debugList);
        return mainList;
    }

    /**
     * Sleeps on the calling thread until a fixed wall-clock deadline, sleeping again for the
     * remainder whenever it wakes early. An interruption is printed and the wait carries on; for
     * example, if a 250 ms wait is woken after 100 ms, it sleeps another 150 ms.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0) {
            try {
                Thread.sleep(sleepPeriod);
            } catch (Exception e) {
                System.out.println(e);
            }

            long currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
    }

    /**
     * Returns the message, then the stack trace text of ex. If writing the trace fails, it returns
     * ex.toString()
     * instead.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        // The result reads "[StackTrace] :<message> :<trace>".
        String msg = "[StackTrace] :" + userMessage + " :";
        String execptionMessage = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString(); // stack trace as a string
            pw.close();
        } catch (Exception e2) {
            execptionMessage = ex.toString();
        }
        return msg + execptionMessage;
    }
}
