/*
 * Reads stateless EJB pool counts from a WebLogic server over a JMX connection to its runtime
 * MBean server and returns them as two lists: measure strings and debug messages.
 * getWLEJBPoolTestUsingJMX copies its arguments into fields, starts this object as a thread, and
 * blocks in checkForTimeout, which polls the volatile done flag every 250 ms. run builds the
 * ServerRuntime object name, then connects and walks application, component and EJB runtimes down
 * to each pool runtime. It stores its result before it sets done. If the deadline passes first,
 * the thread is interrupted and stopped and timeout messages are returned.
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

public class WLEJBPoolTestUsingJMXJSPHelper extends java.lang.Thread{

    /**
     * Class name, used as the prefix of the error messages that run builds.
     */
    private  String entity = this.getClass().getName() ;
   
    /**
     * Result for the caller, with the measure list at index 0 and the debug list at index 1. The
     * early failure paths add to this list, and the final step replaces it with a new one.
     */
    ArrayList outputArrayList = new ArrayList() ;
    ArrayList debugArrayList = new ArrayList() ;
    /**
     * One string per stateless EJB pool: a WLEJBPoolTest: prefix, then name, beans in use, idle
     * beans, timeout total and waiter total, for example WLEJBPoolTest:OrderBean,3,7,0,2.
     */
    ArrayList al_measures = new ArrayList() ;
    /**
     * Object name of the server's ServerRuntime MBean. run sets it first and then uses it as the
     * root of the attribute walk.
     */
    ObjectName service;
    MBeanServerConnection connection;
    /**
     * Set by run once JMXConnectorFactory connects. run closes it on each of its own exit paths.
     */
    JMXConnector connector = null;
    public volatile boolean done = false;
    
    String host = null;
    int port = 0;
    String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    
    boolean debug = false;
    String logMessage = null;
    /**
     * Holds seconds as passed in; checkForTimeout turns it into milliseconds in place.
     */
    long timeout;
    
    /**
     * Closes the connector and ignores any error. A null connector is skipped, so this can be
     * called before any connection exists.
     */
    protected void closeConnector (JMXConnector ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            }
            catch (Exception e){}
            ctx = null;
        }
    }

   
    public static void main( String[] args ) {      
      WLEJBPoolTestUsingJMXJSPHelper obj = new WLEJBPoolTestUsingJMXJSPHelper();
      // Runs one check with fixed sample arguments and prints the two-list result.
      System.out.println(obj.getWLEJBPoolTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true,120));
    }
   
    /**
     * Blocks the caller for about timeout seconds at most. If run finishes in time, it returns
     * [measures, debug]; otherwise it returns a timeout fallback built from whatever run stored.
     */
    public ArrayList getWLEJBPoolTestUsingJMX(String host, int port,String serverName,String s_user,String s_password,String s_protocol,boolean debug,long timeout) {
       
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
       
        start();

        ArrayList outputList = new ArrayList() ;

        /** We should timeout after sometime
        *
        */
        ArrayList outList = checkForTimeout(this) ;

        // outList is [1.0, outputArrayList] when done was seen in time, and [0.0, timeout
        // messages] otherwise.
        if(outList != null && ! outList.isEmpty() && outList.size() > 0){
            double d = ((Double)outList.get(0)).doubleValue() ;

            if(d == 1.0){
                // finished in time
                outputList = outputArrayList;

            }else{
                // timed out
                ArrayList al = (ArrayList) outList.get(1) ;
                // On timeout the result is a copy of what run stored. If run stored nothing, the
                // result becomes [empty list, timeout messages]. If it stored two entries, the
                // messages are appended to the debug list, but only in debug mode.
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

   
    public void run() {
           try {
               // serverName goes into the key unquoted. A value holding a comma, equals sign,
               // colon, quote, asterisk or question mark makes the name malformed, and the run
               // ends with an empty measure list.
               service = new ObjectName("com.bea:Name="+serverName+",Type=ServerRuntime");
           if(debug)
               debugArrayList.add("<BR> Connected after authentication");
            }catch(MalformedObjectNameException e) {
                if(debug) {
                    logMessage = "<BR>Zentrix Exception: " ;
                    logMessage = printOutStackTrace(entity  + ":" + logMessage,e);
                    debugArrayList.add(logMessage) ;
                    logMessage = null ;
                }
                // connector is still null at this point, so the close call does nothing. Both
                // early paths still store [empty list, debug] before they set done.
                closeConnector(connector);
                outputArrayList.add(new ArrayList()) ;
                outputArrayList.add(debugArrayList) ;
                done = true ;
                return;
            }catch(Exception e) {
                 if(debug) {
                    logMessage = "<BR>Zentrix Exception:  User name and password provided in test configuration may not be correct." ;
                    logMessage = printOutStackTrace(entity  + ":" + logMessage,e);
                    debugArrayList.add(logMessage) ;
                    logMessage = null ;
                }
                closeConnector(connector);
                outputArrayList.add(new ArrayList()) ;
                outputArrayList.add(debugArrayList) ;
                done = true ;
                return;
            }

            // Connect to the runtime MBean server and gather the stateless EJB pool counts
            try {
                // Closes any connector already held; on a first run it is null, so nothing
                // happens.
                closeConnector(connector);
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";
            // Construct a JMXServiceURL.
            JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,
                    port, jndiroot + mserver);
            // Make a connection to the MBeanServer.
            Hashtable h = new Hashtable();

            // The credentials are passed in the connector environment under the JNDI security
            // keys.
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            // Tells JMXConnectorFactory which package holds the client provider for the protocol.
            // Without it, connect finds no provider for a protocol such as t3 and throws.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            // connect authenticates here. A bad login or an unreachable server throws, and the
            // catch below handles it.
            connector = JMXConnectorFactory.connect(serviceURL, h);

            // Get the MBeanServerConnection object.
            connection = connector.getMBeanServerConnection();

            /**
             * Walk the application and component runtimes down to the EJB runtimes
             */

              ObjectName[  ]   appRT =  (ObjectName[]) connection.getAttribute (service, "ApplicationRuntimes");
              // A null ApplicationRuntimes value throws at this point, and the catch below ends
              // the walk.
              int appLength = appRT.length;
              for (int x=0; x<appLength; x++) {
                      if (debug)
                            debugArrayList.add("Application name: " + (String) connection.getAttribute(appRT[x], "Name"));

                      ObjectName[  ]   compRT =  (ObjectName[]) connection.getAttribute (appRT[x], "ComponentRuntimes");
                      int compLength = compRT.length;
                      for (int y=0; y<compLength; y++) {

                              // A null component type would throw at the toString calls below and
                              // end the walk through the catch.
                              String componentType =  (String) connection.getAttribute(compRT[y], "Type");
                              
                              if (debug)
                              {
                                    debugArrayList.add("  Component name: " + (String) connection.getAttribute(compRT[y], "Name"));
                                    debugArrayList.add("Type   : " + componentType.toString());
                              }

                              // Only EJB components are searched for EJB runtimes; other component
                              // types are only logged in debug mode.
                              if (componentType.toString().equals("EJBComponentRuntime")) {

                                      ObjectName[  ]   ejbRTs =  (ObjectName[]) connection.getAttribute (compRT[y], "EJBRuntimes");
                                      int ejbLength = ejbRTs.length;
                                      for (int z=0; z<ejbLength; z++) {

                                             String ejbName = (String) connection.getAttribute(ejbRTs[z], "Name");
                                                    
                                             String ejbType = (String) connection.getAttribute (ejbRTs[z], "Type");
                                             
                                                  // Only stateless beans are measured. Putting the
                                                  // literal first means a null type gives false
                                                  // instead of throwing.
                                                  if("StatelessEJBRuntime".equals(ejbType)) 
                                                {                                                   
                                                    // Each count becomes text by appending an empty
                                                    // string, so a null attribute shows up as the word
                                                    // null.
                                                    ObjectName myPoolRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "PoolRuntime");
                                                    String BeansInUseCount = connection.getAttribute(myPoolRuntime, "BeansInUseCount") + "";
                                                    String IdleBeansCount = connection.getAttribute(myPoolRuntime, "IdleBeansCount") + "";
                                                    String TimeoutTotalCount = connection.getAttribute(myPoolRuntime, "TimeoutTotalCount") + "";
                                                    String WaiterTotalCount = connection.getAttribute(myPoolRuntime, "WaiterTotalCount") + "";                                                     
                                                    
                                                        al_measures.add("WLEJBPoolTest:" + ejbName + "," + BeansInUseCount
                                                            + "," + IdleBeansCount + "," + TimeoutTotalCount
                                                            + "," + WaiterTotalCount);
                                                }
                                      }
                              }
                      }
              }

                       closeConnector(connector);

            } catch (Exception e) {

                 // Unlike the earlier failures, this catch does not return. Control falls through,
                 // so measures gathered before the error are still returned along with the debug
                 // list.
                 if(debug) {
                    logMessage = "Zentrix exception  :" ;
                    logMessage = printOutStackTrace(entity  + ":" +  logMessage,e);
                    debugArrayList.add(logMessage) ;
                    logMessage = null ;
                }
               closeConnector(connector);
            }

        // done is written after the new list is complete, so the polling thread never reads a
        // half-built result.
        outputArrayList = new ArrayList() ;
        outputArrayList.add(al_measures) ;
        outputArrayList.add(debugArrayList) ;

        done = true ;
    }

    /** This is to check whether the execution of this class
     * takes more than given timeout value (in secs)
     */
    private ArrayList checkForTimeout(WLEJBPoolTestUsingJMXJSPHelper ct){
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        // Converts seconds to milliseconds in place. For example, 120 becomes 120000 ms, which is
        // 480 polls of 250 ms.
        timeout = timeout * 1000;
        long nextSleepTime ;
        while (true) {
            suspendForPeriod(sleepTime);
            // done is volatile, so seeing true also makes run's write of outputArrayList visible
            // here. Because each poll sleeps first, a result is reported after at least 250 ms.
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
                    // stop then forces it to end. An open JMX connector is not closed on this
                    // path.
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
                nextSleepTime = sleepTime;
                // The last sleep is cut to the time left. With timeout 300 ms the polls sleep 250
                // and then 50, reach 300 and time out.
                if ((timeout - totalSleepTime) < nextSleepTime) {
                    nextSleepTime = timeout - totalSleepTime;
                }
                sleepTime = nextSleepTime;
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
        // for only the time left. For example, waking after 100 of 250 ms leads to about 150 ms
        // more.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0 ) {
            try { Thread.sleep(sleepPeriod); }
            catch(Exception e){
                // An InterruptedException is printed and the loop continues, so an interrupt does
                // not shorten the wait.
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
