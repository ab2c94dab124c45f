/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import java.io.Serializable;

public class ExecuteThread implements Serializable {
    private final String name;

    public ExecuteThread(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
