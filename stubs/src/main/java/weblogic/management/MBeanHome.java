/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management;

import java.util.Set;

import weblogic.management.configuration.DomainMBean;

public interface MBeanHome {
    Set getMBeansByType(String type) throws Exception;
    Set getAllMBeans() throws Exception;
    WebLogicMBean getMBean(WebLogicObjectName name) throws Exception;
    DomainMBean getActiveDomain() throws Exception;
}
