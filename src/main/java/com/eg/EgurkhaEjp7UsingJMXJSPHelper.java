/*
 * Runs as a worker thread that connects over JMX to the runtime MBean server named in the code and
 * walks each application's EJB component runtimes. It formats transaction and pool, cache or
 * locking counters for every stateless, stateful and message-driven bean as comma-separated
 * strings. getEgurkhaEjp7UsingJMX stores the connection settings in fields, starts the thread,
 * then polls from the calling thread through checkForTimeout. Polling ends when run sets the
 * volatile done flag, or when the timeout passes and the thread is interrupted and stopped.
 * Results pass through the shared outputArrayList as a two-element list of measures and debug
 * messages. Each instance can be started once, since Thread.start throws if called again.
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

public class EgurkhaEjp7UsingJMXJSPHelper extends Thread{
	/**
	 * Prefixes every debug message written by run with the class name.
	 */
	private String entity=this.getClass().getName();
	/**
	 * Read by the caller once done is true; run fills it in place on a name error and replaces it
	 * at its end, always as [measures, debug messages].
	 */
	ArrayList outputArrayList= new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures= new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	 /**
	  * Volatile so the polling thread sees the worker's final write without further locking.
	  */
	 public volatile boolean done= false;
	 String host=null;
	 int port=0;
	 String serverName=null;
	 String s_user=null;
	 String s_password=null;
	 String s_protocol=null;
	 boolean debug=false;
	 String logMessage=null;
	 /**
	  * Passed in seconds; checkForTimeout multiplies it by 1000 in place and uses it as
	  * milliseconds.
	  */
	 long timeout;
		
		/**
		 * Closes the connector and swallows any close error; a null connector is left alone.
		 */
		protected void closeConnector(JMXConnector ctx) {
		    if (ctx != null) {
		      try {
		        ctx.close();
		      } catch (Exception e) {
		        // ignored
		      }
		      ctx = null;
		    }
		  }
		public static void main(String args[]) {
			new EgurkhaEjp7UsingJMXJSPHelper();
		}
		
		
		/**
		 * Returns [measures, debug messages] when the thread finishes in time; otherwise returns
		 * whatever the thread had produced, merged with the timeout messages.
		 */
		public ArrayList getEgurkhaEjp7UsingJMX(String host,int port,String serverName,String s_user,String s_password,String s_protocol,boolean debug,long timeout) {
			
			this.host=host;
			this.port=port;
			this.serverName=serverName;
			this.s_user=s_user;
			this.s_password=s_password;
			this.s_protocol=s_protocol;
			this.debug=debug;			
			this.timeout=timeout;
			// Must follow the field assignments above, since run reads host, port, credentials and
			// debug from these fields.
			start();
	   		ArrayList outputList= new ArrayList();
	   		ArrayList outList= new ArrayList();
			outList=  checkForTimeout(this);
			if(  outList != null && !outList.isEmpty() && outList.size()>0) {
			   // checkForTimeout puts 1.0 first when the thread finished and 0.0 when it timed
			   // out.
			   double d=(Double) outList.get(0);
			   if( d==1) {
				   outputList = outputArrayList;
			   }				   
			   else{
				   // Timed out: al holds the timeout and kill messages built by checkForTimeout.
				   ArrayList al= (ArrayList) outList.get(1);				   
				   // Shallow copy of the outer list, so the inner measure and debug lists are
				   // still the ones the worker thread built.
				   outputList = new ArrayList(outputArrayList);
				   if( outputList != null && !outputList.isEmpty() && outputList.size()>0) {
					   // Timeout messages are merged only when debug is on and the thread had
					   // already published its two-element result.
					   if (outputList.size() == 2 && debug){
						   ArrayList alLst = (ArrayList) outputList.get(1);
						   alLst.addAll(al);
					   }
					   
				   }
				   else
				   {
					 // Nothing was published before the timeout, so an empty measure list is
					 // paired with the timeout messages, whether or not debug is on.
					 outputList.add(new ArrayList());
				     outputList.add(al);							   
				   }
			   }				   
			}
			return outputList;
		}
	   

	    public void run(){
			
			
			try{
	    		// Names the ServerRuntime MBean of the given server, for example
	    		// com.bea:Name=AdminServer,Type=ServerRuntime; a malformed server name ends run
	    		// early.
	    		service = new ObjectName("com.bea:Name="+this.serverName+",Type=ServerRuntime");
				if(debug) {
	    			debugArrayList.add("<BR> Connected after authentication");
	    		}
	    	}
	    	catch(MalformedObjectNameException e){
	    		if(debug) {
	      		logMessage="<BR>eGurkha Exception: ";
	      		logMessage=printOutStackTrace(entity+":"+logMessage,e);
	      		debugArrayList.add(logMessage);
		        logMessage=null;
	    		}
	    		// Publishes an empty measure list plus the debug list and sets done, so the poller
	    		// returns at once.
	    		closeConnector(connector);
	    		// Keeps the [measures, debug] shape with no measures, and sets done so the caller
	    		// returns at once.
	    		outputArrayList.add(new ArrayList());
	    		outputArrayList.add(debugArrayList);
	    		done=true;
	    		return;
	    	}
			catch(Exception e){
	      		if(debug) {
	      		logMessage="<BR>eGurkha Exception: "+" User name and password provided in test configuration may not be correct.";
	      		logMessage=printOutStackTrace(entity+":"+logMessage,e);
	      		debugArrayList.add(logMessage);
		        logMessage=null;
	    		}
	    		closeConnector(connector);
	    		outputArrayList.add(new ArrayList());
	    		outputArrayList.add(debugArrayList);
	    		done=true;
	    		return;
			}
			
			
	    	try{   
	    	   	closeConnector(connector);
	    		String jndiroot = "/jndi/";
	    		String mserver = "weblogic.management.mbeanservers.runtime";
	    	    JMXServiceURL serviceURL = new JMXServiceURL(s_protocol,host,port,jndiroot + mserver);
	    	    Hashtable h = new Hashtable();
	    	    h.put(Context.SECURITY_PRINCIPAL, s_user);
	    	    h.put(Context.SECURITY_CREDENTIALS, s_password);
	    	    // Tells JMXConnectorFactory which package to search for the connector provider of
	    	    // the given protocol.
	    	    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote"); 
	    	    connector= JMXConnectorFactory.connect(serviceURL, h);
	    	    connection = connector.getMBeanServerConnection();
				 // Getting application Runtimes
	            ObjectName []appRT = (ObjectName[]) connection.getAttribute(service, "ApplicationRuntimes");
	            // Walks applications, then their component runtimes, keeping only
	            // EJBComponentRuntime components, then each EJB runtime inside them.
	            int appLength = appRT.length;
	            for(int x = 0; x < appLength; x++) {
	                // Getting the component Runtime for each application
	                  ObjectName []compRT = (ObjectName[])connection.getAttribute(appRT[x], "ComponentRuntimes");
	                  int compLength = compRT.length;
	                  String componentType;
	                  for(int y = 0; y < compLength; y++) {
	                	  componentType = (String)connection.getAttribute(compRT[y], "Type");
	                	  	if(componentType.toString().equals("EJBComponentRuntime")){
		                	  // Getting the EJB Runtimes for each EJB component
		                      ObjectName []ejbRTs = (ObjectName[])connection.getAttribute(compRT[y], "EJBRuntimes");  
		                      int ejbLength = ejbRTs.length;
		                      for(int z = 0; z < ejbLength; z++) {
		                    	
		                    	String appName		=	(String)connection.getAttribute(appRT[x], "Name");
		                    	String ejbName		=	(String)connection.getAttribute(ejbRTs[z], "Name");
		                    	String ejbType		=	(String)connection.getAttribute(ejbRTs[z], "Type");
		                    	ObjectName myTxRuntime = (ObjectName)connection.getAttribute(ejbRTs[z], "TransactionRuntime"); 
		                    	// Appending "" turns each attribute into text; a null attribute
		                    	// becomes the string "null".
		                    	String l_TransactionsCommitted	=	connection.getAttribute(myTxRuntime, "TransactionsCommittedTotalCount")+"";
		                    	String l_TransactionsRolledBack	=	connection.getAttribute(myTxRuntime, "TransactionsRolledBackTotalCount")+"";
		                    	String l_TransactionsTimedOut	=	connection.getAttribute(myTxRuntime, "TransactionsTimedOutTotalCount")+"";
		                    	
		                    	// Only these three EJB runtime types produce a line; any other
		                    	// type is skipped.
		                    	if(("StatelessEJBRuntime").equals(ejbType))
		                    	{
		                    		String beanKey = appName+"/"+ejbName+","+"Stateless Session";
		                    		ObjectName myPoolRuntime = (ObjectName)connection.getAttribute(ejbRTs[z], "PoolRuntime"); 
		                    		// Stateless beans have no cache runtime here, so the
		                    		// cached-beans field is fixed at "0".
		                    		String l_CachedBeansCurrent	=	"0";
		                    		String l_Waiter		=	connection.getAttribute(myPoolRuntime, "WaiterTotalCount")+"";
		                    		String l_Timeout		=	connection.getAttribute(myPoolRuntime, "TimeoutTotalCount")+"";
		                    		String l_IdleBeans		=	connection.getAttribute(myPoolRuntime, "IdleBeansCount")+"";
		                    		String l_BeansInUse		=	connection.getAttribute(myPoolRuntime, "BeansInUseCount")+"";
		                    		 
		                    		String s_temp = null;
		                    		// Field order is key, committed, rolled back, timed out,
		                    		// cached, waiters, timeouts, idle, in use. For example:
		                    		// eGurkhaWLEJB:shop/CartBean,Stateless
		                    		// Session,5,1,0,0,2,0,3,1. The key itself contains a comma.
		                    		s_temp = "eGurkhaWLEJB:"+beanKey+","+l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
		                    		al_measures.add(s_temp);
		                    	}
		                    	
		                    	if(("StatefulEJBRuntime").equals(ejbType))
		                    	{
		                    		// Stateful beans report cached beans from the cache runtime
		                    		// and waiters and timeouts from the locking runtime; idle and
		                    		// in-use are fixed at "0".
		                    		String beanKey = appName+"/"+ejbName+","+"Stateful Session";
		                    		ObjectName myCacheRuntime = (ObjectName)connection.getAttribute(ejbRTs[z], "CacheRuntime"); 
		                    		ObjectName myLockingRuntime = (ObjectName)connection.getAttribute(ejbRTs[z], "LockingRuntime"); 
		                    		String l_CachedBeansCurrent	=	connection.getAttribute(myCacheRuntime, "CachedBeansCurrentCount")+"";
		                    		String l_Waiter		=	connection.getAttribute(myLockingRuntime, "WaiterTotalCount")+"";
		                    		String l_Timeout	=	connection.getAttribute(myLockingRuntime, "TimeoutTotalCount")+"";
		                    		 
		                    		String l_IdleBeans		=	"0";
		                    		String l_BeansInUse		=	"0";
		                    		
		                    		String s_temp = null;
		                    		s_temp = "eGurkhaWLEJB:"+beanKey+","+l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
		                    		al_measures.add(s_temp);
		                    	}
		                    	
		                    	if(("MessageDrivenEJBRuntime").equals(ejbType))
		                    	{
		                    		// Message-driven beans read the same pool counters as
		                    		// stateless beans, under the type label "Message".
		                    		String beanKey = appName+"/"+ejbName+","+"Message";
		                    		ObjectName myPoolRuntime = (ObjectName)connection.getAttribute(ejbRTs[z], "PoolRuntime"); 
		                    		String l_CachedBeansCurrent	=	"0";
		                    		String l_Waiter		=	connection.getAttribute(myPoolRuntime, "WaiterTotalCount")+"";
		                    		String l_Timeout	=	connection.getAttribute(myPoolRuntime, "TimeoutTotalCount")+"";
		                    		String l_IdleBeans		=	connection.getAttribute(myPoolRuntime, "IdleBeansCount")+"";
		                    		String l_BeansInUse		=	connection.getAttribute(myPoolRuntime, "BeansInUseCount")+"";
		                    		 
		                    		String s_temp = null;
		                    		s_temp = "eGurkhaWLEJB:"+beanKey+","+l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
		                    		al_measures.add(s_temp);
		                    	}
		                      }
	                	  } 
	                  }
	            }
				//OK now close the connection
				closeConnector(connector);
	     	}catch (Exception e){
	    		// Any failure during the walk keeps the measures gathered before it, and they are
	    		// still published below.
	    		if(debug) {
	    		logMessage="Egurkha exception  :";
	    		logMessage=printOutStackTrace(entity+":"+logMessage,e);
	    		debugArrayList.add(logMessage);
		        logMessage=null; 
	    		}
	    		closeConnector(connector);
			        		
	    	}
	    	
	    	
	    	// A fresh outer list is built rather than appending to the old one, so the caller sees
	    	// exactly two elements.
	    	outputArrayList= new ArrayList();
    		outputArrayList.add(al_measures);
    		outputArrayList.add(debugArrayList);
	    	// Set last so the poller never reads a partly built result.
	    	done=true;

		}
	    /**
	     * Sleeps in steps of at most 250 ms, checking done after each step, and returns [1.0,
	     * output] on completion or [0.0, timeout messages] after stopping the thread.
	     */
	    private ArrayList checkForTimeout(EgurkhaEjp7UsingJMXJSPHelper ct){
	   		ArrayList debugList = new ArrayList();
	   		ArrayList mainList = new ArrayList();
			String logMessage= null;
			long totalSleepTime = 0;
			long sleepTime=250;
			// With timeout 1 this becomes 1000 ms: four 250 ms steps, then the timeout branch
			// fires.
			timeout = timeout*1000;
			
			do{
				suspendForPeriod(sleepTime);
				if ( this.done) {
					mainList.add( new Double(1));
					mainList.add( outputArrayList);
					return mainList;
				}
				totalSleepTime += sleepTime;
				// The count covers requested sleep time, not real elapsed time, although
				// suspendForPeriod sleeps at least that long.
				if( totalSleepTime >= timeout) {
					logMessage="Timed out and hence going to kill the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage=""; 
					// Interrupts first so a blocking call in run may end on its own, then forcibly
					// stops the thread.
					ct.interrupt();
					Thread.yield();
					logMessage=" Timed out and killed the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage=""; 
					ct.stop();
					mainList.add( new Double(0));
					mainList.add(debugList);
					return mainList;
				}
				long nextSleepTime = sleepTime;
				// Shortens the final step to fit the budget; with 1100 ms, after 1000 ms the last
				// step is 100 ms.
				if( (timeout-totalSleepTime) < nextSleepTime){
					nextSleepTime = (timeout-totalSleepTime);
				}
				sleepTime = nextSleepTime;
			}while( sleepTime > 0 );
			// Reached when the remaining sleep time has dropped to zero
			logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
			debugList.add(logMessage);
			logMessage=""; 
			ct.interrupt();
			Thread.yield();
			ct.stop();
			mainList.add( new Double(0));
			mainList.add(debugList);
			return mainList;
	   	}
		 
	   	/**
	   	 * Sleeps until a fixed deadline, sleeping again for the remainder if woken early;
	   	 * interruptions are printed and do not end the wait.
	   	 */
	   	private void suspendForPeriod( long sleepPeriod) {
			long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
			long currentTime;
	
			while( sleepPeriod > 0 ){
				try{
					Thread.sleep( sleepPeriod);
				}catch (Exception e) {
					System.out.println(e);
				}
				currentTime = System.currentTimeMillis();
				// Recomputes the remaining time from the clock, so the loop ends once the deadline
				// is reached or passed.
				sleepPeriod = nextMeasureTime - currentTime;
			}
	    }
		 
	    public String printOutStackTrace(String userMessage,Exception ex){
		   // Returns the message, then the printed stack trace, or ex.toString() if printing it
		   // fails.
		   StringBuffer debugString=new StringBuffer("[StackTrace] :"+userMessage+" :"); 
		   String execptionMessage=null;
		   try{
		        StringWriter sw = new StringWriter();
		        PrintWriter pw = new PrintWriter(sw);
		        ex.printStackTrace(pw);
		        execptionMessage=sw.toString();
		        pw.close();
		      }catch(Exception e2 ){
		      	execptionMessage=ex.toString();
		      } 
		   return debugString + execptionMessage;
    }


}
