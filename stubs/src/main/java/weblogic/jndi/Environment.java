/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.jndi;

import javax.naming.Context;
import javax.naming.NamingException;

public class Environment {
    private String providerUrl;
    private String principal;
    private Object credentials;

    public void setProviderUrl(String url) {
        providerUrl = url;
    }

    public void setSecurityPrincipal(String principal) {
        this.principal = principal;
    }

    public void setSecurityCredentials(Object credentials) {
        this.credentials = credentials;
    }

    public Context getInitialContext() throws NamingException {
        throw new javax.naming.ServiceUnavailableException("no server behind " + providerUrl);
    }
}
