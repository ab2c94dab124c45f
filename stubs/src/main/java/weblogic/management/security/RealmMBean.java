/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.security;

import weblogic.management.WebLogicMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserLockoutManagerMBean;

public interface RealmMBean extends WebLogicMBean {
    UserLockoutManagerMBean getUserLockoutManager();
    AuthenticationProviderMBean[] getAuthenticationProviders();
}
