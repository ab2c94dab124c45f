/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ServletRuntimeMBean extends WebLogicMBean {
    String getServletName();
    String getContextPath();
    int getExecutionTimeAverage();
    int getExecutionTimeHigh();
    int getExecutionTimeLow();
    int getExecutionTimeTotal();
    int getInvocationTotalCount();
    int getReloadTotalCount();
}
