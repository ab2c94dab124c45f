/*
 * Lists one Job for each helper type that extends Thread, so other tests can run every helper in
 * the same way against a chosen port and password. Each Job made by job() builds a fresh helper
 * and sets the given uncaught-exception handler on it. It then calls the helper's get method on
 * the caller's own thread and returns the helper together with the list it gave. Fixed arguments
 * are StandIn's HOST, USER and SERVER, protocol "t3" and false, and the port becomes text for
 * helpers that take it as a String. The Job code itself never calls start on the helper.
 */
package com.eg;

import static com.eg.StandIn.HOST;
import static com.eg.StandIn.SERVER;
import static com.eg.StandIn.USER;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The job of every helper that works on its own thread, called on 127.0.0.1 as the sample domain's user. */
final class Jobs {
    /** One helper's job, against the given port, logging in with the given password. */
    interface Call<H extends Thread> {
        /**
         * Gets a fresh helper and the per-run port, password and timeout; every other argument is
         * fixed inside the lambda. Returns the helper method's raw list as it comes.
         */
        ArrayList call(H helper, int port, String password, long timeout);
    }

    /** A job's run: the helper, which is also its worker thread, and what the job returned. */
    static final class Run {
        /**
         * The same object that the call ran on, typed only as Thread.
         */
        final Thread worker;
        /**
         * The list the call returned, stored as given.
         */
        final ArrayList result;

        Run(Thread worker, ArrayList result) {
            this.worker = worker;
            this.result = result;
        }
    }

    /** Runs a job on a new helper whose worker hands what it throws to the given handler. */
    interface Job {
        /**
         * The handler is set on the helper before the call, so whoever starts that worker later
         * has its uncaught throwables sent there.
         */
        Run run(int port, String password, long timeout, Thread.UncaughtExceptionHandler handler);
    }

    /**
     * Not instantiable; only ALL and the nested types are used.
     */
    private Jobs() {
    }

    /**
     * Adapts a helper constructor and a Call into a Job, fixing the helper type H so that the Call
     * can use the helper's own get method.
     */
    private static <H extends Thread> Job job(Supplier<H> helper, Call<H> call) {
        return (port, password, timeout, handler) -> {
            // A new helper for each run, so no two runs share a helper instance.
            H worker = helper.get();
            // Done before the call, so the handler is in place whatever the call does with the
            // worker.
            worker.setUncaughtExceptionHandler(handler);
            // The call runs on the thread that invoked run, not on the worker. Anything it throws
            // therefore reaches that caller directly rather than the handler.
            return new Run(worker, call.call(worker, port, password, timeout));
        };
    }

    /**
     * The JNDI helpers and discovery take the port as a String. The same int then serves both
     * kinds of helper.
     */
    private static String text(int port) {
        return String.valueOf(port);
    }

