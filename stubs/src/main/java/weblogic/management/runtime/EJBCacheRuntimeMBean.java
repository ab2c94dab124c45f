/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface EJBCacheRuntimeMBean extends WebLogicMBean {
    long getCachedBeansCurrentCount();
    int getActivationCount();
    int getPassivationCount();
    int getCacheHitCount();
    int getCacheAccessCount();
}
