/*
 * Checks each JNDI-path helper by calling its get method on StandIn's HOST with the shared user,
 * password and server name, protocol "t3", false and a timeout. What StandIn.measures makes of the
 * result is compared with exact lines. Here the port goes in as text, and the server name comes
 * after the password. Several tests pin down how these helpers differ from their JMX counterparts,
 * such as lines sorted by name, extra beans, or fields set to -5. The last test expects no
 * measures for a wrong password, an unknown server name, or a port with no server, using a timeout
 * of 1.
 */
package com.eg;

import static com.eg.StandIn.HOST;
import static com.eg.StandIn.PASSWORD;
import static com.eg.StandIn.SERVER;
import static com.eg.StandIn.USER;
import static com.eg.StandIn.measures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The JNDI-path jobs against the stand-in server and stubs/sample-domain.ini. */
public class JndiHelpersTest {
    /**
     * The JNDI helpers take the port as text, so the shared int port is converted once here.
     */
    private static final String PORT = String.valueOf(StandIn.PORT);
    private static final long TIMEOUT = 5;

    @Test
    public void ejbHomesByKind() {
        // The expected strings copy the helper's output exactly, including the space before Entity
        // and the seven tab characters before cart's numbers. The empty list with false means no
        // selection of homes.
        assertEquals(List.of(
                "eGurkhaWLEJB:AccountHome, Entity,33,0,0,14,0,0,0,0",
                "eGurkhaWLEJB:CartHome,Stateful Session,\t\t\t\t\t\t\t80,2,1,25,0,0,0,0",
                "eGurkhaWLEJB:CatalogHome,Stateless Session,500,4,2,10,2,1,7,3"),
                measures(new EgurkhaEjp6JSPHelper().getEgurkhaEjp6Test(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, new ArrayList(), false, TIMEOUT)));
    }

