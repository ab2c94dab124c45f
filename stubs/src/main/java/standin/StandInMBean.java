/*
 * Stand-in for a WebLogic MBean on the stand-in server: answers the attributes that the domain
 * file gives it, and Name, Type and ObjectName from its own ObjectName unless the file gives them.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class StandInMBean implements DynamicMBean {
    private final ObjectName name;
    private final ObjectName canonicalName;
    private final Map<String, Object> attributes;
    private final MBeanServer server;

    StandInMBean(ObjectName name, Map<String, Object> attributes, MBeanServer server)
            throws MalformedObjectNameException {
        this.name = name;
        this.canonicalName = new ObjectName(name.getCanonicalName());
        this.attributes = attributes;
        this.server = server;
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
    public Object invoke(String operation, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(operation + " of " + name));
    }

    @Override
    public synchronized MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> infos = new ArrayList<>();
        attributes.forEach((attribute, value) -> infos.add(new MBeanAttributeInfo(attribute,
                value == null ? Object.class.getName() : value.getClass().getName(), attribute, true, false, false)));
        return new MBeanInfo(getClass().getName(), name.toString(), infos.toArray(new MBeanAttributeInfo[0]),
                null, new MBeanOperationInfo[0], null);
    }
}
