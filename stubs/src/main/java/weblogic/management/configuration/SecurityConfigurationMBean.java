/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;
import weblogic.management.security.RealmMBean;

public interface SecurityConfigurationMBean extends WebLogicMBean {
    RealmMBean getDefaultRealm();
    RealmMBean findDefaultRealm();
}
