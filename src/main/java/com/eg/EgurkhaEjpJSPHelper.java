/*
 * Collects per-EJB transaction and cache counters from a WebLogic server on a worker thread, and
 * limits how long the caller waits for them. getEgurkhaEjpTest copies its arguments into fields,
 * starts this object as a thread, and polls the volatile done flag through checkForTimeout. run
 * opens a JNDI context and walks every MBean from the MBean home. It formats one comma-separated
 * line per entity, stateful or stateless EJB home runtime, then stores the measures and the debug
 * messages as the two entries of outputArrayList. Because start is called on this object, each
 * instance serves one call only, and a second call throws IllegalThreadStateException.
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
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

/**
 * Extends Thread so that run does the MBean walk while the calling thread waits in
 * checkForTimeout; fields set by the caller before start are visible to run.
 */
public class EgurkhaEjpJSPHelper  extends Thread {

	/**
	 * Prefix of the debug messages built in run and closeContext.
	 */
	private String entity = getClass().getName();

	//declarations
	Set runtimes = null;
	/**
	 * Result shared between worker and caller: each finishing path of run adds exactly two
	 * entries, the measure list (empty on error) and debugArrayList.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One line per reported EJB, e.g. commit 10, rollback 2, in-flight 0, cached 5 gives
	 * "eGurkhaWLEJB:Cart,Stateful Session,10,2,0,5,0,0,0,0"; entity and stateful lines pad the
	 * four stateless-only fields with zeros.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service ;
	MBeanServerConnection connection;
	JMXConnector connector =null;
	/**
	 * Set at the end of a run and on every error path, once outputArrayList holds both lists.
	 */
	public volatile boolean done =false;

	//from ui
	String host= null;
	String port = "" ;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Consulted only when onlySelectEjbs is true; a null list then throws inside run's MBean loop
	 * and lands in its error path.
	 */
	ArrayList monitoredEjbs = new ArrayList();
	boolean onlySelectEjbs = false;
	/**
	 * Given in seconds; checkForTimeout multiplies it by 1000 in place, so afterwards it holds
	 * milliseconds.
	 */
	long timeout ;

