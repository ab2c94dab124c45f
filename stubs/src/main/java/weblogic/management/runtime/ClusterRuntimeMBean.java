/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ClusterRuntimeMBean extends WebLogicMBean {
    int getAliveServerCount();
    int getFragmentsSentCount();
    int getFragmentsReceivedCount();
    int getForeignFragmentsDroppedCount();
    int getMulticastMessagesLostCount();
    int getResendRequestsCount();
    int getPrimaryCount();
}
