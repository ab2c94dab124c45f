/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.security.authentication;

import weblogic.management.WebLogicMBean;

public interface AuthenticationProviderMBean extends WebLogicMBean {
}
