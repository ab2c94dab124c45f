/*
 * Reports runtime counts for each JMS server on a WebLogic server, read through its JNDI context
 * and the MBeanHome interface, under a time limit. The caller stores the settings and starts this
 * object as a thread. run decodes the password, opens the context, reads each JMS server runtime
 * MBean and fills the measure and debug lists. Meanwhile the caller polls the volatile done flag
 * and stops the thread once the limit passes. Every exit from run fills the result list, measures
 * first and debug text second, before setting done.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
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
import weblogic.management.runtime.JMSServerRuntimeMBean;

public class EgurkhaJMSTestJSPHelper extends Thread { 

	
	private String entity = this.getClass().getName();
    /**
     * Offset used in decrypt's per-byte formula.
     */
    private static final int KEY_BASE = 124;
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList  = new ArrayList();
    ArrayList al_measures = new ArrayList();

    javax.management.ObjectName service;

    MBeanServerConnection connection;
    JMXConnector connector= null;

    public volatile boolean done =false;

    String host = null;
    /**
     * Kept as text; it is only concatenated into the provider URL and messages.
     */
    String port = "";
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
	
 long timeout;
    
    /**
     * Opens a WebLogic JNDI context at the given URL with the user and password as security
     * principal and credentials; failures surface as NamingException subclasses that run tells
     * apart.
     */
    protected Context getInitialContext(String url, String s_user,
			String s_pass) throws NamingException
	{
		Environment env = new Environment();
		env.setProviderUrl(url);

		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);

		return env.getInitialContext();

	}


	// decodes a colon-separated list of numbers, writing the bytes in reverse order
	protected String decrypt(String sb)
	{
		// Strings shorter than two characters, or without a colon, are returned unchanged; a null
		// argument reaches the tokenizer and yields null.
		if ((sb != null) && (sb.length() < 2))
			return sb;
		if ((sb != null) && (sb.indexOf(":") == -1))
			return sb;

		ArrayList al = myTokenizer(sb, ":");

		if ((al == null) || (al.size() == 0))
			return null;

		int i = al.size();
		int k = i;
		byte[] dIA = new byte[i];
		String temp = null;
		int decInt = 0;
    
    int itemp = k - 1;

		while (i-- > 0)
		{

			// Token t, counted from the start, lands in byte index size-1-t with itemp equal to
			// that same index, so byte p = KEY_BASE - token[size-1-p] + 3p.
			temp = (String) al.get(al.size() - 1 - i);
			try
			{
				decInt = Integer.parseInt(temp);
			}

			catch (Exception e)
			{
				// Any token that is not an integer makes the whole input be returned as is.
				return sb;
			}

			decInt = KEY_BASE - decInt + itemp * 3;
			itemp--;
			// The cast keeps only the low eight bits of the computed int.
			dIA[--k] = (byte) decInt;
		}

		// Bytes become text through the platform default charset.
		String decStr = new String(dIA);

		return decStr;
	}



	/**
	 * Splits on each occurrence of delim and keeps empty pieces, so "7::9" gives 7, an empty
	 * string and 9. start moves one past each match, so delim is treated as one character wide.
	 * Returns null for null or empty input.
	 */
	protected ArrayList myTokenizer(String strings, String delim)
	{

		if ((strings == null) || (strings.length() == 0))
			return null;

		ArrayList values = new ArrayList();
		String stringTemp = null;
		int commaIndex = 0;
		int start = 0;

		commaIndex = strings.indexOf(delim);

	

		while (commaIndex >= 0) 
		 {

			stringTemp = strings.substring(start, commaIndex);
			values.add(stringTemp);
			start = commaIndex + 1;
			commaIndex = strings.indexOf(delim, start);

		}

		stringTemp = strings.substring(start);

		 values.add(stringTemp);

		return values;

	}

/**
 * Returns an empty string on success or when ctx is null, and an error message if close throws, so
 * callers add the result only when it has text.
 */
