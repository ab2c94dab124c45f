/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.security.providers.authentication;

import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserReaderMBean;

public interface DefaultAuthenticatorMBean extends AuthenticationProviderMBean, UserReaderMBean {
}
