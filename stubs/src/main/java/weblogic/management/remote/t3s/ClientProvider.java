/* Stand-in for the WebLogic t3s JMX client: the same as t3, since the stand-in has no TLS. */
package weblogic.management.remote.t3s;

public class ClientProvider extends weblogic.management.remote.t3.ClientProvider {
}
