/*
 * Collects per-servlet statistics from a WebLogic server on a worker thread and returns them
 * within a time limit. getWLServletTest copies its arguments into fields, starts this object's own
 * run() as the worker, then blocks in checkForTimeout, which polls the volatile done flag in 250
 * ms steps. run() opens a JNDI context, reads each ServletRuntime MBean of the named server and
 * leaves a two-element list in outputArrayList: measure lines first, debug messages second. If the
 * limit passes first, the worker is stopped and the caller merges the timeout messages into
 * whatever output the worker had left.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NoPermissionException;

import weblogic.management.MBeanHome;
import weblogic.management.runtime.ServletRuntimeMBean;

/**
 * Each call to getWLServletTest calls start() on this instance, so an instance serves one call
 * only; a second call throws IllegalThreadStateException.
 */
public class WLServletTestJSPHelper extends Thread {

    /**
     * Class-name prefix put in front of debug messages so they show where they came from.
     */
    private String  entity =getClass().getName();

    /**
     * Filled by run's first try block; the second try block iterates it only after the empty and
     * null cases have returned.
     */
    Set  runtimes = null;

    /**
     * Result list read by the caller once done is set; the success path replaces it with a fresh
     * two-element list.
     */
    ArrayList  outputArrayList = new ArrayList();
    /**
     * The same object is placed as element 1 of the output, so messages appended to it later still
     * reach the caller.
     */
    ArrayList  debugArrayList = new ArrayList();
 
    /**
     * One formatted line per reported servlet.
     */
    ArrayList  al_measures = new ArrayList();
   ObjectName service;
   MBeanServerConnection connection;

    JMXConnector connector=null;

    /**
     * Written last by the worker and read by the polling loop; volatile makes the write visible
     * across threads.
     */
    public volatile boolean done = false;

    String host=null;
    String port=null;
    String s_server=null;
    String  s_user=null;
    String  s_password=null;
    String s_protocol=null;
    boolean debug =false;
    String logMessage = null;
    /**
     * Seconds as passed in; checkForTimeout multiplies it by 1000 in place before polling.
     */
    long timeout;   

    /**
     * Builds a WebLogic JNDI context for the URL and credentials; a NamingException propagates to
     * run, where its subclass picks the debug message.
     */
    protected javax.naming.Context getInitialContext(String url,
			String s_user, String s_pass) throws javax.naming.NamingException {
		weblogic.jndi.Environment env = new weblogic.jndi.Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

    /**
     * Returns an empty string when ctx is null or closes cleanly, otherwise an error text that
     * callers add to the debug list when it is not blank.
     */
    protected String  closeContext(javax.naming.Context ctx) {
        if (ctx != null) {
            try {
                ctx.close();
                ctx = null;
            } catch (Exception r) {
                return entity+":closeContext: Error in Context close";
            }
        }
        return "";
    }

    // for testing offline    
    public static void main(String[] args) {
        WLServletTestJSPHelper obj=new WLServletTestJSPHelper();    
         // Runs one collection with debug on and a 120-second limit and prints the two-element
         // result.
         System.out.println(obj.getWLServletTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,120));
    }   


