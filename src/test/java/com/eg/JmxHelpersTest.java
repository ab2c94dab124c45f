/*
 * Checks each JMX-path helper by calling its get method on StandIn's HOST with the shared user,
 * password and server name. Every call passes protocol "t3" and false, and the result goes through
 * StandIn.measures before it is compared with exact expected lines. Where a line holds values that
 * vary between runs, the test matches a regular expression instead. The discovery tests check the
 * first element of getDiscoveryData, and one of them starts its own StandInServer on a free port
 * from a temporary domain file. The last test expects nothing back when the password, server name
 * or port is wrong.
 */
package com.eg;

import static com.eg.StandIn.HOST;
import static com.eg.StandIn.PASSWORD;
import static com.eg.StandIn.PORT;
import static com.eg.StandIn.SERVER;
import static com.eg.StandIn.USER;
import static com.eg.StandIn.measures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

/** The JMX-path jobs against the stand-in server and stubs/sample-domain.ini. */
public class JmxHelpersTest {
    /**
     * Timeout handed to every call in this class except getWLServerALLTestUsingJMX, whose
     * signature takes none.
     */
    private static final long TIMEOUT = 5;

    @Test
    public void workManagerTotalsAndCallerMemory() {
        // Egurkha9XTestJSPHelper takes the port as an int and no server name, unlike most of the
        // JMX helpers here.
        List<String> lines = measures(new Egurkha9XTestJSPHelper().getEgurkhaThread9XTest(
                HOST, PORT, USER, PASSWORD, "t3", false, TIMEOUT));
        // pending 2 + 1; completed per work manager
        assertEquals(1, lines.size());
        // The first field is that pending sum, 3, and each |name#count pair gives a work manager
        // with its completed count (150 and 7). The two trailing fields need only be one or more
        // digits. The pipes are escaped because | means alternation in a regex. The line is also
        // the assertion message, so a mismatch prints what came back.
        assertTrue(lines.get(0), lines.get(0).matches("eGurkhaNEWPERF:3,\\|default#150\\|shopWorkManager#7,\\d+,\\d+"));
    }

