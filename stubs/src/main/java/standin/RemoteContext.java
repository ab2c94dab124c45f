/*
 * Stand-in for the WebLogic initial context: a javax.naming.Context over a connection to the
 * stand-in server, of which lookup("weblogic.management.home.<server>") and close() work.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import weblogic.management.remote.t3.ClientProvider;

public final class RemoteContext {
    private static final String HOME = "weblogic.management.home.";

    private final JMXConnector connector;
    private final MBeanServerConnection connection;

    private RemoteContext(JMXConnector connector) throws IOException {
        this.connector = connector;
        this.connection = connector.getMBeanServerConnection();
    }

    /** Connects to the stand-in server at the URL's host and port (any scheme). */
    public static Context open(String providerUrl, String principal, Object credentials) throws NamingException {
        URI uri = URI.create(providerUrl);
        try {
            // The URL's scheme is ignored here and t3 is always used, whereas the WebLogic initial
            // context chooses the protocol from the scheme.
            JMXConnector connector = new ClientProvider().newJMXConnector(
                    new JMXServiceURL("t3", uri.getHost(), uri.getPort(), "/jndi/" + StandInServer.JNDI_NAMES[0]),
                    Map.of(Context.SECURITY_PRINCIPAL, String.valueOf(principal),
                            Context.SECURITY_CREDENTIALS, String.valueOf(credentials)));
            connector.connect();
            RemoteContext context = new RemoteContext(connector);
            return (Context) Proxy.newProxyInstance(RemoteContext.class.getClassLoader(),
                    new Class<?>[] {Context.class}, (proxy, method, args) -> context.call(proxy, method, args));
        } catch (SecurityException e) {
            AuthenticationException failure = new AuthenticationException(e.getMessage());
            failure.setRootCause(e);
            throw failure;
        } catch (IOException e) {
            CommunicationException failure = new CommunicationException("no server at " + providerUrl);
            failure.setRootCause(e);
            throw failure;
        }
    }

    private Object call(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "lookup":
                if (args[0] instanceof String) {
                    return lookup((String) args[0]);
                }
                break;
            case "close":
                connector.close();
                return null;
            case "toString":
                return "RemoteContext";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                break;
        }
        // Only lookup with a String name and close are served. Every other Context method, such as
        // bind or list, throws here, whereas a WebLogic initial context supports them.
        throw new OperationNotSupportedException(method.getName());
    }

    private Object lookup(String name) throws Exception {
        if (name.startsWith(HOME)) {
            String server = name.substring(HOME.length());
            if (server.equals("localhome")) {
                ObjectName runtime = (ObjectName) connection.getAttribute(new ObjectName(
                        "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"),
                        "ServerRuntime");
                server = runtime.getKeyProperty("Name");
            }
            for (ObjectName runtime : connection.queryNames(new ObjectName("*:Type=ServerRuntime,*"), null)) {
                if (server.equals(runtime.getKeyProperty("Name"))) {
                    return new RemoteMBeanHome(connection, server);
                }
            }
        }
        throw new NameNotFoundException(name);
    }
}
