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
import weblogic.management.configuration.SecurityConfigurationMBean;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserLockoutManagerMBean;
import weblogic.management.security.authentication.UserReaderMBean;
import weblogic.security.providers.authentication.DefaultAuthenticatorMBean;

/**
 * WebLogic Server Security Test Class
 * Only this class has to be invoked to get the Security information. 
 * If any Extra summary information to be extracted then code has to added in this class.
 * If WLS esides in different layer/node then juz extend this class and extract the interested information from the WLS host
 */


public class WLSecurityTestJSPHelper  extends Thread	{

	/**
	 * getClass() gives the runtime class name, so subclasses tag debug messages with their own
	 * name.
	 */
	private String entity = this.getClass().getName();
	/**
	 * This list holds [measures list, debug list]. The worker thread writes it and the calling
	 * thread reads it.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures		= new ArrayList();
	ObjectName service;
	MBeanServerConnection  connection;
    JMXConnector connector = null;
    public volatile boolean done = false;
    //passed parameters
    String host = null;
    String port = null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
    long timeout;
	
	/**
	 * Gets Context object to connect the weblogic server
	 * @param url: url of weblgoic server
	 * @param s_user: username of weblogic server
	 * @param s_pass: password of weblogic server
	 * @return: javax.naming.Context
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
					  Environment env = new  Environment();

					  env.setProviderUrl(url);
					  env.setSecurityPrincipal(s_user);
					  env.setSecurityCredentials(s_pass);

					  return env.getInitialContext();
	}

	
	/**
	 * Closes the given context
	 * @param ctx
	 * @return error message if closing failed, otherwise an empty string
	 */
	protected String closeContext (Context ctx) {
			  if (ctx != null) {
			    try {
			      ctx.close();
			      ctx = null;
			    } catch (Exception r) {
			    	return entity + ":closeContext: Error in Context close" ;
			    }
			  }
			  // An empty string means the context was null or closed. Callers check the trimmed
			  // length.
			  return "";
	}
	
	
	/**
	 * main method for testing of this class. main method is not mandatory,
	 * juz to debug and to get the samples
	 */
	public static void main (String args[]) {

		WLSecurityTestJSPHelper obj = new WLSecurityTestJSPHelper();
		System.out.println( obj.getWLSecurityTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,120));
	}


	/**
	 * Gateway method to get the Weblogic Security Information.
	 * Method starts this thread, which extracts the information,
	 * and waits for it within the timeout period
	 * @param host:String
	 * @param s_port:String
	 * @param s_user: String
	 * @param s_password
	 * @param s_server: String
	 * @param s_protocol: String
	 * @param debug: boolean
	 * @param timeout: long
	 * 
	 * @return Collection<br>
	 *  	index-0: Measuremetns
	 *   	index-1: Debug Information
	 */
	public ArrayList getWLSecurityTest(String host, String s_port,
						  String s_user, String s_password,
						  String s_server, String s_protocol,
						  boolean debug, long timeout) {		

		this.host		= host;
		this .port		= s_port;
		this .s_server	= s_server;
		this .s_user		= s_user;
		this .s_password	= s_password;
		this .s_protocol	= s_protocol;
		this .debug		= debug;
		this .timeout	= timeout;

		// run() executes on this thread while the caller polls below. A Thread can be started only
		// once, so calling this method again on the same instance throws
		// IllegalThreadStateException.
		start();

		ArrayList outputList = new ArrayList();

		// Polling reads this instance's done flag and outputArrayList. This worker itself
		// receives the interrupt and stop calls when the wait times out.
		ArrayList outList = checkForTimeout(this);

		if(outList!= null && !outList.isEmpty() && outList.size()>0){

			// Index 0 is 1.0 when the worker finished in time and 0.0 when the wait timed out.
			double d = ((Double)outList.get(0)).doubleValue();

			if(d == 1.0) {

				outputList = outputArrayList;

			} else {

				ArrayList al = (ArrayList)outList.get(1);

				outputList = new ArrayList(outputArrayList);

				// The worker has not stored a result yet, so the timeout messages are wrapped in
				// the usual [empty measures, debug] shape.
				if(outputList == null || outputList.isEmpty() || outputList.size()<=0) {

					outputList.add(new ArrayList());
					outputList.add(al);

				}else {

					// The worker already stored an error result, so the timeout messages are
					// appended to its debug list, and only in debug mode.
					if((outputList.size() == 2) && debug) {

						ArrayList alLst = (ArrayList) outputList.get(1);

						alLst.addAll(al);
					}
				}
			}
		}

		return outputList;
	}