    /**
     * Each expected line names the bean under its shop/ prefix and gives its kind as a word, in
     * the order catalog, cart, orders.
     */
    @Test
    public void ejbLinesByKindUsingJmx() {
        // The entity bean "account" gives no line here.
        assertEquals(List.of(
                "eGurkhaWLEJB:shop/catalog,Stateless Session,500,4,1,0,2,1,7,3",
                "eGurkhaWLEJB:shop/cart,Stateful Session,80,2,0,25,8,3,0,0",
                "eGurkhaWLEJB:shop/orders,Message,61,3,2,0,0,0,4,1"),
                measures(new EgurkhaEjp7UsingJMXJSPHelper().getEgurkhaEjp7UsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    /**
     * The helper's list holds a "<BR>" entry ahead of the destination line, and the test expects
     * measures to keep it. The destination values come back as doubles, hence every .0.
     */
    @Test
    public void jmsDestinationsOfTheAskedTypeOnly() {
        // "queue" matches DestinationType "Queue"; the topic is left out.
        assertEquals(List.of("<BR>", "eGurkhaNEWPERF:JMSServer1!OrdersQueue,9.0,1.0,2.0,0.0,3072.0,256.0,2.0"),
                measures(new EgurkhaJMSDestinationTestJSPHelper().getEgurkhaJMSDestinationTest(
                        HOST, PORT, USER, PASSWORD, SERVER, "t3", false, "queue", TIMEOUT)));
    }

    @Test
    public void executeQueueTotalsUsingJmx() {
        // Same shape as the work manager totals, with execute queues in place of work managers.
        List<String> lines = measures(new EgurkhaTestUsingJMXJSPHelper().getEgurkhaTestUsingJMX(
                HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT));
        assertEquals(1, lines.size());
        // The queue pairs must come Default before HTTP; the JNDI version of this test expects
        // HTTP first, so the pattern is order-sensitive.
        assertTrue(lines.get(0), lines.get(0).matches(
                "eGurkhaNEWPERF:2,\\|weblogic.kernel.Default#340\\|weblogic.admin.HTTP#15,\\d+,\\d+"));
    }

    /**
     * The work manager lines hold -5 and -5.0 in their second and third fields, where the pool
     * line has 2 and 50.0. The 50.0 is 3 busy of 6 threads, times 100.
     */
    @Test
    public void workManagersThenThreadPoolUtilisation() {
        // busy = 6 total - (2 idle + 1 standby) = 3, so 50% of the pool
        assertEquals(List.of(
                "eGurkhaWLTHREAD:default,-5,-5.0,2,150",
                "eGurkhaWLTHREAD:shopWorkManager,-5,-5.0,1,7",
                "eGurkhaWLTHREAD:ThreadPool,2,50.0,4,900"),
                measures(new EgurkhaThread9XTestJSPHelper().getEgurkhaThread9XTest(
                        HOST, PORT, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    /**
     * The expected line ends in two spaces, which must match exactly. Its first two fields are the
     * four [ACTIVE] names and the six threads.
     */
    @Test
    public void threadPoolCountsActiveThreadsByName() {
        // four of the six thread names start with [ACTIVE]
        assertEquals(List.of("eGurkhaThreadPool:4,6,2,1,1,3,12.5  "),
                measures(new EgurkhaThreadPoolTestJSPHelper().getEgurkhaThreadPoolTest(
                        HOST, PORT, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    /**
     * The percentage is busy over total times 100: 3 / 4 gives 75.0, and 0 / 2 gives 0.0.
     */
    @Test
    public void executeQueueUtilisationUsingJmx() {
        // 3 of 4 threads busy; 0 of 2
        assertEquals(List.of(
                "eGurkhaWLTHREAD:weblogic.kernel.Default,1,75.0,2,340",
                "eGurkhaWLTHREAD:weblogic.admin.HTTP,2,0.0,0,15"),
                measures(new EgurkhaThreadUsingJMXJSPHelper().getEgurkhaThreadUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void workManagersFoundByQuery() {
        // The test does not fix the helper's line order, so the lines are sorted before they are
        // compared; sorted works on a copy.
        assertEquals(List.of(
                "eGurkhaWorkManager:shop,default,150,2,0",
                "eGurkhaWorkManager:shop,shopWorkManager,7,1,1"),
                sorted(measures(new EgurkhaWorkManagerTestJSPHelper().getEgurkhaWorkManagerTest(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT))));
    }

    @Test
    public void clusterUsingJmx() {
        // The JNDI cluster test expects this same line, so the two paths must report the same
        // cluster values.
        assertEquals(List.of("WLClusterTest:2,40,38,1,2,3,5"),
                measures(new WLClusterTestUsingJMXJSPHelper().getWLClusterTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void connectorPoolsUsingJmx() {
        // Expects the same line as the JNDI connector test.
        assertEquals(List.of("WLConnectorTest:eis/LedgerPool,2,5,14,4,90,1,8,10,3,10"),
                measures(new WLConnectorTestUsingJMXJSPHelper().getWLConnectorTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbCacheOfStatefulBeansUsingJmx() {
        // Only the stateful bean cart appears here; the JNDI cache helper also lists the entity
        // bean account.
        assertEquals(List.of("WLEJBCacheTest:cart,11,9,25,300,320"),
                measures(new WLEJBCacheTestUsingJMXJSPHelper().getWLEJBCacheTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbLockingOfStatefulBeansUsingJmx() {
        // Only cart has a locking line on both paths.
        assertEquals(List.of("WLEJBLockTest:cart,6,420,3,8"),
                measures(new WLEJBLockTestUsingJMXJSPHelper().getWLEJBLockTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbPoolOfStatelessBeansUsingJmx() {
        // Only catalog appears here, while the JNDI pool helper also lists account and orders.
        assertEquals(List.of("WLEJBPoolTest:catalog,3,7,1,2"),
                measures(new WLEJBPoolTestUsingJMXJSPHelper().getWLEJBPoolTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbPoolsWithAccessCountsUsingJmx() {
        // The first four fields equal the WLEJBPoolTest line for catalog; the last three are the
        // added access counts.
        assertEquals(List.of("WLEJBPoolsTest:catalog,3,7,1,2,900,12,4"),
                measures(new WLEJBPoolsTestUsingJMXJSPHelper().getWLEJBPoolsTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void ejbTransactionsOfEveryBeanUsingJmx() {
        // Every bean appears, account included, in the order catalog, cart, orders, account, not
        // sorted by name as on the JNDI path.
        assertEquals(List.of(
                "WLEJBTransactionTest:catalog,500,4,1",
                "WLEJBTransactionTest:cart,80,2,0",
                "WLEJBTransactionTest:orders,61,3,2",
                "WLEJBTransactionTest:account,33,0,0"),
                measures(new WLEJBTransactionTestUsingJMXJSPHelper().getWLEJBTransactionTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void dataSourcesWithMaxCapacityFromTheirSystemResource() {
        // The fifth field is the state as a word ("Running"), where the JNDI JDBC line has a
        // boolean.
        assertEquals(List.of("WLJDBCTest:OrdersDS,2,15,4,Running,0,60,110,1,9,5,3"),
                measures(new WLJDBCTestUsingJMXJSPHelper().getWLJDBCTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void jmsServersUsingJmx() {
        assertEquals(List.of("WLJMSTest:JMSServer1,20480,4096,512,8192,350,12,3,40,2,2,1,1"),
                measures(new WLJMSTestUsingJMXJSPHelper().getWLJMSTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void jtaUsingJmx() {
        assertEquals(List.of("WLJTATest:3,1,2,1,0,4,700,0,7,707"),
                measures(new WLJTATestUsingJMXJSPHelper().getWLJTATestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void jrockitHeapUsingJmx() {
        // The second and third values sum to the first: 201326592 + 335544320 = 536870912.
        assertEquals(List.of("WLJrockitTest:536870912,201326592,335544320,67108864,85,1450,0.25"),
                measures(new WLJVMRockitTestUsingJMXJSPHelper().getWLJVMRockitTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void stateOfEveryServerInTheDomain() {
        // This helper takes neither a server name nor a timeout, and gives one name#state line per
        // server in the domain.
        assertEquals(List.of("WLServerALLTest:AdminServer#RUNNING", "WLServerALLTest:ManagedServer1#SHUTDOWN"),
                measures(new WLServerALLTestUsingJMXJSPHelper().getWLServerALLTestUsingJMX(
                        HOST, PORT, USER, PASSWORD, "t3", false)));
    }

    @Test
    public void serverUsingJmx() {
        assertEquals(List.of("WLServerTest:RUNNING,3,120"),
                measures(new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void servletsUnderTheirContextPath() {
        // "*.jsp" is passed over, and so is the web app whose name does not start with AdminServer.
        assertEquals(List.of("WLServletTest:/shop/CartServlet,250,2,3600,300,1", "WLServletTest:/shop/status,9,0,45,45,0"),
                measures(new WLServletTestUsingJMXJSPHelper().getWLServletTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void webAppsWithoutTheirLeadingUnderscore() {
        // Each expected line keeps a space after the colon. The last field is 60 and 3600 here,
        // where WLWebAppsTest7JSPHelper gives -5.
        assertEquals(List.of("WLWebAppsTest: AdminServer_/shop,12,40,530,60", "WLWebAppsTest: appsdir_help_war,0,2,9,3600"),
                measures(new WLWebAppsTestUsingJMXJSPHelper().getWLWebAppsTestUsingJMX(
                        HOST, PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
    }

    @Test
    public void discoveryListsTheAdminServersDomain() {
        // The SSL port replaces the listen port where there is one; a blank address is the host.
        String servers = "AdminServer_127.0.0.1_7002:127.0.0.1,7002,AdminServer,true"
                + "~*~ManagedServer1_127.0.0.1_7003:127.0.0.1,7003,ManagedServer1,false";
        // getDiscoveryData takes the port as text. Its first element holds every server as
        // name_address_port:address,port,name,flag, with "~*~" between servers.
        assertEquals(servers, new WebLogicDiscoveryHelper().getDiscoveryData(
                HOST, String.valueOf(PORT), USER, PASSWORD, "t3", false, TIMEOUT).get(0));
        // "https" is taken as t3s
        assertEquals(servers, new WebLogicDiscoveryHelper().getDiscoveryData(
                HOST, String.valueOf(PORT), USER, PASSWORD, "https", false, TIMEOUT).get(0));
    }

    @Test
    public void discoveryPassesOverAServerWithNoListenAddress() throws Exception {
        // The temporary file uses the same key = value lines under one [section] per MBean name.
        // This lets the test give one server the ListenAddress text null.
        Path domain = Files.createTempFile("domain", ".ini");
        Files.writeString(domain, String.join("\n",
                "user = weblogic", "password = welcome1",
                "[com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean]",
                "DomainConfiguration = <com.bea:Name=mydomain,Type=Domain>",
                "AdminServerHost = 127.0.0.1", "AdminServerListenPort = 7001",
                "[com.bea:Name=mydomain,Type=Domain]",
                "Servers = [<com.bea:Name=Unaddressed,Type=Server>, <com.bea:Name=AdminServer,Type=Server>]",
                "[com.bea:Name=Unaddressed,Type=Server]", "ListenAddress = null", "ListenPort = 7005",
                "[com.bea:Name=AdminServer,Type=Server]", "ListenAddress = 127.0.0.1", "ListenPort = 7001",
                "[com.bea:Name=AdminServer,Type=ServerRuntime]", "State = RUNNING",
                "AdminServerHost = 127.0.0.1", "AdminServerListenPort = 7001"));
        // A separate free port keeps this server apart from the shared one at StandIn.PORT.
        int port = StandIn.freePort();
        StandInServer server = StandInServer.start(port, domain);
        try {
            assertEquals("Unaddressed_127.0.0.1_7005:127.0.0.1,7005,Unaddressed,false"
                    + "~*~AdminServer_127.0.0.1_7001:127.0.0.1,7001,AdminServer,false",
                    new WebLogicDiscoveryHelper().getDiscoveryData(
                            HOST, String.valueOf(port), USER, PASSWORD, "t3", false, TIMEOUT).get(0));
        } finally {
            // The finally block stops the server and deletes the file even when the assertion
            // fails, so no listener or temporary file outlives the test.
            server.stop();
            Files.delete(domain);
        }
    }

    @Test
    public void failuresGiveNoMeasures() throws Exception {
        // No server is started on this port in this test.
        int closed = StandIn.freePort();
        assertEquals(List.of(), measures(new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(
                HOST, PORT, SERVER, USER, "wrong", "t3", false, TIMEOUT)));
        assertEquals(List.of(), measures(new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(
                HOST, PORT, "NoSuchServer", USER, PASSWORD, "t3", false, TIMEOUT)));
        assertEquals(List.of(), measures(new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(
                HOST, closed, SERVER, USER, PASSWORD, "t3", false, TIMEOUT)));
        assertEquals(List.of(), measures(new WLServerALLTestUsingJMXJSPHelper().getWLServerALLTestUsingJMX(
                HOST, PORT, USER, "wrong", "t3", false)));
        // Discovery reports a failure as a null first element rather than an empty list, so get(0)
        // must still find an element.
        assertNull(new WebLogicDiscoveryHelper().getDiscoveryData(
                HOST, String.valueOf(PORT), USER, "wrong", "t3", false, TIMEOUT).get(0));
        assertNull(new WebLogicDiscoveryHelper().getDiscoveryData(
                HOST, String.valueOf(closed), USER, PASSWORD, "t3", false, TIMEOUT).get(0));
    }

    /**
     * Sorts a copy in natural String order, because a null comparator means natural order. The
     * given list is left as it was, and sorting a copy means an unmodifiable input is not a
     * problem.
     */
    private static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<>(lines);
        copy.sort(null);
        return copy;
    }
}
