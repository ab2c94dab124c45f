/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface DomainMBean extends WebLogicMBean {
    SecurityConfigurationMBean getSecurityConfiguration();
}