    @Test
    public void ejbHomesOnlyTheSelectedOnes() {
        // Passing true with a list that names CartHome limits the output to that one home. Its
        // line has no tabs, unlike the Ejp6 helper's.
        ArrayList monitored = new ArrayList(List.of("CartHome"));
        assertEquals(List.of("eGurkhaWLEJB:CartHome,Stateful Session,80,2,1,25,0,0,0,0"),
                measures(new EgurkhaEjpJSPHelper().getEgurkhaEjpTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, monitored, true, TIMEOUT)));
    }

    @Test
    public void ejbRuntimesByKindWithTheirApplication() {
        // stateful: waiter and timeout come from locking; entity: cached from its cache runtime
        assertEquals(List.of(
                "eGurkhaWLEJB:shop/catalog,Stateless Session,500,4,1,0,2,1,7,3",
                "eGurkhaWLEJB:shop/cart,Stateful Session,80,2,0,25,8,3,0,0",
                "eGurkhaWLEJB:shop/account,Entity,33,0,0,14,6,5,8,2",
                "eGurkhaWLEJB:shop/orders,Message,61,3,2,0,0,0,4,1"),
                measures(new EgurkhaEjp7JSPHelper().getEgurkhaEjp7Test(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, new ArrayList(), false, TIMEOUT)));
    }

    @Test
    public void jmsServerCounts() {
        // The line starts with three spaces and a fixed greeting, runs into the server name with
        // no separator, and ends in <BR>; all of this must match exactly.
        assertEquals(List.of("   Hello There eGurkhaWLJMSJMSServer1,4096,512,2,12,3,1<BR>"),
                measures(new EgurkhaJMSTestJSPHelper().getEgurkhaJMSTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void jdbcPoolsAmongAllMBeans() {
        // Expects one line per JDBC pool, in name order, with a boolean as the fifth field.
        assertEquals(List.of("eGurkhaWLJDBC:BillingPool,0,5,1,false,2,8,40,0,2,0",
                "eGurkhaWLJDBC:OrdersPool,1,20,6,true,0,75,95,0,11,3"),
                measures(new EgurkhaJdbcTestJSPHelper().getEgurkhaJdbcTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void executeQueueTotals() {
        List<String> lines = measures(new EgurkhaTestJSPHelper().getEgurkhaTestStats(
                HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT));
        assertEquals(1, lines.size());
        // Unlike the JMX version, HTTP comes before Default here.
        assertTrue(lines.get(0), lines.get(0).matches(
                "eGurkhaNEWPERF:2,\\|weblogic.admin.HTTP#15\\|weblogic.kernel.Default#340,\\d+,\\d+"));
    }

    @Test
    public void executeQueueUtilisation() {
        // Same values as the JMX utilisation test, but in name order: HTTP first.
        assertEquals(List.of(
                "eGurkhaWLTHREAD:weblogic.admin.HTTP,2,0.0,0,15",
                "eGurkhaWLTHREAD:weblogic.kernel.Default,1,75.0,2,340"),
                measures(new EgurkhaThreadJSPHelper().getWeblogicThreadStats(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void clusterOfTheNamedServer() {
        // Expects the same line as the JMX cluster test.
        assertEquals(List.of("WLClusterTest:2,40,38,1,2,3,5"),
                measures(new WLClusterTestJSPHelper().getWLClusterTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
        // ManagedServer1 has no cluster runtime
        assertEquals(List.of(), measures(new WLClusterTestJSPHelper().getWLClusterTest(
                HOST, PORT, USER, PASSWORD, "ManagedServer1", "t3", false, TIMEOUT)));
    }

    @Test
    public void connectorPools() {
        assertEquals(List.of("WLConnectorTest:eis/LedgerPool,2,5,14,4,90,1,8,10,3,10"),
                measures(new WLConnectorTestJSPHelper().getWLConnectorTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbCaches() {
        // WLEJBCacheTestJSPHelper's method is named getWLEJBLockTest. It lists the entity bean
        // account as well as cart, in name order.
        assertEquals(List.of("WLEJBCacheTest:account,5,4,14,150,170", "WLEJBCacheTest:cart,11,9,25,300,320"),
                measures(new WLEJBCacheTestJSPHelper().getWLEJBLockTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbLocking() {
        assertEquals(List.of("WLEJBLockTest:cart,6,420,3,8"),
                measures(new WLEJBLockTestJSPHelper().getWLEJBLockTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbPools() {
        // The stateful bean cart has no pool line. The rest come in name order.
        assertEquals(List.of(
                "WLEJBPoolTest:account,2,8,5,6", "WLEJBPoolTest:catalog,3,7,1,2", "WLEJBPoolTest:orders,1,4,0,0"),
                measures(new WLEJBPoolTestJSPHelper().getWLEJBPoolTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbPoolsWithAccessCounts() {
        // Each line is the matching WLEJBPoolTest line followed by three access counts.
        assertEquals(List.of(
                "WLEJBPoolsTest:account,2,8,5,6,210,9,3",
                "WLEJBPoolsTest:catalog,3,7,1,2,900,12,4",
                "WLEJBPoolsTest:orders,1,4,0,0,64,0,1"),
                measures(new WLEJBPoolsTestJSPHelper().getWLEJBPoolsTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbTransactions() {
        // Every bean appears in name order, where the JMX path keeps catalog, cart, orders,
        // account.
        assertEquals(List.of(
                "WLEJBTransactionTest:account,33,0,0",
                "WLEJBTransactionTest:cart,80,2,0",
                "WLEJBTransactionTest:catalog,500,4,1",
                "WLEJBTransactionTest:orders,61,3,2"),
                measures(new WLEJBTransactionTestJSPHelper().getWLEJBTransTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void jdbcPools() {
        // Each line matches the EgurkhaJdbcTest line for that pool plus one trailing field: 0 for
        // BillingPool and 2 for OrdersPool.
        assertEquals(List.of("WLJDBCTest:BillingPool,0,5,1,false,2,8,40,0,2,0,0",
                "WLJDBCTest:OrdersPool,1,20,6,true,0,75,95,0,11,3,2"),
                measures(new WLJDBCTestJSPHelper().getWLJDBCTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void jmsServers() {
        assertEquals(List.of("WLJMSTest:JMSServer1,20480,4096,512,8192,350,12,3,40,2,2,1,1"),
                measures(new WLJMSTestJSPHelper().getWLJMSTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void jta() {
        assertEquals(List.of("WLJTATest:3,1,2,1,0,4,700,0,7,707"),
                measures(new WLJTATestJSPHelper().getWLJTATest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void jrockitHeap() {
        assertEquals(List.of("WLJrockitTest:536870912,201326592,335544320,67108864,85,1450,0.25"),
                measures(new WLJVMRockitTestJSPHelper().getWLJrockitTestStats(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void joltPoolCountsLiveConnections() {
        // 2 of 3 connections alive, 10 - 2 free
        assertEquals(List.of("WLJoltConnPoolTest:LedgerJoltPool,true,10.0,2.0,8.0"),
                measures(new WLJoltConnPoolTestJSPHelper().getWLJoltConnPoolTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void theServerRuntimeOfTheNamedHome() {
        assertEquals(List.of("WLServerTest:RUNNING,3,120"),
                measures(new WLServerTestJSPHelper().getWLServerTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
        // A server that is shut down still gives a line, with both counts as 0.
        assertEquals(List.of("WLServerTest:SHUTDOWN,0,0"),
                measures(new WLServerTestJSPHelper().getWLServerTest(
                        HOST, PORT, USER, PASSWORD, "ManagedServer1", "t3", false, TIMEOUT)));
        // a blank name is the localhome: the server that the runtime service names
        assertEquals(List.of("WLServerTest:RUNNING,3,120"),
                measures(new WLServerTestJSPHelper().getWLServerTest(
                        HOST, PORT, USER, PASSWORD, "", "t3", false, TIMEOUT)));
    }

    @Test
    public void servletsUnderTheirContextPath() {
        assertEquals(List.of("WLServletTest:/shop/status,9,0,45,45,0", "WLServletTest:/shop/CartServlet,250,2,3600,300,1"),
                measures(new WLServletTestJSPHelper().getWLServletTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void webAppsWithoutInvalidationInterval() {
        // The last field is -5 for both apps, where WLWebAppsTestJSPHelper reports 60 and 3600.
        assertEquals(List.of("WLWebAppsTest: AdminServer_/shop,12,40,530,-5", "WLWebAppsTest: appsdir_help_war,0,2,9,-5"),
                measures(new WLWebAppsTest7JSPHelper().getWLWebAppsTest7(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void webAppsWithInvalidationInterval() {
        assertEquals(List.of("WLWebAppsTest: AdminServer_/shop,12,40,530,60", "WLWebAppsTest: appsdir_help_war,0,2,9,3600"),
                measures(new WLWebAppsTestJSPHelper().getWLWebAppsTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT)));
    }

    @Test
    public void failuresGiveNoMeasures() throws Exception {
        // The port goes in as text like the others; no server is started on it.
        String closed = String.valueOf(StandIn.freePort());
        assertEquals(List.of(), measures(new WLJTATestJSPHelper().getWLJTATest(
                HOST, PORT, USER, "wrong", SERVER, "t3", false, 1)));
        assertEquals(List.of(), measures(new WLJTATestJSPHelper().getWLJTATest(
                HOST, PORT, USER, PASSWORD, "NoSuchServer", "t3", false, 1)));
        assertEquals(List.of(), measures(new WLJTATestJSPHelper().getWLJTATest(
                HOST, closed, USER, PASSWORD, SERVER, "t3", false, 1)));
        // A wrong password also gives no measures on the JDBC helper, which finds its pools among
        // all MBeans.
        assertEquals(List.of(), measures(new EgurkhaJdbcTestJSPHelper().getEgurkhaJdbcTest(
                HOST, PORT, USER, "wrong", SERVER, "t3", false, 1)));
        // An unknown server name gives no line here, while ManagedServer1, which the domain knows,
        // gives a SHUTDOWN line.
        assertEquals(List.of(), measures(new WLServerTestJSPHelper().getWLServerTest(
                HOST, PORT, USER, PASSWORD, "NoSuchServer", "t3", false, 1)));
    }
}