    /**
     * An immutable list, one Job per helper constructor. The JMX helpers take the int port and put
     * the server name before the user; the others take the port as text and the server after the
     * password. A few jobs fix extra arguments: "NoSuchPool," for disabling JDBC profiling,
     * "queue" for JMS destinations, "OrdersPool", 0 and 100 for WLJDBCTest_DD, and an empty list
     * with false for the EJB home helpers. Both Egurkha9XTestJSPHelper and
     * EgurkhaThread9XTestJSPHelper are called through getEgurkhaThread9XTest, and the cache helper
     * through getWLEJBLockTest.
     */
    static final List<Job> ALL = List.of(
            job(DisableJDBCProfilingForDDJSPHelper::new, (h, port, password, timeout) -> h.getDisableJDBCProfilingForDD(
                    HOST, text(port), USER, password, SERVER, "t3", false, "NoSuchPool,", timeout)),
            job(Egurkha9XTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaThread9XTest(
                    HOST, port, USER, password, "t3", false, timeout)),
            job(EgurkhaEjp6JSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaEjp6Test(
                    HOST, text(port), USER, password, SERVER, "t3", false, new ArrayList(), false, timeout)),
            job(EgurkhaEjp7JSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaEjp7Test(
                    HOST, text(port), USER, password, SERVER, "t3", false, new ArrayList(), false, timeout)),
            job(EgurkhaEjp7UsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaEjp7UsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(EgurkhaEjpJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaEjpTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, new ArrayList(), false, timeout)),
            job(EgurkhaJMSDestinationTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaJMSDestinationTest(
                    HOST, port, USER, password, SERVER, "t3", false, "queue", timeout)),
            job(EgurkhaJMSTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaJMSTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(EgurkhaJdbcTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaJdbcTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(EgurkhaTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaTestStats(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(EgurkhaTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(EgurkhaThread9XTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaThread9XTest(
                    HOST, port, USER, password, "t3", false, timeout)),
            job(EgurkhaThreadJSPHelper::new, (h, port, password, timeout) -> h.getWeblogicThreadStats(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(EgurkhaThreadPoolTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaThreadPoolTest(
                    HOST, port, USER, password, "t3", false, timeout)),
            job(EgurkhaThreadUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaThreadUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(EgurkhaWorkManagerTestJSPHelper::new, (h, port, password, timeout) -> h.getEgurkhaWorkManagerTest(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLClusterTestJSPHelper::new, (h, port, password, timeout) -> h.getWLClusterTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLClusterTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLClusterTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLConnectorTestJSPHelper::new, (h, port, password, timeout) -> h.getWLConnectorTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLConnectorTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLConnectorTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLEJBCacheTestJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBLockTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLEJBCacheTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBCacheTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLEJBLockTestJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBLockTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLEJBLockTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBLockTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLEJBPoolTestJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBPoolTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLEJBPoolTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBPoolTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLEJBPoolsTestJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBPoolsTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLEJBPoolsTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBPoolsTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLEJBTransactionTestJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBTransTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLEJBTransactionTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLEJBTransactionTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLJDBCTestJSPHelper::new, (h, port, password, timeout) -> h.getWLJDBCTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLJDBCTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLJDBCTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLJDBCTest_DDJSPHelper::new, (h, port, password, timeout) -> h.getWLJDBCTest_DD(
                    HOST, text(port), USER, password, SERVER, "t3", false, "OrdersPool", 0, 100, timeout)),
            job(WLJMSTestJSPHelper::new, (h, port, password, timeout) -> h.getWLJMSTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLJMSTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLJMSTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLJTATestJSPHelper::new, (h, port, password, timeout) -> h.getWLJTATest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLJTATestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLJTATestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLJVMRockitTestJSPHelper::new, (h, port, password, timeout) -> h.getWLJrockitTestStats(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLJVMRockitTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLJVMRockitTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLJoltConnPoolTestJSPHelper::new, (h, port, password, timeout) -> h.getWLJoltConnPoolTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLSecurityTestJSPHelper::new, (h, port, password, timeout) -> h.getWLSecurityTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLSecurityTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLSecurityTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLServerTestJSPHelper::new, (h, port, password, timeout) -> h.getWLServerTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLServerTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLServerTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLServletTestJSPHelper::new, (h, port, password, timeout) -> h.getWLServletTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLServletTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLServletTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WLWebAppsTest7JSPHelper::new, (h, port, password, timeout) -> h.getWLWebAppsTest7(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLWebAppsTestJSPHelper::new, (h, port, password, timeout) -> h.getWLWebAppsTest(
                    HOST, text(port), USER, password, SERVER, "t3", false, timeout)),
            job(WLWebAppsTestUsingJMXJSPHelper::new, (h, port, password, timeout) -> h.getWLWebAppsTestUsingJMX(
                    HOST, port, SERVER, USER, password, "t3", false, timeout)),
            job(WebLogicDiscoveryHelper::new, (h, port, password, timeout) -> h.getDiscoveryData(
                    HOST, text(port), USER, password, "t3", false, timeout)));
}
