/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.security.authentication;

public interface UserReaderMBean {
    String listUsers(String wildcard, int maximum);
    boolean haveCurrent(String cursor);
    String getCurrentName(String cursor);
    void advance(String cursor);
}
