/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JMSServerRuntimeMBean extends WebLogicMBean {
    long getBytesCurrentCount();
    long getBytesPendingCount();
    long getDestinationsCurrentCount();
    long getMessagesCurrentCount();
    long getMessagesPendingCount();
    long getSessionPoolsCurrentCount();
    int getBytesReceivedCount();
    int getBytesHighCount();
    int getMessagesReceivedCount();
    int getMessagesHighCount();
    int getDestinationsHighCount();
    int getSessionPoolsHighCount();
}
