/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import java.io.Serializable;

public class JDBCStatementProfile implements Serializable {
    private final String statementText;
    private final long timeTaken;
    private final Object[] parameters;

    public JDBCStatementProfile(String statementText, long timeTaken, Object[] parameters) {
        this.statementText = statementText;
        this.timeTaken = timeTaken;
        this.parameters = parameters;
    }

    public String getStatementText() {
        return statementText;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public int getParameterCount() {
        return parameters.length;
    }

    public Object getParameter(int index) {
        return parameters[index];
    }
}
