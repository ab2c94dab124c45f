/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface EJBPoolRuntimeMBean extends WebLogicMBean {
    long getBeansInUseCount();
    long getIdleBeansCount();
    long getTimeoutTotalCount();
    long getWaiterTotalCount();
    int getAccessTotalCount();
    int getMissTotalCount();
    int getDestroyedTotalCount();
}