   /**
    * Returns [measure lines, debug messages]; timeout is in seconds, so 120 lets the worker run
    * for up to 120 s before it is stopped.
    */
   public ArrayList getWLServletTest(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol, boolean debug, long timeout ) {

       this.host=host;
       this.port=s_port;
       this.s_server=s_server;
       this.s_user=s_user;
       this.s_password=s_password;
       this.s_protocol=s_protocol;
       this.debug=debug;
       this.timeout=timeout;
       start();
     
       ArrayList outputList=new ArrayList();
       
       // Blocks this caller until the worker sets done or the limit passes.
       ArrayList outList=checkForTimeout(this);         
       
       if(outList!=null && !outList.isEmpty() && outList.size()>0)
       {
           // Element 0 is Double 1 when the worker finished and Double 0 when it was stopped;
           // element 1 holds the output or the timeout messages.
           double d=((Double)outList.get(0)).doubleValue();
           if(d==1) {
               // Finished normally, so the worker's list is returned as it stands.
               outputList=outputArrayList;
           }    
           else {
               ArrayList al=(ArrayList)outList.get(1);
               // Shallow copy, so element 1 is still the worker's debug list and the addAll below
               // extends it; with debug off the timeout messages are left out here.
               outputList=new ArrayList(outputArrayList);                           
               if(outputList!=null && !outputList.isEmpty() && outputList.size()>0) {
                   
                   if(outputList.size()==2) {
                       if(debug) {                           
                           ArrayList alLst=(ArrayList)outputList.get(1);
                           alLst.addAll(al);
                       }
                   }
               } else {
                   // The worker had produced nothing, so the result is built as an empty measure
                   // list plus the timeout messages, whatever the debug flag.
                   outputList.add(new ArrayList());
                   outputList.add(al);                   
               } 
           }
       }       
       
       return outputList;
   }

			
	/**
	 * Every path, early returns included, fills outputArrayList and then sets done.
	 */
	public void run() {

     MBeanHome home = null;
     javax.naming.Context ctx = null;

        // An empty or null server name falls back to "localhome", giving the lookup name
        // "weblogic.management.home.localhome".
        if ( (s_server ==null) || (s_server.equals("")))  {
            s_server="localhome";
        }
        
        try {
              ctx = getInitialContext ( s_protocol + "://" + host + ":" + port , s_user, s_password);
              // For server AdminServer the name looked up is
              // "weblogic.management.home.AdminServer"; an unknown server raises
              // NameNotFoundException, handled below.
              home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);

             runtimes = home.getMBeansByType("ServletRuntime");
            
             // No servlet runtimes: the output becomes an empty measure list plus the debug list
             // and the worker ends.
             if ( (runtimes == null)  ||  (runtimes.size() == 0)) {
                 if(debug)  debugArrayList.add(entity+":getWLServletTest: <BR>"+" no ServletRuntime "+"<BR>");
                 String str=closeContext(ctx);
                 if(str.trim().length()>0)  debugArrayList.add(closeContext(ctx));                                                     
	         outputArrayList.add(new ArrayList());
                 outputArrayList.add(debugArrayList);
                 
             done = true;
             return;
         }
             if(debug)    debugArrayList.add(entity+":getWLServletTest: context lookup created" );

         }catch (NoPermissionException npe){
             if(debug)   {
                 logMessage=entity+":getWLServletTest Exception: User may not have sufficient permission ";
                 logMessage=printOutStackTrace(logMessage,npe);
                 debugArrayList.add(logMessage);
                 logMessage=null;
             }     
             String str=closeContext(ctx);
             if(str.trim().length()>0)       debugArrayList.add(closeContext(ctx));
             outputArrayList.add(new ArrayList());
             outputArrayList.add(debugArrayList);
		done = true;
		return;
         } catch (NameNotFoundException nnf){
             if(debug)    {
                 logMessage=entity+":getWLServletTest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
                 logMessage=printOutStackTrace(logMessage,nnf);
                 debugArrayList.add(logMessage);
                 logMessage=null;
             }
             String str=closeContext(ctx);
             if(str.trim().length()>0)        debugArrayList.add(closeContext(ctx));
             outputArrayList.add(new ArrayList());
             outputArrayList.add(debugArrayList);
		done = true;
		return;
         } catch (CommunicationException ce){
             if(debug)   {
                 logMessage=entity+":getWLServletTest: There is no server running at :"+ s_protocol + "//" + host + ":" + port+" : ";
                 logMessage=printOutStackTrace(logMessage,ce);
                 debugArrayList.add(logMessage);
                 logMessage=null;
             }
             String str=closeContext(ctx);
             if(str.trim().length()>0)        debugArrayList.add(closeContext(ctx));
             outputArrayList.add(new ArrayList());
             outputArrayList.add(debugArrayList);
		done = true;
		return;
         } catch (Exception e){
             if(debug)  {
                 logMessage=entity+":getWLServletTest: Exception thrown while creating the Weblogic Context ";
                 logMessage=printOutStackTrace(logMessage,e);
                 debugArrayList.add(logMessage);
                 logMessage=null;
             }
             String str=closeContext(ctx);
             if(str.trim().length()>0)        debugArrayList.add(closeContext(ctx));
             outputArrayList.add(new ArrayList());
             outputArrayList.add(debugArrayList);
		done = true;
		return;
		  }

