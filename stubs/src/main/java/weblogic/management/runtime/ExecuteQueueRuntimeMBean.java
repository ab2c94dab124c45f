/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ExecuteQueueRuntimeMBean extends WebLogicMBean {
    int getExecuteThreadCurrentIdleCount();
    int getPendingRequestCurrentCount();
    int getServicedRequestTotalCount();
    ExecuteThread[] getExecuteThreads();
}
