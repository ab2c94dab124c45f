/*
 * Gathers EJB runtime statistics from a WebLogic server over JNDI on a worker thread, while the
 * calling thread waits up to a time limit. getEgurkhaEjp7Test copies the connection settings into
 * fields, starts this object as a thread, and then polls through checkForTimeout until run sets
 * done or the limit passes. run looks up the server's MBeanHome and walks the stateless, stateful,
 * entity and message-driven EJB runtime MBeans, building one comma-separated measure line per
 * bean. Results pass between the two threads only through shared fields: outputArrayList,
 * debugArrayList, al_measures and the volatile done flag. Because start is called on this, each
 * instance can serve only one collection.
 */
package com.eg;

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
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;
import weblogic.management.runtime.EJBCacheRuntimeMBean;
import weblogic.management.runtime.EJBLockingRuntimeMBean;
import weblogic.management.runtime.EJBPoolRuntimeMBean;
import weblogic.management.runtime.EJBTransactionRuntimeMBean;
import weblogic.management.runtime.EntityEJBRuntimeMBean;
import weblogic.management.runtime.MessageDrivenEJBRuntimeMBean;
import weblogic.management.runtime.StatefulEJBRuntimeMBean;
import weblogic.management.runtime.StatelessEJBRuntimeMBean;

/**
 * Extends Thread so that run can be started on this and stopped from checkForTimeout once the time
 * limit passes.
 */
public class EgurkhaEjp7JSPHelper extends Thread {
	    
    /**
     * The runtime class name, used as the prefix of every debug message.
     */
    private String entity = this.getClass().getName();
    Set runtimes = null;
    /**
     * Once run finishes, this holds exactly two elements: the measure list, which is empty on any
     * error, followed by debugArrayList.
     */
    ArrayList outputArrayList = new ArrayList();		
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Volatile so that the polling thread in checkForTimeout sees the worker's write without any
     * other synchronization.
     */
    public volatile boolean done=false;
    String host = null;
    String port = "";
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
    ArrayList monitoredEjbs = new ArrayList();
    boolean onlySelectEjbs = false;
    /**
     * Given in seconds, then multiplied by 1000 in place by checkForTimeout, so after the first
     * call it holds milliseconds.
     */
    long timeout;
    