protected String closeContext(Context ctx)
{
	if(ctx != null)
	{
	  try
	  {
		 ctx.close();
		ctx = null;
		
	  }
	  catch(Exception re)
	  {
		return entity+":closeContext: Error in Context close";
	 }
	}
	return "";
}

    
    /**
     * Runs one probe with debug on and a 120-second limit, ignoring the result.
     */
    public static void main(String args[]){
    	EgurkhaJMSTestJSPHelper obj = new EgurkhaJMSTestJSPHelper();
    	 obj.getEgurkhaJMSTest("192.168.11.212", "7008", "weblogic", "<password>", "AdminServer", "t3", true, 120);
    }
    
    
 /**
  * Starts run on a new thread and waits in checkForTimeout. On success it returns run's own list.
  * On timeout it returns a shallow copy, with the timeout messages as debug text when run stored
  * nothing, or appended to run's debug list when debug is on.
  */
 public ArrayList getEgurkhaJMSTest(String host,String s_port, String s_user, String s_password,
		        String s_server, String s_protocol,boolean debug,long timeout)
{
 this.host=host;
 this.port=s_port;
 this.s_server = s_server;
 this.s_user=s_user;
 this.s_password=s_password;
 this.s_protocol=s_protocol;
 this.debug=debug;
 this.timeout = timeout;
 start();
 ArrayList outputList = new ArrayList();
	 
		final ArrayList outList =checkForTimeout(this);
		if(outList !=null && !outList.isEmpty() && outList.size()>0)
		{
			final double d = ((Double)outList.get(0)).doubleValue();
			if(d == 1)
			{
				outputList = outputArrayList; 
			
			}
			else
			{
			
				// timeout case
				final ArrayList al =(ArrayList) outList.get(1);
				outputList = new ArrayList(outputArrayList);
				if(outputList == null || outputList.isEmpty()|| outputList.size()<=0 )
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}
				
				else if(outputList.size() == 2)
				{
					if(debug)
					{
						final  ArrayList alLst = (ArrayList)outputList.get(1); 
						alLst.addAll(al);
					
					}
				}
				
			}
		}	
	
 return outputList;
}


