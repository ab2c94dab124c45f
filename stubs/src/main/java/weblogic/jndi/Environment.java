/*
 * Stand-in for the WebLogic client API: only the members that the com.eg helpers call. The initial
 * context connects to the stand-in server (standin.StandInServer) named by the provider URL.
 */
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
        return standin.RemoteContext.open(providerUrl, principal, credentials);
    }
}
