/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.security.authentication;

import weblogic.management.WebLogicMBean;

public interface UserLockoutManagerMBean extends WebLogicMBean {
    long getInvalidLoginAttemptsTotalCount();
    long getInvalidLoginUsersHighCount();
    long getLockedUsersCurrentCount();
    long getLoginAttemptsWhileLockedTotalCount();
    long getUnlockedUsersTotalCount();
    long getUserLockoutTotalCount();
    boolean isLockedOut(String user);
    long getLoginFailureCount(String user);
    long getLastLoginFailure(String user);
}
