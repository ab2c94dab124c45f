/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebLogicObjectName extends ObjectName {
    public WebLogicObjectName(String name) throws MalformedObjectNameException {
        super(name);
    }

    public String getType() {
        return getKeyProperty("Type");
    }
}