public void run()
{
	MBeanHome home  = null;
	Context ctx = null;
	// An empty server name becomes localhome; the value appears only in the not-found message.
	if(s_server == null || s_server.equals(""))
	{
		s_server ="localhome";
	}
	
	try
	{
		// Decoded before the context is opened; values without a colon are used as given.
		s_password = decrypt(s_password);
		ctx = getInitialContext(s_protocol+"://" +host + ":"+port, s_user,s_password);
		if (debug)
		{
			debugArrayList.add(entity+":getEgurkhaJMSTest: context lookup created");  	
		}
	}
	catch(NoPermissionException npe)
	{
		if (debug)
        {
			logMessage = entity+":getEgurkhaJMSTest Exception: User may not have sufficient permission ";
			logMessage = printOutStackTrace( logMessage,npe);
			debugArrayList.add(logMessage);
			logMessage=null;
        }
		
    	// Each context failure ends run with no measures and the debug text, setting done so the
    	// caller stops waiting.
    	if(closeContext(ctx).trim().length()>0)
    	 {
    		debugArrayList.add( closeContext(ctx));
    	 }
    	outputArrayList.add(new ArrayList());
    	outputArrayList.add(debugArrayList);
    	done=true;
    	return;
    
       }
           
	catch(NameNotFoundException nnf)
	{
		if (debug)
        {
        	logMessage=entity+":getEgurkhaJMSTest: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
         	logMessage = printOutStackTrace(logMessage, nnf);
            debugArrayList.add(logMessage);
            logMessage=null; 
        }
		
    	if(closeContext(ctx).trim().length()>0)
    	 {
    		debugArrayList.add( closeContext(ctx));
    	 }
    	outputArrayList.add(new ArrayList());
    	outputArrayList.add(debugArrayList);
    	done=true;
    	return;
	}
	catch(CommunicationException ce)
	{
		if (debug)
        {
        	logMessage=entity+":getEgurkhaJMSTest: There is no server running at :"+s_protocol+"//"+host+":"+port+" : ";
         	logMessage = printOutStackTrace( logMessage,ce);
            debugArrayList.add(logMessage);
            logMessage=null; 
        }
		  
    	if(closeContext(ctx).trim().length()>0)
    	 {
    		debugArrayList.add( closeContext(ctx));
    	 }
    	outputArrayList.add(new ArrayList());
    	outputArrayList.add(debugArrayList);
    	done=true;
    	return;
		
	}
	catch(Exception e)
	{
		if (debug)
        {
        	logMessage=entity+":getEgurkhaJMSTest: Exception thrown while creating the Weblogic Context ";
        	logMessage = printOutStackTrace(logMessage, e);
            debugArrayList.add(logMessage);
            logMessage=null;
        }
    	if(closeContext(ctx).trim().length()>0)
    	 {
    		debugArrayList.add( closeContext(ctx));
    	 }
    	outputArrayList.add(new ArrayList());
    	outputArrayList.add(debugArrayList);
    	done=true;
    	return;
	}
	
	try
	{
    	// Looks up the local MBean home, then asks it for every MBean of type JMSServerRuntime.
    	home = (MBeanHome ) ctx.lookup("weblogic.management.home.localhome");              

        WebLogicMBean jmsMBean = null ;
        Object name = null;
        long getBytesCurrentCount = 0;
        long getBytesPendingCount = 0;
        long getDestinationsCurrentCount = 0;
        long getMessagesCurrentCount = 0;
        long getMessagesPendingCount = 0;
        long getSessionPoolsCurrentCount = 0;
        
        final Set set = home.getMBeansByType( "JMSServerRuntime");  	
    	final Iterator iter = set.iterator();
    	name = new Object();
    	if(debug)
	    {
    	  	debugArrayList.add("JMS BEANS SIZE "+set.size());            
    	}   	   	

	    while (iter.hasNext())    
  		{
  			jmsMBean = (WebLogicMBean )iter.next();            		            
            final WebLogicObjectName objName = jmsMBean.getObjectName();
            try{
            	// Re-fetches the MBean by its object name; if that fails, run ends with no
            	// measures, leaving out lines already gathered.
            	jmsMBean = home.getMBean(objName);
            }catch(Exception e)
    		{
    			if (debug)
    	        {
    	        	logMessage="Caught here ";
    	         	logMessage = printOutStackTrace(logMessage, e);
    	            debugArrayList.add(logMessage);
    	            logMessage=null;
    	        }
            	outputArrayList.add(new ArrayList());
            	outputArrayList.add(debugArrayList);
  			 done=true;
  			 return;
        
            }
            // A second lookup by canonical name supplies the Name attribute; the counts come from
            // the MBean fetched above, cast to JMSServerRuntimeMBean.
            final WebLogicMBean mBean = home.getMBean( new WebLogicObjectName(objName.getCanonicalName()));

            name = mBean.getAttribute("Name");
                       
            getBytesCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getBytesCurrentCount();
            getBytesPendingCount = ((JMSServerRuntimeMBean)jmsMBean).getBytesPendingCount();
            getDestinationsCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getDestinationsCurrentCount();
            getMessagesCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getMessagesCurrentCount();
            getMessagesPendingCount = ((JMSServerRuntimeMBean)jmsMBean).getMessagesPendingCount();
            getSessionPoolsCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getSessionPoolsCurrentCount();
       		
	            		        
	        // One line per JMS server: name, then current and pending bytes, destination count,
	        // current and pending messages and session pool count, ending in <BR>. A server named
	        // S with all counts zero gives "   Hello There eGurkhaWLJMSS,0,0,0,0,0,0<BR>".
	        al_measures.add("   Hello There eGurkhaWLJMS"+name+","+getBytesCurrentCount+","+getBytesPendingCount+","
                                                      +getDestinationsCurrentCount+","+getMessagesCurrentCount+","
  	                                                  +getMessagesPendingCount+","+getSessionPoolsCurrentCount+"<BR>");
            
      		}
      
      		home=null;
      		
       		if(closeContext(ctx).trim().length()>0)
       		{
       			debugArrayList.add( closeContext(ctx));
       		}
      		
     }
   	 catch(Exception e)
   	 {
   	    // Any failure in the walk leaves out the measures gathered so far and returns only debug
   	    // text.
   	    if (debug)
        {
        	logMessage=entity+":getEgurkhaJMSTest: Exception thrown while processing MBeans<br>";
         	logMessage = printOutStackTrace(logMessage, e);
            debugArrayList.add(logMessage);
            logMessage=null;
        }
        
      	if(closeContext(ctx).trim().length()>0)
      	{
      		debugArrayList.add( closeContext(ctx));
      	}
      	 
      	outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        
      	done=true;
      	return;
                
      }
      
   // Reached only when no earlier path stored a result, so the list is empty here and ends as
   // [measures, debug]; done must follow these adds because the caller reads the list once done is
   // true.
   outputArrayList.add(al_measures);
   outputArrayList.add(debugArrayList);
      
   done=true;
}



    
    /**
     * Converts timeout from seconds to milliseconds in place, then polls done every 250 ms. At the
     * limit it interrupts and stops the worker and returns 0.0 with its messages; otherwise it
     * returns 1.0 with the result list. A 3-second limit allows twelve waits.
     */
    private ArrayList checkForTimeout(final EgurkhaJMSTestJSPHelper ct)
    {
    	final ArrayList debugList = new ArrayList();
    	final ArrayList mainList = new ArrayList();
    	String logMessage =null;
    	
    	long totalSleepTime = 0;
		long sleepTime = 250;  // sleep for quarter of a second
		
		timeout = timeout*1000;
		
		while(true)
		{
			suspendForPeriod(sleepTime);
			if(done)
			{
				mainList.add(new Double(1.0));
				mainList.add(outputArrayList);
				return mainList;
			}
			
			totalSleepTime = totalSleepTime + sleepTime;
			// done is tested before the limit, so a run that finishes during the last wait still
			// counts as success.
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
     * Waits until a fixed deadline, sleeping again for the remainder whenever a sleep ends early.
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
 * Returns "[StackTrace] :", the message, " :" and the full trace, falling back to the exception's
 * toString if writing the trace fails.
 */
public String printOutStackTrace(String userMessage, Exception ex)
{
        String execptionMessage = "[StackTrace] :"+userMessage+" :";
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
