/*
 * Collects runtime counts over remote JMX for every JMS destination of a chosen type on a WebLogic
 * server, under a time limit. The caller's thread stores the settings and starts this object as a
 * thread. Its run method connects, walks the server runtime tree and fills the measure and debug
 * lists. Meanwhile the caller polls the volatile done flag until run finishes, or stops the thread
 * once the limit passes. The result is a two-element list: measure lines first, debug text second.
 * Each instance can run only once, since a Thread can be started only once.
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

public class EgurkhaJMSDestinationTestJSPHelper  extends Thread{

private 
 
String entity = this.getClass().getName();
 /**
  * Result handed back to the caller: element 0 is the measure list and element 1 the debug list.
  */
 ArrayList outputArrayList = new ArrayList();
 ArrayList debugArrayList  = new ArrayList();
 ArrayList al_measures = new ArrayList();

javax.management.ObjectName service;

MBeanServerConnection connection;
JMXConnector connector= null;

/**
 * Set by the worker thread as its last step; volatile so the polling caller thread sees it along
 * with the lists written before it.
 */
public volatile boolean done =false;

String host = null;
int port = 0;
String serverName = null;
String s_user = null;
String s_password = null;
String s_protocol = null;
boolean debug = false;
String logMessage = null;
String userDestName = null;
/**
 * Limit passed in seconds; checkForTimeout turns it into milliseconds in place, so that method
 * must run once per instance.
 */
long        timeout;  


/**
 * Closes a connector and ignores any failure, so cleanup inside catch blocks cannot throw; a null
 * connector, as before the first connect, is skipped.
 */
