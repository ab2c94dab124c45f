/*
 * Stand-in for the WebLogic t3 JMX client: connects to the stand-in server (standin.StandInServer)
 * through the JDK's RMI connector, with the user and password given as the JNDI principal and
 * credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {
    @Override
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> env) throws IOException {
        String path = url.getURLPath();
        if (!path.startsWith("/jndi/")) {
            throw new MalformedURLException("expected /jndi/NAME: " + url);
        }
        JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":"
                + url.getPort() + "/" + path.substring("/jndi/".length()));
        String[] credentials = {
            (String) env.get(Context.SECURITY_PRINCIPAL), (String) env.get(Context.SECURITY_CREDENTIALS)};
        return JMXConnectorFactory.newJMXConnector(rmi, Map.of(JMXConnector.CREDENTIALS, credentials));
    }
}