    /**
     * Any NamingException from building the context propagates to run, which picks a message by
     * the exception's subclass.
     */
    protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
			Environment env = new Environment();
			env.setProviderUrl(url);
			env.setSecurityPrincipal(s_user);
			env.setSecurityCredentials(s_pass);
			return env.getInitialContext();
	}
	    
    /**
     * Returns an empty string on success or when ctx is null, and error text if close throws.
     * Callers add the text to the debug list only when it is not blank.
     */
    protected String closeContext(Context ctx) {
		try {
		    if(ctx != null) {
				ctx.close();
				ctx=null;
		    }
		} catch (Exception r) { 
		    return entity + ":closeContext: Error in Context close";
		}
		return "";
    }
    
    /**
     * Runs one collection with debug output on and a 120-second limit, then prints the returned
     * two-element list.
     */
    public static void main(String[] args){
	EgurkhaEjp7JSPHelper obj = new EgurkhaEjp7JSPHelper();
	System.out.println(obj.getEgurkhaEjp7Test("192.168.8.243","7001","weblogic","PASSWORD_PLACEHOLDER","AdminServer","t3",true,null,true,120));
    }

    public ArrayList getEgurkhaEjp7Test(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol, boolean debug, ArrayList monitoredEjbs, boolean onlySelectEjbs, long timeout) {
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.monitoredEjbs = monitoredEjbs;
		this.onlySelectEjbs = onlySelectEjbs;
		this.timeout = timeout;
		
		// run executes on the new thread from here on, so the fields set above must all be
		// assigned before start.
		this.start();
		ArrayList outputList = new ArrayList();
		// The first element is Double 1.0 when run finished in time and 0.0 on timeout. The second
		// element is then either outputArrayList or the timeout messages.
		ArrayList outList = checkForTimeout(this);
		// checkForTimeout returns a two-element list on every path that returns, so this test
		// passes whenever it returns.
		if (outList != null && ! outList.isEmpty() && outList.size() > 0) {
			double d = ((Double)outList.get(0)).doubleValue();
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {
				ArrayList al = (ArrayList)outList.get(1);
				// A shallow copy of whatever the worker had added by the moment of timeout, which
				// may be nothing, or both lists if it finished just after the last poll.
				outputList = new ArrayList(outputArrayList);
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					// Nothing was produced, so the result becomes an empty measure list followed
					// by the timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				} else if (outputList.size() == 2 && debug) {
					// This is the worker's own debug list object, not a copy, so the timeout
					// messages are appended to the shared list itself.
					ArrayList alLst = (ArrayList)outputList.get(1);
					alLst.addAll(al);
				}
			}
		}
		
		return outputList;
    }
 
    /**
     * Every error path adds an empty measure list and the debug list, then sets done and returns,
     * so the caller gets the error at once.
     */
    public void run() {
		Context ctx = null;
		// The default name "localhome" makes the lookup below use
		// "weblogic.management.home.localhome".
		if (s_server==null || s_server.equals("")) {
		    s_server="localhome";
		}
		try {
			ctx = getInitialContext(s_protocol+"://"+host+":"+port, s_user, s_password);
		    if (debug) {
		    	debugArrayList.add(entity + ":getEgurkhaEjp7Test: context lookup created");
		    }
		}
		catch(NoPermissionException npe) {
		    if (debug) { 
		    	logMessage = entity + ":getEgurkhaEjp7Test Exception: User may not have sufficient permission ";
		   		
		    	logMessage = printOutStackTrace(logMessage,npe);
		    	
				debugArrayList.add(logMessage);
				logMessage = null;
		    }
		    // getInitialContext threw before ctx was assigned, so ctx is still null here and
		    // closeContext returns an empty string.
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		    outputArrayList.add(new ArrayList());
		    outputArrayList.add(debugArrayList);
		    done=true;
		    return;
		}
		catch(NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity + ":getEgurkhaEjp7Test: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
				
				logMessage = printOutStackTrace(logMessage,nnf);
				
				debugArrayList.add(logMessage);
				logMessage = null;
		    }
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		    outputArrayList.add(new ArrayList());
		    outputArrayList.add(debugArrayList);
		    done=true;
		    return;
		}
		catch(CommunicationException ce) {
			if (debug) {
				logMessage = entity + ":getEgurkhaEjp7Test: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
				
				logMessage = printOutStackTrace(logMessage,ce);
				
				debugArrayList.add(logMessage);
				logMessage = null;
		    }
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		    outputArrayList.add(new ArrayList());
		    outputArrayList.add(debugArrayList);
		    done=true;
		    return;
		}
		catch(Exception e) {
			if (debug) { 
				logMessage = entity + ":getEgurkhaEjp7Test: Exception thrown while creating the Weblogic Context ";
				
				logMessage = printOutStackTrace(logMessage,e);
				
				debugArrayList.add(logMessage);
				logMessage = null;
		    }
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		    outputArrayList.add(new ArrayList());
		    outputArrayList.add(debugArrayList);
		    done=true;
		    return;
		}
		try {
		    // The home is bound under "weblogic.management.home." plus the server name. If the
		    // name is not bound, the exception goes to the catch at the end of this block.
		    MBeanHome home = (MBeanHome) ctx.lookup("weblogic.management.home." +  s_server );
		    WebLogicMBean mbean = null;
		    WebLogicObjectName objectName = null;
		    WebLogicMBean mBean1 = null;
		    EJBTransactionRuntimeMBean mb_Trans_Runtime = null;
		    EJBPoolRuntimeMBean mb_pool = null;
		    EJBCacheRuntimeMBean mb_cache = null;
		    EJBLockingRuntimeMBean mb_lock = null;
		    String beanKey = null;
		    String objectNameText = null;
		    String s_temp = null;
		    Object ejbName = null;
		    long l_BeansInUse = 0l;
		    
			// Each element is cast to both WebLogicMBean, for its object name, and the stateless
			// runtime type, for its transaction and pool sub-MBeans. An element of another type
			// would throw ClassCastException.
			Set allStatelessBeans = home.getMBeansByType("StatelessEJBRuntime");
		    ejbName = new Object();	
		    Iterator it = allStatelessBeans.iterator();
		    while(it.hasNext()) {
				Object obj_temp = it.next();
				mbean=(WebLogicMBean)obj_temp;
				StatelessEJBRuntimeMBean mbeanRuntime = (StatelessEJBRuntimeMBean) obj_temp;
				objectName = mbean.getObjectName();	
				mBean1 = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = mBean1.getAttribute("EJBName");
				
				objectNameText = mBean1.getAttribute("ObjectName").toString();
				// The application name lies between "ApplicationRuntime=" (19 characters, hence
				// the +19) and ",EJBComponentRuntime=". For
				// "...ApplicationRuntime=shop,EJBComponentRuntime=..." this gives "shop". If the
				// second marker is missing, its index is -1 and substring throws.
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				beanKey = objectNameText.substring(i_index1+19,i_index2);
				i_index2 = 0;
				
				// This yields a key such as "shop/Cart,Stateless Session", so the key itself
				// carries one comma ahead of the numbers.
				beanKey = beanKey + "/" + ejbName + "," + "Stateless Session";
				
				mb_Trans_Runtime = null;
				mb_pool = null;
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				mb_pool = mbeanRuntime.getPoolRuntime();
				long l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				long l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				long l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				// Stateless beans have no cache runtime here, so the cached-beans field is always
				// 0 for them.
				long l_CachedBeansCurrent = 0;
				long l_Waiter = mb_pool.getWaiterTotalCount();
				long l_Timeout = mb_pool.getTimeoutTotalCount();
				long l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				s_temp = null;
				// The line format is
				// prefix:app/ejb,type,committed,rolledBack,timedOut,cached,waiters,timeouts,idle,inUse.
				// It has eight numbers in a fixed order, and all four bean kinds use the same
				// order.
				s_temp = "eGurkhaWLEJB:" + beanKey + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent + "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;
				al_measures.add(s_temp);
			}
			
			
			Set allStatefulBeans = home.getMBeansByType("StatefulEJBRuntime");
		    ejbName = new Object();	
		    Iterator it1 = allStatefulBeans.iterator();
		    while(it1.hasNext()) {
				Object obj_temp = it1.next();
				mbean=(WebLogicMBean)obj_temp;
				StatefulEJBRuntimeMBean mbeanRuntime = (StatefulEJBRuntimeMBean) obj_temp;
				objectName = mbean.getObjectName();	
				mBean1 = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = mBean1.getAttribute("EJBName");
				
				objectNameText = mBean1.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				beanKey = objectNameText.substring(i_index1+19,i_index2);
				i_index2 = 0;
				
				beanKey = beanKey + "/" + ejbName + "," + "Stateful Session";
				
				mb_Trans_Runtime = null;
				mb_pool = null;
				mb_cache = null;
				mb_lock = null;
				
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				// Stateful beans read cache and locking runtimes instead of a pool. This is why
				// waiter and timeout counts come from locking below, while idle and in-use are set
				// to 0.
				mb_cache = mbeanRuntime.getCacheRuntime();
				mb_lock = mbeanRuntime.getLockingRuntime();
				
				long l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				long l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				long l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				long l_CachedBeansCurrent = mb_cache.getCachedBeansCurrentCount();
				long l_Waiter = mb_lock.getWaiterTotalCount();
				long l_Timeout = mb_lock.getTimeoutTotalCount();
				long l_IdleBeans = 0l;
				l_BeansInUse = 0l;
				s_temp = null;
				s_temp = "eGurkhaWLEJB:" + beanKey + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent + "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;
				al_measures.add(s_temp);
			}
			
			Set allEntityBeans = home.getMBeansByType("EntityEJBRuntime");
		    ejbName = new Object();	
		    Iterator it2 = allEntityBeans.iterator();
		    while(it2.hasNext()) {
				Object obj_temp = it2.next();
				mbean=(WebLogicMBean)obj_temp;
				EntityEJBRuntimeMBean mbeanRuntime = (EntityEJBRuntimeMBean) obj_temp;
				
				mb_Trans_Runtime = null;
				mb_pool = null;
				mb_cache = null;
				// Entity beans supply both pool and cache runtimes, so this is the only kind with
				// all eight numbers read from the server.
				mb_pool = mbeanRuntime.getPoolRuntime();
				mb_cache = mbeanRuntime.getCacheRuntime();
				objectName = mbean.getObjectName();	
				mBean1 = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = mBean1.getAttribute("EJBName");
				
				objectNameText = mBean1.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				beanKey = objectNameText.substring(i_index1+19,i_index2);
				i_index2 = 0;
				
				beanKey = beanKey + "/" + ejbName + "," + "Entity";
				
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				long l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				long l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				long l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				long l_CachedBeansCurrent = mb_cache.getCachedBeansCurrentCount();
				long l_Waiter = mb_pool.getWaiterTotalCount();
				long l_Timeout = mb_pool.getTimeoutTotalCount();
				long l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				s_temp = null;
				s_temp = "eGurkhaWLEJB:" + beanKey + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent + "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;
				al_measures.add(s_temp);
			}	
			
			Set allMessageBeans = home.getMBeansByType("MessageDrivenEJBRuntime");
		    ejbName = new Object();	
		    Iterator it3 = allMessageBeans.iterator();
		    while(it3.hasNext()) {
				Object obj_temp = it3.next();
				mbean=(WebLogicMBean)obj_temp;
				MessageDrivenEJBRuntimeMBean mbeanRuntime = (MessageDrivenEJBRuntimeMBean) obj_temp;
				
				mb_Trans_Runtime = null;
				mb_pool = null;
				mb_cache = null;
				mb_pool = mbeanRuntime.getPoolRuntime();
				objectName = mbean.getObjectName();	
				mBean1 = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = mBean1.getAttribute("EJBName");
				
				objectNameText = mBean1.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				beanKey = objectNameText.substring(i_index1+19,i_index2);
				i_index2 = 0;
				
				beanKey = beanKey + "/" + ejbName + "," + "Message";
				
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				long l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				long l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				long l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				// Message-driven beans use only a pool here, so the cached-beans field is 0.
				long l_CachedBeansCurrent = 0l;
				long l_Waiter = mb_pool.getWaiterTotalCount();
				long l_Timeout = mb_pool.getTimeoutTotalCount();
				long l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				s_temp = null;
				s_temp = "eGurkhaWLEJB:" + beanKey + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent + "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;
				al_measures.add(s_temp);
			}
			
			home = null;
		    // This is the success path's only close. A failure text is added to the debug list
		    // without affecting the measures.
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		} catch (Exception e) {
		    if (debug) {
		    	logMessage = entity + ": getEgurkhaEjp7Test Exception thrown while processing MBeans<br>";
				
				logMessage = printOutStackTrace(logMessage,e);
				
				debugArrayList.add(logMessage);
				logMessage = null;
		    }
		    if (closeContext(ctx).trim().length() > 0) {
		    	debugArrayList.add(closeContext(ctx));
		    }
		    outputArrayList.add(new ArrayList());
		    outputArrayList.add(debugArrayList);
		    done=true;
		    return;
		}
		// On success the output is the measures followed by debug messages, matching the
		// two-element shape of the error paths.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done=true;
    }
    
    /**
     * This polls the worker's done flag every 250 ms until it is set or the accumulated sleep
     * reaches the limit. For example, a limit of 1 second becomes 1000 ms and times out after four
     * polls.
     */
    private ArrayList checkForTimeout(EgurkhaEjp7JSPHelper ct)
    {
    		ArrayList debugList  = new ArrayList();
    		ArrayList mainList = new ArrayList();
    		String logMessage =  null;
    		
    		long totalSleepTime	= 0;
    		long sleepTime		= 250;  /* check every 1/4 second */
    	
    		// This changes the field, not a local copy, so the units of timeout change for the
    		// rest of the object's life.
    		timeout *= 1000; /* convert to milliseconds */
    		
    		while (true) {

    			//  suspend for a fixed period of time
    			suspendForPeriod(sleepTime);

    			//  test for completion
    			if (done) {
    				// done is checked only after a sleep, so even an immediate result costs at
    				// least one 250 ms wait.
    				mainList.add(new Double(1));
    				mainList.add(outputArrayList);
    				return mainList;
    			}

    			//  increment our total sleep time
    			totalSleepTime += sleepTime;

    			//  timeout the thread
    			if (totalSleepTime >= timeout) {
    				// Both messages carry System.currentTimeMillis, so the gap between interrupt
    				// and stop can be read from the debug output.
    				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
    				debugList.add(logMessage);
    				logMessage = "";
    				// interrupt is tried first. Then stop ends the worker even if it is blocked in
    				// a remote call that ignores interrupts.
    				ct.interrupt();
    				Thread.yield();
    				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
    				debugList.add(logMessage);
    				logMessage = "";
    				ct.stop();
    				mainList.add(new Double(0));
    				mainList.add(debugList);
    				return mainList;
    			}

    			//  set sleeptime to the smaller of sleepTime and the time left
    			//  before timeout happens
    			long nextSleepTime  = sleepTime;
    			// This shortens the final wait so the total lands exactly on the limit. For 1100
    			// ms, four 250 ms sleeps reach 1000, the fifth sleeps 100, and the total hits
    			// 1100.
    			if ((timeout - totalSleepTime) < nextSleepTime) {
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
    				mainList.add(new Double(0));
    				mainList.add(debugList);
    				return mainList;		    			
    			}
    		}   // while (true) {
    }

    /**
     * Sleeps until a deadline fixed at entry. If Thread.sleep returns early, for example when
     * interrupted, the remaining time is recomputed and slept again, so the wait is never shorter
     * than requested.
     */
    private void suspendForPeriod(long sleepPeriod)
    {
    		long nextMeasureTime  = System.currentTimeMillis() + sleepPeriod;

    		while (sleepPeriod > 0) {
    			try {
    				Thread.sleep(sleepPeriod);
    			} catch (Exception e) {
    				// An interruption is printed and swallowed, so the loop keeps waiting rather
    				// than passing the interrupt on.
    				System.out.println(e);
    			}
    			long currentTime = System.currentTimeMillis();
    			sleepPeriod = nextMeasureTime - currentTime;
    		}
    }

 		 /**
 		  * Returns the message, then the full printed stack trace of ex, or ex.toString() if
 		  * printing fails.
 		  */
 		 public String printOutStackTrace(String userMessage,Exception ex)	
 		 {
 		        String execptionMessage = null;
 		        // The result reads "[StackTrace] :" + message + " :" + trace. For example,
 		        // "[StackTrace] :ctx failed :javax.naming.CommunicationException..." followed by
 		        // its stack frames.
 		        StringBuilder sb_message = new StringBuilder("[StackTrace] :");
 		        try{
		            java.io.StringWriter sw = new java.io.StringWriter();
		            java.io.PrintWriter pw = new java.io.PrintWriter(sw);
		            ex.printStackTrace(pw);
		            execptionMessage = sw.toString();
		            pw.close();
	        	}catch(Exception e2)
	   		{
	        		// Fallback when printing the trace fails, giving just the exception's class
	        		// name and message.
	        		execptionMessage = ex.toString();
	   		}
	        	return sb_message.append(userMessage).append(" :").append(execptionMessage).toString();
 		}
}
