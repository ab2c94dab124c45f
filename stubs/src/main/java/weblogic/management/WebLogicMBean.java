/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management;

public interface WebLogicMBean {
    WebLogicObjectName getObjectName();
    Object getAttribute(String name) throws Exception;
    String getName();
}