/**
 * Actual Worker method which invokes MBeans to extract the Weblogic information
 * 
 * @returns: void. Instead of returning the value, this method populates
 * 				outputArrayList object variable in this class, so that super method 
 * 				can extract the information
 */

	@Override
	public void run(){
	 
		   MBeanHome home = null;
		   Context ctx = null;

		   Set securityConfigurationConfigMBeansSet = null;

	   	// A null or empty server name becomes "localhome", so the lookup name below becomes
	   	// "weblogic.management.home.localhome".
	   	if(s_server == null || s_server.equals("") )
	   		s_server = "localhome";

			try {
					ctx = getInitialContext(s_protocol + "://" + host +":"+ port, s_user, s_password);

					home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);

				securityConfigurationConfigMBeansSet = home.getMBeansByType("SecurityConfigurationConfig");

					if(securityConfigurationConfigMBeansSet == null  || securityConfigurationConfigMBeansSet.size() == 0) {

						if(debug){

							debugArrayList.add(entity + ":getWLSecurityTest: <BR>"+" no SecurityConfigurationConfig "+"<BR>");
						}

						// closeContext returns text only when close fails. The message added here
						// comes from a second close attempt.
						if(this.closeContext(ctx).trim().length() > 0){
							debugArrayList.add(this.closeContext(ctx));
						}

						// Every error exit leaves the same two-element shape as success, with an
						// empty measures list first.
						outputArrayList.add(new ArrayList());
						outputArrayList.add(debugArrayList);

						done = true;
						return;
					}

					if(debug){
						debugArrayList.add(entity + ":getWLSecurityTest: context lookup created");
					}

			} catch (NoPermissionException npe){
				if(debug){
					logMessage = entity + ":getWLSecurityTest Exception: User may not have sufficient permission ";
					logMessage = printOutStackTrace(logMessage, npe);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				
				if(this.closeContext(ctx).trim().length() > 0){
					debugArrayList.add(this.closeContext(ctx));
				}

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;

			}catch (NameNotFoundException nnf){
				if(debug){
					logMessage = entity + ":getWLSecurityTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
					logMessage = printOutStackTrace(logMessage, nnf);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				
				if(this.closeContext(ctx).trim().length() > 0){
					debugArrayList.add(this.closeContext(ctx));
				}

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;

				}catch (CommunicationException ce){
					if(debug){
						logMessage = entity + ":getWLSecurityTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
						logMessage = printOutStackTrace(logMessage, ce);
						debugArrayList.add(logMessage);
						logMessage = null;
					}
					
					if(this.closeContext(ctx).trim().length() > 0){
						debugArrayList.add(this.closeContext(ctx));
					}

					outputArrayList.add(new ArrayList());
					outputArrayList.add(debugArrayList);

					done = true;
					return;

			} catch (Exception e){
				if(debug){
					logMessage = entity + ":getWLSecurityTest: Exception thrown while creating the Weblogic Context ";
					logMessage = printOutStackTrace(logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				
				if(this.closeContext(ctx).trim().length() > 0){
					debugArrayList.add(this.closeContext(ctx));
				}

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;
				}
				try {
					if (securityConfigurationConfigMBeansSet != null  && !securityConfigurationConfigMBeansSet.isEmpty()){
						Iterator iter  = securityConfigurationConfigMBeansSet.iterator();

						// Only the first SecurityConfigurationConfig MBean in the set is read.
						Object securityMBeanObj = iter.next();
						
						if ((securityMBeanObj instanceof SecurityConfigurationMBean)) {
							
							SecurityConfigurationMBean sm = (SecurityConfigurationMBean)securityMBeanObj;
							RealmMBean rm = sm.findDefaultRealm();
							UserLockoutManagerMBean ulm = rm.getUserLockoutManager();

							if(debug){

								debugArrayList.add("<br>Invalid login attempts        : " +ulm.getInvalidLoginAttemptsTotalCount());
								debugArrayList.add("<br>Invalid login user high count : " +ulm.getInvalidLoginUsersHighCount());
								debugArrayList.add("<br>Locked users current count    : " +ulm.getLockedUsersCurrentCount());
								debugArrayList.add("<br>Login attempts while locked   : " +ulm.getLoginAttemptsWhileLockedTotalCount());
								debugArrayList.add("<br>Unlocked users total          : " +ulm.getUnlockedUsersTotalCount());
								debugArrayList.add("<br>User lockout total            : " +ulm.getUserLockoutTotalCount());

							}

							// Six counts are joined with commas in the order listed above, for
							// example "WLServerSecurity:5,2,1,0,3,4".
							al_measures.add("WLServerSecurity:"+ ulm.getInvalidLoginAttemptsTotalCount() + ","
									+ ulm.getInvalidLoginUsersHighCount() + ","
									+ ulm.getLockedUsersCurrentCount() + ","
									+ ulm.getLoginAttemptsWhileLockedTotalCount() + ","
									+ ulm.getUnlockedUsersTotalCount() + ","
									+ ulm.getUserLockoutTotalCount());
						} else{
							if(debug)
								debugArrayList.add("Some problem.....");
						}

						// This header gives the format of each per-user line that follows.
						al_measures.add("LockoutInformation#User:IsLocked(True|false):LoginFailureCount(Number):LastLoginFailure(InMilliSeconds) ");

							 // This path goes through the active domain rather than through sm, so
							 // per-user lines are produced even when the instanceof check above
							 // failed.
							 UserLockoutManagerMBean ulmb = home.getActiveDomain().getSecurityConfiguration().getDefaultRealm().getUserLockoutManager();

							 RealmMBean rmBean = home.getActiveDomain().getSecurityConfiguration().getDefaultRealm();

							 AuthenticationProviderMBean[] authenticationBeans = rmBean.getAuthenticationProviders();

							 // The first authentication provider must be a
							 // DefaultAuthenticatorMBean. If the array is empty or the provider is
							 // another type, the exception goes to the catch below and leaves
							 // empty measures.
							 DefaultAuthenticatorMBean defaultAuthenticationMBean = (DefaultAuthenticatorMBean)authenticationBeans[0];

							 UserReaderMBean userReaderMBean = defaultAuthenticationMBean;

							 // The "*" pattern matches every user, and at most 100 are listed. The
							 // returned cursor name drives haveCurrent and advance.
							 String userCurName = userReaderMBean.listUsers("*", 100);

							 while(userReaderMBean.haveCurrent(userCurName)) {
								 String user = userReaderMBean.getCurrentName(userCurName);
								 // Each line reads user:locked:failureCount:lastFailureMillis, for
								 // example "u1:true:3:1700000000000".
								 al_measures.add(user + ":" + ulmb.isLockedOut(user)
										 					+":"+ ulmb.getLoginFailureCount(user) + ":"+
										 					ulmb.getLastLoginFailure(user));
								 userReaderMBean.advance(userCurName);
							 }
					}

				home = null;

				if(this.closeContext(ctx).trim().length() > 0){
					debugArrayList.add(this.closeContext(ctx));
				}


			} catch (Exception e) {

				if(debug){
					logMessage = entity + ":getWLSecurityTest Exception thrown while processing MBeans<br>";
					logMessage = printOutStackTrace(logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				
				if(this.closeContext(ctx).trim().length() > 0){
					debugArrayList.add(this.closeContext(ctx));
				}

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;
				}

		// A fresh list replaces the shared one, so the caller sees only [measures, debug]. The
		// done flag is set after this, so a poller that sees done also sees a complete result.
		outputArrayList = new ArrayList();

		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		done = true;

	}

	
	
	/**
	 * Method to check if the thread has completed the job within timeout period
	 * @param ct: WLSecurityTestJSPHelper
	 * 
	 * @return: ArrayList
	 * 				index-0: done/timedout
	 * 				index-1: debug Information. If any
	 */

	private ArrayList checkForTimeout(WLSecurityTestJSPHelper ct){

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;
		long totalSleepTime	 =0;

		long sleepTime = 250;

		// timeout is given in seconds
		timeout *= 1000;

	    do{

			suspendForPeriod(sleepTime);

			if(done) {
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);

				return mainList;
			}

		    totalSleepTime += sleepTime;

			if(totalSleepTime >= timeout ){
				//time out
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();

				debugList.add(logMessage);

				logMessage = "";

				ct.interrupt();

				Thread.yield();

				logMessage = " Timed out and killed the thread :"+ System.currentTimeMillis();
				debugList.add(logMessage);

				logMessage = "";

				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;

			// The last sleep is shortened so the total does not pass the timeout. For a 1100 ms
			// timeout the sleeps are 250, 250, 250, 250, then 100.
			if (timeout - totalSleepTime < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;

			sleepTime = nextSleepTime;


		}while(sleepTime >0);

		logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();

		debugList.add(logMessage);

		logMessage = "";

		ct.interrupt();

		Thread.yield();

		ct.stop();


		mainList.add(new Double(0.0));
		mainList.add(debugList);

		return mainList;
	}



/**
 * Suspends the current thread for the given period
 * @param sleepPeriod:long
 * 
 *
 */
	private void suspendForPeriod(long sleepPeriod)
    {
        // The wait runs to an absolute deadline. If a sleep ends early, for example by interrupt,
        // it sleeps again for the time left, so the full period always passes.
        long    nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long    currentTime;

        while (sleepPeriod > 0)
        {
            try
            {
                Thread.sleep(sleepPeriod);
            }
            catch (Exception e) { System.out.println(e); }

            currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
    }


/**
 * Api to print out the stack trace. If can not give ToString method will be invoked
 * 
 * @param userMessage userdefined message
 * @param ex exception object 
 * 
 * @return string to print out stack trace
 *
 */
public String printOutStackTrace(String userMessage, Exception ex){

		String execptionMessage ="[StackTrace] :"+userMessage+" :";

		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage += sw.toString();
			pw.close();
		}catch(Exception e2){

			// If writing the stack trace fails, the exception's toString() follows the message.
			execptionMessage += ex.toString();

		}

		return execptionMessage;

}
}