          try {
               
            // runtimes is non-null and non-empty here because the empty case returned above.
            Iterator i = runtimes.iterator();
            while (i.hasNext()) {
                
                ServletRuntimeMBean srmb = (ServletRuntimeMBean) i.next();
                String name = srmb.getServletName();
                if(debug)    debugArrayList.add("Servlet Name: " + name
								+ "->" + srmb.getContextPath() + "<br>");
					
                 if ((name.startsWith("*")) || (name.endsWith("*")))
					continue;

                 // Skips the servlets of the administration console web application.
                 if (name.startsWith("weblogic.management.console.webapp"))
					continue;
                 
                if(debug) {
                    debugArrayList.add("<br>srmb.getServletName()            : "+srmb.getServletName());
                    debugArrayList.add("<br>srmb.getExecutionTimeAverage() : "+srmb.getExecutionTimeAverage());
                    debugArrayList.add("<br>srmb.getExecutionTimeHigh()    : "+srmb.getExecutionTimeHigh());        
                    debugArrayList.add("<br>getExecutionTimeLow()   : "+srmb.getExecutionTimeLow());
                    debugArrayList.add("<br>srmb.getExecutionTimeTotal()     : "+srmb.getExecutionTimeTotal());
                    debugArrayList.add("<br>srmb.getInvocationTotalCount()   : "+srmb.getInvocationTotalCount());
                    debugArrayList.add("<br>srmb.getReloadTotalCount()       : "+srmb.getReloadTotalCount());
                }
               
                String context =srmb.getContextPath();
                
                // Adds a separator only when neither side has one: context "/app" and name "Hello"
                // give "/app/Hello", while "/app/" or "/Hello" are joined as they are; a null
                // context is concatenated as the text "null".
                if ((context != null) && (!(context.endsWith("/"))) &&  (!(name.startsWith("/")))) { 
                       context = context + "/";
                }
                
                // Line layout is "WLServletTest:<path>,high,low,total,invocations,reloads"; the
                // average time appears only in the debug output.
                String output  = "WLServletTest:"+context + name 
						+ ","
						+ srmb.getExecutionTimeHigh()
						+ ","
						+ srmb.getExecutionTimeLow()
						+ ","
						+ srmb.getExecutionTimeTotal()
						+ ","
						+ srmb.getInvocationTotalCount()
                        + ","
						+ srmb.getReloadTotalCount();
		al_measures.add(output);

                }

            home = null;
            String str=closeContext(ctx);
            if(str.trim().length()>0)        debugArrayList.add(closeContext(ctx));
            
           } catch (Exception e) { 
                if(debug) {
                    logMessage=entity+":getWLServletTest Exception thrown while processing MBeans<br>";
                    logMessage=printOutStackTrace(logMessage,e);
                    debugArrayList.add(logMessage);
                    logMessage=null;
                }
                String str=closeContext(ctx);
                if(str.trim().length()>0)        debugArrayList.add(closeContext(ctx));
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
		done = true;
		return;
            }
            // A fresh list so the result holds exactly the measure list and the debug list.
            outputArrayList=new ArrayList();
            outputArrayList.add(al_measures);  
            outputArrayList.add(debugArrayList);
            done = true;            
                 
        
}

    // Polls the done flag until the worker finishes or the timeout (in seconds) expires
    private ArrayList checkForTimeout(WLServletTestJSPHelper ct)
    {
        ArrayList debugList=new ArrayList();
        ArrayList mainList=new ArrayList();
        String logMessage=null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        // Converts seconds to milliseconds in the field: 120 becomes 120000, about 480 polls of
        // 250 ms.
        timeout=timeout*1000;
        for (;;)
        {            
            // done is checked only after a sleep, so even a fast worker is reported no sooner than
            // 250 ms after start.
            suspendForPeriod(sleepTime);
            
            if (done)
            {
                mainList.add(new Double(1));
                mainList.add(outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            // Limit reached: the worker is interrupted, given a chance to run, then stopped, and
            // [0, two timestamped messages] is returned.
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
            // Shortens the next sleep to the time left so the total does not pass the limit.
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
     * Sleeps until a deadline fixed on entry; if a sleep ends early with an exception, the
     * exception is printed and the rest is slept, so interrupting the polling thread does not
     * shorten the wait.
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
        // The result reads "[StackTrace] :<message> :<trace>".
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
