/*
 * Stand-in for the WebLogic MBeanHome of one server: that server's MBeans on the stand-in server, and
 * those of no server (configuration, security realm), as MBeanProxy objects.
 */
package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;
import weblogic.management.configuration.DomainMBean;

final class RemoteMBeanHome implements MBeanHome {
    private final MBeanServerConnection connection;
    private final String server;

    RemoteMBeanHome(MBeanServerConnection connection, String server) {
        this.connection = connection;
        this.server = server;
    }

    @Override
    public Set getMBeansByType(String type) throws Exception {
        return proxies(connection.queryNames(new ObjectName("*:Type=" + type + ",*"), null));
    }

    @Override
    public Set getAllMBeans() throws Exception {
        Set<ObjectName> typed = new LinkedHashSet<>();
        for (ObjectName name : connection.queryNames(null, null)) {
            if (name.getKeyProperty("Type") != null) {
                typed.add(name);
            }
        }
        return proxies(typed);
    }

    @Override
    public WebLogicMBean getMBean(WebLogicObjectName name) throws Exception {
        if (!connection.isRegistered(name)) {
            throw new InstanceNotFoundException(name.toString());
        }
        return (WebLogicMBean) MBeanProxy.create(connection, name, WebLogicMBean.class);
    }

    @Override
    public DomainMBean getActiveDomain() throws Exception {
        return (DomainMBean) getMBeansByType("Domain").iterator().next();
    }

    /** True for this server's MBeans and for those of no server. */
    private boolean ofThisServer(ObjectName name) {
        String owner = name.getKeyProperty("ServerRuntime");
        if (owner == null) {
            owner = name.getKeyProperty("Location");
        }
        if (owner == null && "ServerRuntime".equals(name.getKeyProperty("Type"))) {
            owner = name.getKeyProperty("Name");
        }
        return owner == null || owner.equals(server);
    }

    /** This server's proxies, in the order of the names' canonical form, so that every run lists them alike. */
    private Set<Object> proxies(Set<ObjectName> names) {
        Set<Object> proxies = new LinkedHashSet<>();
        for (ObjectName name : new TreeSet<>(names)) {
            if (ofThisServer(name)) {
                proxies.add(MBeanProxy.create(connection, name, WebLogicMBean.class));
            }
        }
        return proxies;
    }
}