protected void closeConnector(JMXConnector ctx)
{
  if( ctx != null )
  {
    try
    {

      ctx.close();
    }
    catch( Exception re )
       { }
  ctx = null; 
   
}
}

    
    /**
     * Runs one probe for destinations of type Queue with debug on and a 120-second limit, ignoring
     * the returned list.
     */
    public static void main(String args[]){
    	EgurkhaJMSDestinationTestJSPHelper obj = new EgurkhaJMSDestinationTestJSPHelper();
    	 obj.getEgurkhaJMSDestinationTest("192.168.11.212", 7008, "weblogic", "<password>", "AdminServer", "t3", true, "Queue", 120);
    }
    
    /**
     * Blocks until the probe ends or the limit passes: start runs run on a new thread, and
     * checkForTimeout returns 1.0 when done was seen or 0.0 with its own timeout messages.
     */
    public ArrayList getEgurkhaJMSDestinationTest(String host,int port, String s_user, String s_password,
            String s_server, String s_protocol,boolean debug,String userDestName, long timeout)
    {
    	
    	this.host=host;
    	this.port=port;
    	this.serverName = s_server;
    	this.s_user=s_user;
    	this.s_password=s_password;
    	this.s_protocol=s_protocol;
    	this.debug=debug;
    	this.userDestName=userDestName;
    	this.timeout = timeout;
    	
    	 start();
    	
    	 ArrayList outputList = new ArrayList();
    	 
  		final ArrayList outList =checkForTimeout(this);
  		if(outList !=null && !outList.isEmpty() && outList.size()>0)
  		{
  			final double d = ((Double)outList.get(0)).doubleValue();
  			if(d == 1)
  			{
  				// Normal end: the very list run left in the field is returned.
  				outputList = outputArrayList; 
  			
  			}
  			else
  			{
  			
  				// timeout case
  				final ArrayList al =(ArrayList) outList.get(1);
  				// Shallow copy of whatever run had stored before it was stopped; its inner lists
  				// are the same objects run filled.
  				outputList = new ArrayList(outputArrayList);
  				if(outputList == null || outputList.isEmpty()|| outputList.size()<=0 )
  				{
  					// Nothing was stored yet: answer with no measures and the timeout messages as
  					// the debug element.
  					outputList.add(new ArrayList());
  					outputList.add(al);
  				}
  				
  				else if(outputList.size() == 2)
  				{
  					if(debug)
  					{
  						// Appends the timeout messages to the debug list run already placed, after
  						// its own lines.
  						final  ArrayList alLst = (ArrayList)outputList.get(1); 
  						alLst.addAll(al);
  					
  					}
  				}
  				
  			}
  		}	
    	
        return outputList ;
    	
    
    }
    
    public void run()
    {
        
		try
		{
		    service  = new javax.management.ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            if(debug)
                    debugArrayList.add("<BR> Connected after authentication");     
		}
        catch ( MalformedObjectNameException mfoe )
        {
        	if(debug)
        		debugArrayList.add("<BR>eGurkha Exception: "+mfoe.toString());
        	closeConnector(connector);		 
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
        }
		catch(Exception e)
		{
			
			if(debug)
			{
			logMessage = "<BR>eGurkha Exception: Could not create  initial context. User name and password provided "
		    + " in test configuration may not be correct.";
			logMessage = printOutStackTrace(entity+":"+logMessage,e);
			debugArrayList.add(logMessage);
			logMessage=null;
			}
			
			closeConnector(connector);		 
    		outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done=true;
			return;  
		    
		}
        try
        	{
        	  		    
        		
        		 closeConnector(connector);	
 	   	
 	   	 String jndiroot = "/jndi/";
 	   	  
 	    String mserver  = "weblogic.management.mbeanservers.runtime";
 		 // Service URL path is /jndi/ followed by the runtime MBean server name, built with the
 		 // configured protocol, host and port.
 		 JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port,
 		 jndiroot + mserver);
 		 Hashtable h = new Hashtable();
 		    h.put(Context.SECURITY_PRINCIPAL, s_user);
 		    h.put(Context.SECURITY_CREDENTIALS, s_password);
 		    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
 		
 		 connector = JMXConnectorFactory.connect(serviceURL, h);

 		 connection = connector.getMBeanServerConnection();
                
            
                // Walks server runtime, then JMS runtime, then the array of JMS server runtimes;
                // each step reads an attribute holding the next ObjectName.
                ObjectName serverRT  = ( javax.management.ObjectName ) connection.getAttribute( service, "ServerRuntime" );
                ObjectName jmsRT = ( javax.management.ObjectName ) connection.getAttribute( serverRT, "JMSRuntime" );
                ObjectName jmsServerRT [] = ( javax.management.ObjectName [] ) connection.getAttribute( jmsRT, "JMSServers" );
                
                for(int i = 0; i < jmsServerRT.length; i++ )
                {
                	ObjectName destRT[] = ( javax.management.ObjectName [] ) connection.getAttribute( jmsServerRT[i],"Destinations" );
                
                	
                	for( int j = 0; j < destRT.length; j++ )
                	{
                		String destinationType  = (String) connection.getAttribute(destRT[ j ],"DestinationType");
                		// Keeps only destinations whose type matches userDestName ignoring case,
                		// so Queue and queue both match.
                		if(destinationType.equalsIgnoreCase(userDestName))
                		{
                		String destName  = (String) connection.getAttribute(destRT[ j ],"Name");
                		
                		// Each Long count is widened to Double, so it prints with a fraction: 5
                		// messages appear as 5.0 in the line below.
                		Double messagesCurrentCount  = new Double(((Long) connection.getAttribute(destRT[ j ],"MessagesCurrentCount")).longValue());
                		Double messagesDeletedCurrentCount  = new Double(((Long) connection.getAttribute(destRT[ j ],"MessagesDeletedCurrentCount")).longValue());
                		Double messagesPendingCount = new Double(((Long) connection.getAttribute(destRT[ j ],"MessagesPendingCount")).longValue());
                		Double messagesMovedCurrentCount = new Double(((Long) connection.getAttribute(destRT[ j ],"MessagesMovedCurrentCount")).longValue());
                		Double bytesCurrentCount= new Double(((Long) connection.getAttribute(destRT[ j ],"BytesCurrentCount")).longValue());
                		Double bytesPendingCount= new Double(((Long) connection.getAttribute(destRT[ j ],"BytesPendingCount")).longValue());
                		Double consumersCurrentCount= new Double(((Long) connection.getAttribute(destRT[ j ],"ConsumersCurrentCount")).longValue());
                		al_measures.add("<BR>");
                		// One line per matching destination, preceded by a <BR> entry: name, then
                		// current, deleted, pending and moved message counts, current and pending
                		// bytes, and current consumers.
                		al_measures.add("eGurkhaNEWPERF:"+destName+","+messagesCurrentCount+","
                                +messagesDeletedCurrentCount+","+messagesPendingCount+
                                ","+messagesMovedCurrentCount+","+bytesCurrentCount+","+bytesPendingCount+","+consumersCurrentCount);
                		}
                          	}
               
                 }
                closeConnector(connector);	
                
        	}
        
        
        	
        catch ( Exception nnf )
        {
        	// A failure anywhere in the walk keeps the measures collected so far; only the debug
        	// text records it.
        	if (debug)                                         
	        {
				logMessage = "Egurkha exception  :";
				logMessage = printOutStackTrace(entity+":"+logMessage,nnf);
				debugArrayList.add(logMessage);
				logMessage=null;
	        }
        	
        	closeConnector(connector);	
        }
        
          
                
     // Replaces rather than appends to the result list, and must come before done is set because
     // the caller reads this field as soon as done is true.
     outputArrayList=new ArrayList();
    	outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
		done=true;
    }//run
    
    /**
     * Polls done every quarter second on the caller's thread, returning [1.0, output list] or,
     * after interrupting and stopping the worker, [0.0, timeout messages]. With timeout 2 the
     * limit becomes 2000 ms and the worker is stopped after the eighth 250 ms wait; with 0 it is
     * stopped after the first wait.
     */
    private ArrayList checkForTimeout(final EgurkhaJMSDestinationTestJSPHelper ct)
    {
    	final ArrayList debugList = new ArrayList();
    	final ArrayList mainList = new ArrayList();
    	String logMessage =null;
    	
    	long totalSleepTime = 0;
		long sleepTime = 250;  // sleep for quarter of a second
		
		timeout = timeout*1000;
		
		while(true)
		{
			// done is checked only after each wait, so even a quick run returns no sooner than 250
			// ms.
			suspendForPeriod(sleepTime);
			if(done)
			{
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}
			
			totalSleepTime = totalSleepTime + sleepTime;
			if (totalSleepTime >= timeout )
		    {

				logMessage ="Timed out and hence going to kill the thread :"+System.currentTimeMillis(); 
				debugList.add(logMessage);
				logMessage ="";
				ct.interrupt();
				Thread.yield();
				
				logMessage =" Timed out and killed the thread :"+System.currentTimeMillis(); 
				debugList.add(logMessage);
				logMessage ="";
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
				
		    }
			// Shortens the last wait to the time left so the total does not pass the limit.
			long nextSleepTime = sleepTime;
			
			// reduce next sleep time appropriately
			// if required
			if ((timeout- totalSleepTime) < nextSleepTime)
			{
				nextSleepTime= (timeout- totalSleepTime);
			}
			sleepTime = nextSleepTime;
			if (sleepTime <=  0)
			{
				logMessage =" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage ="";
				ct.interrupt();
				Thread.yield();
				
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}
		}
    	
    }//checkForTimeout
    
    
    
    
    
    /**
     * Sleeps until a fixed deadline; if a sleep ends early, as on interrupt, it sleeps again for
     * the remainder.
     */
    private void suspendForPeriod(long sleepPeriod)
	{
		final long nextMeasureTime = System.currentTimeMillis()+sleepPeriod;
		long currentTime;
		while (sleepPeriod >0 )
		{
			try
			{
				Thread.sleep(sleepPeriod);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}
    
    
    
/**
 * Returns the message, " :", then the full stack trace text; if writing the trace fails, the
 * exception's toString is used instead.
 */
public String printOutStackTrace(String userMessage, Exception ex)
{		

String execptionMessage = userMessage + " :";
try
{
	
	
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	
	ex.printStackTrace(pw);

	execptionMessage += sw.toString();
	pw.close();
}
catch (Exception inEX)
{
	execptionMessage += ex.toString();
}

return execptionMessage;
}
    
    
}//Main Class