	/** Creates the WebLogic initial context for the given URL and credentials. */
	protected Context getInitialContext(String url, String s_user, String s_pass)
		throws NamingException {

		// Connection and credential problems surface from env.getInitialContext as NamingException
		// subclasses, which run catches separately.
		Environment env = new Environment();

		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/** Closes the context; returns an error message, or an empty string if nothing went wrong. */
	protected String closeContext(Context ctx) {

		// A null context yields an empty string, so callers test the trimmed length to decide
		// whether to log anything.
		if(ctx != null) {

			try {
				ctx.close();
				ctx = null ;
			} catch (Exception e) {
				return entity+":closeContext: Error in Context close";
			}
		}

		return "";

	}


	public static void main(String args[]) {

		EgurkhaEjpJSPHelper obj = new EgurkhaEjpJSPHelper();
		obj.getEgurkhaEjpTest("192.168.11.212", "7008", "weblogic",  "<password>", "AdminServer",  "t3", true, null, true, 120);
	}

	/**
	 * Blocks until run finishes or the timeout passes, and returns a list shaped like
	 * outputArrayList. With timeout 0 the caller still waits one 250 ms poll before the worker is
	 * stopped.
	 */
	public ArrayList getEgurkhaEjpTest(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol, boolean debug, ArrayList monitoredEjbs, boolean onlySelectEjbs, long timeout) {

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

		// Every field above must be set before this call, since run reads them on the new thread.
		this.start();


		ArrayList outputList = new ArrayList();

		//two values are there in this list:
		// first is a flag telling whether checkForTimeout timed out (0) or not (1),
		// second is the result list or the timeout debug messages
		ArrayList outList = checkForTimeout(this);

		// checkForTimeout always returns a Double flag followed by a list, so this branch is
		// always taken.
		if ( outList != null && !outList.isEmpty() && outList.size() > 0  ){
			double d = ((Double)outList.get(0)).doubleValue();

			//result came fine within time
			if ( d == 1 ) {
				// Returns the shared list itself, not a copy.
				outputList = outputArrayList;
			}else {


				// The timeout messages gathered by checkForTimeout.
				ArrayList al =  (ArrayList)outList.get(1);
				// After a timeout run() has been stopped, so outputArrayList is usually still empty.
				// A copy is returned, so that nothing run() still does reaches the result.
				outputList = new ArrayList(outputArrayList);

				//there is a chance that it is possible that output list would not have worked
				//at all as it is not able to initialize the output ArrayList containing debug
				//messages so need to send this also with the final out
				if(  outputList == null || outputList.isEmpty() || outputList.size() <= 0  ){

					//if there is an empty list fill it
					outputList.add(new ArrayList());
					// Keeps the usual shape: empty measures first, timeout messages in the debug
					// slot.
					outputList.add(al);

				}else  if (outputList.size() == 2 )  {

					if (debug){
						// The copy is shallow, so this appends the timeout messages to run's own
						// debugArrayList.
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}


			}
		}

		return outputList;
	}

	/**
	 * Each of the four catch blocks around context creation records a message, closes the context,
	 * publishes an empty measure list with the debug list and sets done.
	 */
	public void run() {

		Context ctx = null;
		// The server name appears only in the not-found message; the lookup below uses a fixed
		// name.
		if ( s_server == null || s_server.equals("") ) {
			s_server = "localhome";
		}

		try {

			ctx = getInitialContext(s_protocol + "://"+host + ":" + port, s_user, s_password);

			if( debug ) {
				debugArrayList.add(entity+":getEgurkhaEjpTest: context lookup created");
			}

		} catch(NoPermissionException npe) {

			if( debug ) {
				logMessage = entity+":getEgurkhaEjpTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage =null;
			}

			// ctx is assigned only when getInitialContext returns, so here it is normally null and
			// closeContext adds nothing.
			if((closeContext(ctx)).trim().length() >0){
				debugArrayList.add(closeContext(ctx));
			}

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			// done is written after both adds; being volatile, it makes the filled list visible to
			// the polling thread.
			this.done  = true;
			return;

		} catch(NameNotFoundException nnf) {

			if( debug ) {
				logMessage = entity+":getEgurkhaEjpTest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage =null;
			}

			if((closeContext(ctx)).trim().length() >0){
				debugArrayList.add(closeContext(ctx));
			}

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done  = true;
			return;

		} catch(CommunicationException ce) {

			if( debug ) {
				logMessage = entity+":getEgurkhaEjpTest: There is no server running at :"+s_protocol+"//"+host+":"+port +" : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage =null;
			}

			if((closeContext(ctx)).trim().length() >0){
				debugArrayList.add(closeContext(ctx));
			}

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done  = true;
			return;

		}catch(Exception e) {

			// Catches every other failure; the three more specific catches must stay above it,
			// since Java rejects a subclass catch after its superclass.
			if( debug ) {

				logMessage = entity+":getEgurkhaEjpTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage =null;

			}

			if(  (closeContext(ctx)).trim().length() > 0   ){
				debugArrayList.add(closeContext(ctx));
			}

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done  = true;
			return;

		}

		try {

			MBeanHome home = (MBeanHome)ctx.lookup("weblogic.management.home.localhome");
			// Every MBean comes back here, and the type checks below keep only EJB home runtimes.
			Set allMBeans = home.getAllMBeans();

			// Holders reused across iterations; each matching branch overwrites them before
			// building its line.
			Object name = new Object();

			Object txCommit = new Object();

			Object txRollback = new Object();

			Object txInflight = new Object();

			Object cacheCount = new Object();

			Iterator it = allMBeans.iterator();
			while (it.hasNext()) {

				WebLogicMBean mbean = (WebLogicMBean) it.next();
				WebLogicObjectName objectName = mbean.getObjectName();

				// Entity EJB
				if( objectName.getType().equals("EJBEntityHomeRuntime")  ) {

					WebLogicMBean mBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName())) ;

					name = mBean.getAttribute("Name");
					txCommit = mBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					if( onlySelectEjbs ) {
						// contains compares with equals against the Name attribute object, so list
						// entries must equal those values.
						if( monitoredEjbs.contains(name) ) {
							al_measures.add("eGurkhaWLEJB:"+name+", Entity,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
						}
					}else {
						al_measures.add("eGurkhaWLEJB:"+name+", Entity,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
					}

				}

				//Stateful Session
				else if( objectName.getType().equals("EJBStatefulHomeRuntime")  ) {

					WebLogicMBean mBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName())) ;

					name = mBean.getAttribute("Name");
					txCommit = mBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					if( onlySelectEjbs ) {
						if( monitoredEjbs.contains(name) ) {
							al_measures.add("eGurkhaWLEJB:"+name+",Stateful Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
						}
					}else {
						al_measures.add("eGurkhaWLEJB:"+name+",Stateful Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
					}

				}

				//Stateless Session
				else if( objectName.getType().equals("EJBStatelessHomeRuntime")  ) {

					WebLogicMBean mBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName())) ;

					name = mBean.getAttribute("Name");
					txCommit = mBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = mBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = mBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					// Only the stateless branch reads these four counters, which fill the last
					// four fields of its line.
					Object numWaits =  mbean.getAttribute("WaiterTotalCount");
					Object numTimeouts = mbean.getAttribute("TimeoutTotalCount");
					Object numIdle =  mbean.getAttribute("CachedBeansIdleCurrentCount");
					Object numInUse = mbean.getAttribute("CachedBeansInUseCurrentCount");

					if( onlySelectEjbs ) {
						if( monitoredEjbs.contains(name) ) {
							al_measures.add("eGurkhaWLEJB:"+name+",Stateless Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);
						}
					}else {
						al_measures.add("eGurkhaWLEJB:"+name+",Stateless Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);
					}

				}

			}
			home = null;
			// The context is closed on success too; a close error is logged but keeps the
			// measures.
			if((closeContext(ctx)).trim().length() >0){
				debugArrayList.add(closeContext(ctx));
			}

		}catch(Exception e) {

			// Any failure during the walk drops the measures collected so far, because an empty
			// list is published instead of al_measures.
			if( debug ) {
				logMessage = entity+": Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage =null;
			}

			if( (closeContext(ctx) ).trim().length() > 0   ){
				debugArrayList.add(closeContext(ctx));
			}

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			this.done  = true;
			return;

		}

		// Success path: the measures go first and the debug list second, the order
		// getEgurkhaEjpTest expects.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		this.done  = true;
	}

	//with this block of code the main part was to
	//check the time taken to complete the test
	//helps in timing out the thread if
	//the content takes more than the
	//x seconds , specified
	private ArrayList checkForTimeout(EgurkhaEjpJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		// Polls the done flag every 250 ms; with a timeout of 1 second, checks happen at 250, 500,
		// 750 and 1000 ms, and the last one stops the worker.
		long sleepTime = 250;
		timeout *= 1000;
		do {
			suspendForPeriod(sleepTime);

			// A volatile read, so a true value guarantees outputArrayList already holds both
			// entries.
			if (this.done) {
				//everything worked fine
				mainList.add(new Double(1));
				mainList.add(outputArrayList);
				break;
			} else {
				totalSleepTime = totalSleepTime + sleepTime;
				if (totalSleepTime >= timeout) {
					//stop the thread

					logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";
					// interrupt wakes the worker if it is blocked in an interruptible call; stop
					// then ends it with ThreadDeath, possibly before run fills outputArrayList.
					ct.interrupt();
					Thread.yield();
					logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";
					ct.stop();

					mainList.add(new Double(0));
					mainList.add(debugList);
					break;
				}
				else {
					long nextSleepTime = sleepTime;
					// Caps the next sleep at the time left, e.g. 100 ms left gives a 100 ms sleep.
					if (timeout - totalSleepTime < nextSleepTime)
					nextSleepTime = timeout - totalSleepTime;
					sleepTime = nextSleepTime;
				}
				// A non-positive sleep ends the wait the same way as a timeout, with flag 0 and
				// the messages so far.
				if (sleepTime <= 0) {

					logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();

					debugList.add(logMessage);
					logMessage = "";
					ct.interrupt();
					Thread.yield();
					ct.stop();
					mainList.add(new Double(0));
					mainList.add(debugList);
					break;
				}
			}
		} while (true);

		logMessage = "";
		return mainList;
	}


	private void suspendForPeriod(long sleepPeriod) {

		long currentTime = 0;
		// Sleeps until an absolute deadline: after an early or interrupted wake the remaining time
		// is recomputed, so waking 100 ms into a 250 ms sleep sleeps about 150 ms more.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			}catch(Exception e) {

				System.out.println(e);

			}

			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	//combines the user message and the exception stack trace
	public String printOutStackTrace(String userMessage, Exception ex){

		// Produces "[StackTrace] :" plus the message, " :" and the full stack trace text.
		String logMessage ="[StackTrace] :"+userMessage+" :";

		String execptionMessage = null;
		//take out stack trace
		try{

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();

		}catch(Exception e2 ){
			// Falls back to the exception's toString when writing the trace fails.
			execptionMessage = ex.toString();
		}

		return logMessage + execptionMessage;
	}

}
