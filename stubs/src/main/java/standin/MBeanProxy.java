/*
 * Stand-in for the WebLogic client's MBean objects: a dynamic proxy over one MBean of the stand-in
 * server. It implements WebLogicMBean, the MBean interface that the name's Type key names, and the
 * type the caller declared. getX()/isX() read attribute X, other methods invoke the operation of
 * that name; numbers come back as the declared primitive, and references as such proxies.
 */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

final class MBeanProxy implements InvocationHandler {
    private static final String[] PACKAGES = {
        "weblogic.management.runtime.", "weblogic.management.configuration.", "weblogic.management.security.",
        "weblogic.management.security.authentication.", "weblogic.security.providers.authentication."};

    private final MBeanServerConnection connection;
    private final ObjectName name;

    private MBeanProxy(MBeanServerConnection connection, ObjectName name) {
        this.connection = connection;
        this.name = name;
    }

    static Object create(MBeanServerConnection connection, ObjectName name, Class<?> declared) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        interfaces.add(WebLogicMBean.class);
        Class<?> named = interfaceFor(name.getKeyProperty("Type"));
        if (named != null) {
            interfaces.add(named);
        }
        if (declared.isInterface()) {
            interfaces.add(declared);
        }
        return Proxy.newProxyInstance(MBeanProxy.class.getClassLoader(), interfaces.toArray(new Class<?>[0]),
                new MBeanProxy(connection, name));
    }

    /** The MBean interface for a Type key; a type ending in "Config" is a copy of the configuration MBean. */
    private static Class<?> interfaceFor(String type) {
        if (type == null) {
            return null;
        }
        if (type.endsWith("Config")) {
            type = type.substring(0, type.length() - "Config".length());
        }
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + type + "MBean");
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String methodName = method.getName();
        int count = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            switch (methodName) {
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof MBeanProxy
                            && name.equals(((MBeanProxy) Proxy.getInvocationHandler(args[0])).name);
                case "hashCode":
                    return name.hashCode();
                default:
                    return name.toString();
            }
        }
        if (methodName.equals("getObjectName") && count == 0) {
            return new WebLogicObjectName(name.toString());
        }
        if (methodName.equals("getAttribute") && count == 1) {
            return connection.getAttribute(name, (String) args[0]);
        }
        Object value;
        if (count == 0 && methodName.startsWith("get")) {
            value = connection.getAttribute(name, methodName.substring(3));
        } else if (count == 0 && methodName.startsWith("is")) {
            value = connection.getAttribute(name, methodName.substring(2));
        } else {
            String[] signature = new String[count];
            for (int i = 0; i < count; i++) {
                signature[i] = method.getParameterTypes()[i].getName();
            }
            value = connection.invoke(name, methodName, args, signature);
        }
        return convert(value, method.getReturnType());
    }

    private Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class) {
                return number.intValue();
            }
            if (type == long.class) {
                return number.longValue();
            }
            if (type == double.class) {
                return number.doubleValue();
            }
        }
        if (value instanceof ObjectName && type.isInterface()) {
            return create(connection, (ObjectName) value, type);
        }
        if (value instanceof ObjectName[] && type.isArray() && type.getComponentType().isInterface()) {
            ObjectName[] names = (ObjectName[]) value;
            Object array = Array.newInstance(type.getComponentType(), names.length);
            for (int i = 0; i < names.length; i++) {
                Array.set(array, i, create(connection, names[i], type.getComponentType()));
            }
            return array;
        }
        return value;
    }
}
