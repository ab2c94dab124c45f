/*
 * Stand-in for a WebLogic server: serves the MBeans of a domain file over the JDK's RMI JMX
 * connector on 127.0.0.1, under the JNDI names weblogic.management.mbeanservers.runtime and
 * weblogic.management.mbeanservers.domainruntime, for the user and password the file gives.
 *
 *     java -cp stubs/target/weblogic-standin-1.0.jar standin.StandInServer 7001 stubs/sample-domain.ini
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Registers each MBean in the domain file in one new MBean server and serves that same server
 * under both JNDI names over the JDK RMI connector, so runtime and domain-runtime clients see
 * identical beans, unlike WebLogic, whose two MBean servers hold different beans.
 */
public final class StandInServer {
    static final String[] JNDI_NAMES = {
        "weblogic.management.mbeanservers.runtime", "weblogic.management.mbeanservers.domainruntime"};

    private final Registry registry;
    private final JMXConnectorServer[] connectors = new JMXConnectorServer[JNDI_NAMES.length];

    private StandInServer(int port, Domain domain) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        for (Map.Entry<ObjectName, Map<String, Object>> mbean : domain.mbeans.entrySet()) {
            server.registerMBean(new StandInMBean(mbean.getKey(), mbean.getValue(), server), mbean.getKey());
        }
        String user = domain.settings.get("user");
        String password = domain.settings.get("password");
        JMXAuthenticator authenticator = credentials -> {
            if (credentials instanceof String[]
                    && Arrays.equals((String[]) credentials, new String[] {user, password})) {
                // A matching user and password gives an empty Subject with no principals or roles,
                // whereas WebLogic's authenticated subject carries the user's principals.
                return new Subject();
            }
            throw new SecurityException("wrong user or password");
        };
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        registry = LocateRegistry.createRegistry(port, null, loopback);
        for (int i = 0; i < JNDI_NAMES.length; i++) {
            JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/" + JNDI_NAMES[i]);
            connectors[i] = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
            connectors[i].start();
        }
    }

    /** Starts serving the domain file on 127.0.0.1:port. */
    public static StandInServer start(int port, Path domainFile) throws Exception {
        return new StandInServer(port, Domain.read(domainFile));
    }

    /** How many clients are connected now, under both JNDI names. */
    public int connectionCount() {
        int count = 0;
        for (JMXConnectorServer connector : connectors) {
            count += connector.getConnectionIds().length;
        }
        return count;
    }

    public void stop() throws IOException {
        for (JMXConnectorServer connector : connectors) {
            connector.stop();
        }
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInServer PORT DOMAIN_FILE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in server on 127.0.0.1:" + args[0]);
    }
}
