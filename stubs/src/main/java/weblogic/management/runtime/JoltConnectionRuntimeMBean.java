/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JoltConnectionRuntimeMBean extends WebLogicMBean {
    boolean isAlive();
}
