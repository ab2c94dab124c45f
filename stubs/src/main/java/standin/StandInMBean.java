/*
 * Stand-in for a WebLogic MBean on the stand-in server: answers the attributes that the domain
 * file gives it, and Name, Type and ObjectName from its own ObjectName unless the file gives them.
 * By its Type it also does the work of these operations, on the file's data:
 *   JDBCConnectionPoolRuntime: getStatementProfiles(index, count) and resetStatementProfile() over
 *     StatementProfiles (references to MBeans with StatementText, TimeTaken and Parameters), whose
 *     length is StatementProfileCount;
 *   DefaultAuthenticator: listUsers(wildcard, maximum) and its cursor (haveCurrent, getCurrentName,
 *     advance, close) over the Names of Users (references to user MBeans);
 *   UserLockoutManagerRuntime: isLockedOut, getLoginFailureCount and getLastLoginFailure of a user,
 *     read from the attributes LockedOut, LoginFailureCount and LastLoginFailure of that user in Users;
 *   SecurityConfiguration(Config): findDefaultRealm(), the DefaultRealm attribute.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import weblogic.management.runtime.JDBCStatementProfile;

public class StandInMBean implements DynamicMBean {
    private static final List<String> CURSOR = List.of("listUsers", "haveCurrent", "getCurrentName", "advance", "close");
    private static final List<String> LOCKOUT = List.of("isLockedOut", "getLoginFailureCount", "getLastLoginFailure");
    private static final List<String> PROFILES = List.of("getStatementProfiles", "resetStatementProfile");
    private static final List<String> REALM = List.of("findDefaultRealm");
    private static final Map<String, List<String>> OPERATIONS = Map.of(
            "DefaultAuthenticator", CURSOR, "UserLockoutManagerRuntime", LOCKOUT,
            "JDBCConnectionPoolRuntime", PROFILES, "SecurityConfiguration", REALM, "SecurityConfigurationConfig", REALM);

    private final ObjectName name;
    private final ObjectName canonicalName;
    private final Map<String, Object> attributes;
    private final MBeanServer server;
    private final List<String> operations;
    private final Map<String, Cursor> cursors = new HashMap<>();
    private int lastCursor;

    StandInMBean(ObjectName name, Map<String, Object> attributes, MBeanServer server)
            throws MalformedObjectNameException {
        this.name = name;
        this.canonicalName = new ObjectName(name.getCanonicalName());
        this.attributes = attributes;
        this.server = server;
        String type = name.getKeyProperty("Type");
        this.operations = type == null ? List.of() : OPERATIONS.getOrDefault(type, List.of());
    }

    @Override
    public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
        if (attributes.containsKey(attribute)) {
            return attributes.get(attribute);
        }
        switch (attribute) {
            case "Name":
            case "Type":
                if (name.getKeyProperty(attribute) != null) {
                    return name.getKeyProperty(attribute);
                }
                break;
            case "ObjectName":
                return canonicalName;
            case "StatementProfileCount":
                if (attributes.get("StatementProfiles") instanceof ObjectName[]) {
                    return ((ObjectName[]) attributes.get("StatementProfiles")).length;
                }
                break;
            default:
                break;
        }
        throw new AttributeNotFoundException(attribute + " of " + name);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " of " + name + " is read-only");
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String attribute : names) {
            try {
                list.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (AttributeNotFoundException e) {
                // left out, as the JMX contract asks
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
    }

    @Override
    public synchronized Object invoke(String operation, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // Operations are chosen by name only and the signature is ignored, so overloads cannot be
        // told apart here, unlike a WebLogic MBean, which also matches the signature.
        if (!operations.contains(operation)) {
            throw new ReflectionException(new NoSuchMethodException(operation + " of " + name));
        }
        try {
            switch (operation) {
                case "getStatementProfiles":
                    return statementProfiles(((Number) params[0]).intValue(), ((Number) params[1]).intValue());
                case "resetStatementProfile":
                    attributes.put("StatementProfiles", new ObjectName[0]);
                    return null;
                case "findDefaultRealm":
                    return getAttribute("DefaultRealm");
                case "listUsers":
                    return listUsers((String) params[0], ((Number) params[1]).intValue());
                case "isLockedOut":
                    return server.getAttribute(user((String) params[0]), "LockedOut");
                case "getLoginFailureCount":
                    return server.getAttribute(user((String) params[0]), "LoginFailureCount");
                case "getLastLoginFailure":
                    return server.getAttribute(user((String) params[0]), "LastLoginFailure");
                case "close":
                    cursors.remove((String) params[0]);
                    return null;
                default:
                    break;
            }
            Cursor cursor = cursors.get((String) params[0]);
            if (cursor == null) {
                throw new IllegalArgumentException("no open cursor " + params[0]);
            }
            switch (operation) {
                case "haveCurrent":
                    return cursor.current < cursor.names.size();
                case "getCurrentName":
                    return cursor.names.get(cursor.current);
                default:
                    cursor.current++;
                    return null;
            }
        } catch (JMException | RuntimeException e) {
            throw new MBeanException(e, operation + " of " + name);
        }
    }

    private JDBCStatementProfile[] statementProfiles(int index, int count) throws JMException {
        ObjectName[] profiles = (ObjectName[]) getAttribute("StatementProfiles");
        List<JDBCStatementProfile> list = new ArrayList<>();
        for (int i = index; i < profiles.length && i < index + count; i++) {
            list.add(new JDBCStatementProfile((String) server.getAttribute(profiles[i], "StatementText"),
                    ((Number) server.getAttribute(profiles[i], "TimeTaken")).longValue(),
                    (Object[]) server.getAttribute(profiles[i], "Parameters")));
        }
        return list.toArray(new JDBCStatementProfile[0]);
    }

    /** Opens a cursor over the users whose names match the wildcard ('*' any run); maximum 0 is no limit. */
    private String listUsers(String wildcard, int maximum) throws JMException {
        Pattern pattern = Pattern.compile(("\\Q" + wildcard + "\\E").replace("*", "\\E.*\\Q"));
        List<String> names = new ArrayList<>();
        for (ObjectName user : (ObjectName[]) getAttribute("Users")) {
            String userName = (String) server.getAttribute(user, "Name");
            if (pattern.matcher(userName).matches() && (maximum <= 0 || names.size() < maximum)) {
                names.add(userName);
            }
        }
        String cursor = name.getKeyProperty("Name") + ".cursor" + (++lastCursor);
        cursors.put(cursor, new Cursor(names));
        return cursor;
    }

    /** An open listUsers cursor: the names listed and the index of the current one. */
    private static final class Cursor {
        final List<String> names;
        int current;

        Cursor(List<String> names) {
            this.names = names;
        }
    }

    private ObjectName user(String userName) throws JMException {
        for (ObjectName user : (ObjectName[]) getAttribute("Users")) {
            if (userName.equals(server.getAttribute(user, "Name"))) {
                return user;
            }
        }
        throw new IllegalArgumentException("no user " + userName);
    }

    @Override
    public synchronized MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> infos = new ArrayList<>();
        attributes.forEach((attribute, value) -> infos.add(new MBeanAttributeInfo(attribute,
                value == null ? Object.class.getName() : value.getClass().getName(), attribute, true, false, false)));
        List<MBeanOperationInfo> ops = new ArrayList<>();
        for (String operation : operations) {
            // Each operation is listed with no parameters and an Object return type, whereas
            // WebLogic's MBean info gives each operation's real signature and return type.
            ops.add(new MBeanOperationInfo(operation, operation, null, Object.class.getName(), MBeanOperationInfo.ACTION));
        }
        return new MBeanInfo(getClass().getName(), name.toString(), infos.toArray(new MBeanAttributeInfo[0]),
                null, ops.toArray(new MBeanOperationInfo[0]), null);
    }
}
