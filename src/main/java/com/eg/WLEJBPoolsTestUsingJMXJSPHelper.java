/*
 * Collects stateless EJB pool counters from a WebLogic server over a remote JMX connection on a
 * worker thread, while the calling thread waits under a deadline. getWLEJBPoolsTestUsingJMX stores
 * the settings, starts the thread and polls the volatile done flag through checkForTimeout. run()
 * builds the ServerRuntime object name and connects to the runtime MBean server. It walks
 * application runtimes to their components, EJB components to their EJB runtimes, and reads the
 * pool attributes of each stateless one. Results come back as a two-element list of measure lines
 * and debug messages, with timeout messages merged when the thread is stopped; a Thread starts
 * only once, so each instance serves a single call.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLEJBPoolsTestUsingJMXJSPHelper extends Thread {
    /**
     * The runtime class name, put before each message passed to printOutStackTrace.
     */
    private String entity = getClass().getName();

    /**
     * Written by the worker thread and read by the caller after done is seen; on each finished
     * path of run() it holds the measures list then the debug list.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();

    ObjectName service;
    javax.management.MBeanServerConnection connection;
    /**
     * Shared by both phases of run(); null until the connect call succeeds, and passed to
     * closeConnector on each exit.
     */
    JMXConnector connector = null;
    /**
     * Volatile so the polling thread sees the write made as the last step of run().
     */
    public volatile boolean done = false;

    String host = null;
    /**
     * Passed unchanged to JMXServiceURL.
     */
    int port = 0;
    String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
    /**
     * Seconds when stored; checkForTimeout converts it to milliseconds in place.
     */
    long timeout;

    /**
     * Closes quietly: a failing close() is ignored and not reported. Setting ctx to null only
     * clears the parameter, so the connector field keeps its reference.
     */
    protected void closeConnector(JMXConnector ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception r) {   }
            ctx = null;
        }
    }

    /**
     * Runs one check against "AdminServer" on port 7001 over t3 with a 120 second deadline and
     * prints the result.
     */
    public static void main(String args[]) {

        WLEJBPoolsTestUsingJMXJSPHelper obj1 =
            new WLEJBPoolsTestUsingJMXJSPHelper();
        System.out.println(obj1.getWLEJBPoolsTestUsingJMX("192.168.8.243", 7001, "AdminServer",
                                                "weblogic", "PASSWORD",
                                                "t3", true, 120));
    }


    /**
     * Returns [measures, debug messages]. If run() finishes in time, this is outputArrayList
     * itself. On timeout, whatever run() stored is copied, and the timeout messages are appended
     * to its debug list in debug mode only. If nothing was stored, the result is [empty list,
     * timeout messages].
     */
    public ArrayList getWLEJBPoolsTestUsingJMX(String host, int port,
                                      String serverName,
                                      String s_user, String s_password,
                                      String s_protocol, boolean debug,
                                      long timeout) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;

        // run() reads every field set above, so they must be assigned before the thread starts.
        start();

        ArrayList outputList = new ArrayList();
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            // 1.0 means done was seen in time; 0.0 means the deadline passed and element 1 holds
            // the timeout messages.
            double d = ((Double)outList.get(0)).doubleValue();
            if (d == 1.0) {
                outputList = outputArrayList;
            } else {
                ArrayList al = (ArrayList)outList.get(1);
                // A shallow copy: the debug list inside is the one run() filled, so addAll below
                // changes it as well.
                outputList = new ArrayList(outputArrayList);
                if (outputList != null && !outputList.isEmpty() &&
                    outputList.size() > 0) {
                    if (outputList.size() == 2) {
                        if (debug) {
                            ArrayList alLst = (ArrayList)outputList.get(1);
                            alLst.addAll(al);
                        }
                    }
                } else {
                    // run() was stopped before storing anything, so only the timeout messages are
                    // returned, even when debug is off.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }
        return outputList;
    }


    /**
     * Runs on the worker thread. Any failure in the name step ends with an empty measures list,
     * while a failure during the JMX walk keeps the lines already gathered, because that catch
     * falls through to the final assignment.
     */
    public void run() {
        try {
            // For main's arguments this is "com.bea:Name=AdminServer,Type=ServerRuntime". Only the
            // name syntax is checked here; the server is first contacted in the next block.
            service = new ObjectName("com.bea:Name=" + serverName +
                                     ",Type=ServerRuntime");
            if (debug) {
                debugArrayList.add("<BR> Connected after authentication");
            }

        } catch (MalformedObjectNameException e) {
            if (debug) {
                logMessage = "<BR>Acmewatch Exception: ";
                logMessage =
                        printOutStackTrace(entity + ":" + logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // connector is still null on this path, so closeConnector does nothing.
            closeConnector(connector);

            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (Exception e) {
            if (debug) {
                logMessage =
                        "<BR>Acmewatch Exception:  User name and password provided in test configuration may not be correct.";
                logMessage =
                        printOutStackTrace(entity + ":" + logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeConnector(connector);

            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
        try {
            // Closes any connector left from before a new one is opened; on first use it is null.
            closeConnector(connector);
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";
            JMXServiceURL serviceURL =
                new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            // JMXConnectorFactory looks in this package for the client provider of the requested
            // protocol, such as t3.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
                  "weblogic.management.remote");
            connector = JMXConnectorFactory.connect(serviceURL, h);
            connection = connector.getMBeanServerConnection();
            // Each application runtime is reached through the ServerRuntime object name; a null
            // array would fail at .length and be caught below.
            ObjectName[] appRT =
                (ObjectName[])connection.getAttribute(service, "ApplicationRuntimes");


            ObjectName[] compRT;

            int appLength = appRT.length;

            for (int x = 0; x < appLength; x++) {
                compRT =
                        (ObjectName[])connection.getAttribute(appRT[x], "ComponentRuntimes");
                int compLength = compRT.length;

                for (int y = 0; y < compLength; y++) {
                    String componentType =
                        (String)connection.getAttribute(compRT[y], "Type");
                    // Only EJB components are walked further; other component types are skipped.
                    if (componentType.toString().equals("EJBComponentRuntime")) {
                        if (debug) {
                            debugArrayList.add("Application name: " +
                                               (String)connection.getAttribute(appRT[x],
                                                                               "Name"));
                            debugArrayList.add("  Component name: " +
                                               (String)connection.getAttribute(compRT[y],
                                                                               "Name"));
                            debugArrayList.add("Type   : " +
                                               componentType.toString());

                        }

                        ObjectName[] ejbRTs =
                            (ObjectName[])connection.getAttribute(compRT[y],
                                                                  "EJBRuntimes");
                        int ejbLength = ejbRTs.length;
                        for (int z = 0; z < ejbLength; z++) {
                            String ejbName =
                                (String)connection.getAttribute(ejbRTs[z],
                                                                "Name");
                            String ejbType =
                                (String)connection.getAttribute(ejbRTs[z],
                                                                "Type");
                            // Only stateless EJB runtimes have their pool counters read; other EJB
                            // types add no line.
                            if ("StatelessEJBRuntime".equals(ejbType)) {
                                ObjectName myPoolRuntime =
                                    (ObjectName)connection.getAttribute(ejbRTs[z],
                                                                        "PoolRuntime");
                                // Appending "" turns each attribute value into text, so a null
                                // value appears as "null" in the line.
                                String BeansInUseCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "BeansInUseCount") +
                                    "";
                                String IdleBeansCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "IdleBeansCount") +
                                    "";
                                String TimeoutTotalCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "TimeoutTotalCount") +
                                    "";
                                String WaiterTotalCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "WaiterTotalCount") +
                                    "";
                                String AccessTotalCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "AccessTotalCount") +
                                    "";
                                String MissTotalCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "MissTotalCount") +
                                    "";
                                String DestroyedTotalCount =
                                    connection.getAttribute(myPoolRuntime,
                                                            "DestroyedTotalCount") +
                                    "";
                                // Produces lines such as "WLEJBPoolsTest:MyBean,2,8,0,0,150,3,0":
                                // EJB name, beans in use, idle, timeouts, waiters, accesses,
                                // misses, destroyed.
                                al_measures.add("WLEJBPoolsTest:" + ejbName +
                                                "," + BeansInUseCount + "," +
                                                IdleBeansCount + "," +
                                                TimeoutTotalCount + "," +
                                                WaiterTotalCount + "," +
                                                AccessTotalCount + "," +
                                                MissTotalCount + "," +
                                                DestroyedTotalCount);
                            }
                        }
                    }
                }
            }

            closeConnector(connector);
        } catch (Exception e) {
            // Unlike the first phase, this catch does not return, so measures gathered before the
            // failure are still stored below.
            if (debug) {
                logMessage = "Acmewatch exception  :";
                logMessage =
                        printOutStackTrace(entity + ":" + logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeConnector(connector);

        }

        // A fresh list so outputArrayList ends with exactly two elements; the volatile write to
        // done afterwards makes it visible to the polling thread.
        outputArrayList = new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        done = true;
    }

    /**
     * Returns [Double 1, outputArrayList] once done is seen, or [Double 0, timeout messages] when
     * the deadline passes. It polls every 250 ms, so 120 seconds allows up to 480 polls, and a
     * timeout of 0 waits one poll before timing out.
     */
    private ArrayList checkForTimeout(WLEJBPoolsTestUsingJMXJSPHelper ct) {
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        // From here on timeout is in milliseconds, for example 120 becomes 120000.
        timeout = (timeout * 1000);
        do {
            suspendForPeriod(sleepTime);
            if (done) {

                mainList.add(new Double(1));
                mainList.add(outputArrayList);

                return mainList;
            }
            totalSleepTime = totalSleepTime + sleepTime;
            if (totalSleepTime >= timeout) {

                logMessage =
                        "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";

                // interrupt() wakes the worker from blocking waits; stop() then throws
                // ThreadDeath, an Error that the catch (Exception) blocks in run() do not handle,
                // so outputArrayList may be empty or partly filled.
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

        logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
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
     * remainder whenever it wakes early. An interruption is printed and the wait carries on; a 250
     * ms wait woken after 100 ms sleeps another 150 ms.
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
     * Returns the message, then the stack trace text of ex, or ex.toString() if writing the trace
     * fails.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        // The result reads "[StackTrace] :<entity>:<message> :<trace>" for the messages built in
        // run().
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
