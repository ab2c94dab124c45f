/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JDBCConnectionPoolRuntimeMBean extends WebLogicMBean {
    int getWaitingForConnectionCurrentCount();
    int getMaxCapacity();
    int getActiveConnectionsCurrentCount();
    boolean getPoolState();
    int getFailuresToReconnectCount();
    int getConnectionsTotalCount();
    int getConnectionDelayTime();
    int getLeakedConnectionCount();
    int getActiveConnectionsHighCount();
    int getWaitingForConnectionHighCount();
    int getWaitSecondsHighCount();
    int getStatementProfileCount();
    JDBCStatementProfile[] getStatementProfiles(int index, int count);
    void resetStatementProfile();
}
