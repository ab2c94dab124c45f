/*
 * Checks the JDBC statement-profile and security-realm jobs end to end against the server that
 * StandIn starts once for the run, reading only the measure list of each helper's result through
 * StandIn.measures. The profile tests call WLJDBCTest_DDJSPHelper with a pool name, a count of
 * profiles already seen and a cut-off of 100, and compare the exact lines. The disabling test
 * empties BillingPool, which stays empty on the shared server, so no other test here reads that
 * pool. The two security tests expect identical lines from the plain helper and the JMX helper.
 */
package com.eg;

import static com.eg.StandIn.HOST;
import static com.eg.StandIn.PASSWORD;
import static com.eg.StandIn.SERVER;
import static com.eg.StandIn.USER;
import static com.eg.StandIn.measures;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The jobs that call operations: JDBC statement profiles and the security realm's users. */
public class ProfilesAndSecurityTest {
    /**
     * The profile and security helpers take the port as a String, while the JMX helper takes
     * StandIn.PORT as an int.
     */
    private static final String PORT = String.valueOf(StandIn.PORT);
    private static final long TIMEOUT = 5;
    /**
     * These are the expected lines after the counts line: a header, whose trailing space is part
     * of the expected text, then one name:locked:failures:last-failure row per user, in this
     * order.
     */
    private static final List<String> USERS = List.of(
            "LockoutInformation#User:IsLocked(True|false):LoginFailureCount(Number):LastLoginFailure(InMilliSeconds) ",
            "weblogic:false:0:0",
            "alice:true:5:1765960800000",
            "bob:false:1:1765900000000");

    /**
     * Runs the profile job on one pool with a cut-off of 100 and keeps only the measure list.
     * lastProfileCount is the number of the pool's profiles already seen, so 0 reads all of them.
     */
    private static List<String> profiles(String pool, int lastProfileCount) {
        return measures(new WLJDBCTest_DDJSPHelper().getWLJDBCTest_DD(
                HOST, PORT, USER, PASSWORD, SERVER, "t3", false, pool, lastProfileCount, 100, TIMEOUT));
    }

    @Test
    public void slowestStatementsAboveTheCutOff() {
        List<String> lines = profiles("OrdersPool", 0);
        assertEquals(List.of("Total pools 2", "PoolName : BillingPool<br>", "PoolName : OrdersPool<br>",
                "WLJDBCTest_DD:14", "Profiles length is : 14"), lines.subList(0, 5));
        // Entries 0 to 4 are the header, and entries 5 to 18 hold one "text : time<br>" line for
        // each of the 14 profiles. The measures start at entry 19, so entry 5 is the first
        // profile, which took 120.
        assertEquals("select * from orders where id = ? : 120<br>", lines.get(5));
        // Eleven profiles take more than 100: "commit" at 101 falls out of the ten; on a tie the
        // earlier profile stays ahead; 100 itself is not above the cut-off.
        assertEquals(List.of(
                "WLJDBCTest_DD:900:$:select * from customers where name like ?:$:A%",
                "WLJDBCTest_DD:640:$:select * from orders where customer = ?:$:3",
                "WLJDBCTest_DD:450:$:update orders set status = ? where id = ?:$:SHIPPED,42",
                "WLJDBCTest_DD:450:$:update stock set qty = qty - ? where item = ?:$:1,77",
                "WLJDBCTest_DD:330:$:select * from invoices where month = ?:$:2026-11",
                "WLJDBCTest_DD:300:$:insert into audit values (?, ?):$:7,login",
                "WLJDBCTest_DD:210:$:select * from prices where item in (?, ?):$:77,78",
                "WLJDBCTest_DD:175:$:select * from shipments where order_id = ?:$:42",
                "WLJDBCTest_DD:150:$:delete from cart where session = ?:$:s-19",
                "WLJDBCTest_DD:120:$:select * from orders where id = ?:$:42"), lines.subList(19, lines.size()));
    }

    @Test
    public void onlyTheProfilesAfterTheLastCount() {
        // With 10 profiles already seen, only the last 4 of the 14 are listed. The one at 100 is
        // not above the cut-off, so three measures follow, slowest first.
        assertEquals(List.of("Total pools 2", "PoolName : BillingPool<br>", "PoolName : OrdersPool<br>",
                "WLJDBCTest_DD:14", "Profiles length is : 4",
                "select * from orders where customer = ? : 640<br>",
                "select * from invoices where month = ? : 330<br>",
                "select 1 from dual : 100<br>",
                "select * from shipments where order_id = ? : 175<br>",
                "WLJDBCTest_DD:640:$:select * from orders where customer = ?:$:3",
                "WLJDBCTest_DD:330:$:select * from invoices where month = ?:$:2026-11",
                "WLJDBCTest_DD:175:$:select * from shipments where order_id = ?:$:42"), profiles("OrdersPool", 10));
    }

    @Test
    public void disablingProfilingEmptiesOnlyTheNamedPools() {
        // Only names followed by a comma count, so OrdersPool keeps its profiles.
        assertEquals(List.of(), measures(new DisableJDBCProfilingForDDJSPHelper().getDisableJDBCProfilingForDD(
                HOST, PORT, USER, PASSWORD, SERVER, "t3", false, "BillingPool,OrdersPool", TIMEOUT)));
        // After the reset BillingPool has no profiles, so its listing stops after the count. This
        // state lasts for the rest of the run, because every test shares the same server.
        assertEquals(List.of("Total pools 2", "PoolName : BillingPool<br>", "WLJDBCTest_DD:0", "Profiles length is : 0"),
                profiles("BillingPool", 0));
        // Entry 3 is the profile count, which is still 14 for OrdersPool.
        assertEquals("WLJDBCTest_DD:14", profiles("OrdersPool", 0).get(3));
    }

    @Test
    public void lockoutCountsAndUsers() {
        List<String> lines = measures(new WLSecurityTestJSPHelper().getWLSecurityTest(
                HOST, PORT, USER, PASSWORD, SERVER, "t3", false, TIMEOUT));
        // This is the counts line, and its numbers are compared only as text.
        assertEquals("WLServerSecurity:7,2,1,3,4,5", lines.get(0));
        assertEquals(USERS, lines.subList(1, lines.size()));
    }

    @Test
    public void lockoutCountsAndUsersUsingJmx() {
        // The JMX helper takes the port as an int and the server name before the user and
        // password, unlike the other helpers.
        List<String> lines = measures(new WLSecurityTestUsingJMXJSPHelper().getWLSecurityTestUsingJMX(
                HOST, StandIn.PORT, SERVER, USER, PASSWORD, "t3", false, TIMEOUT));
        assertEquals("WLServerSecurity:7,2,1,3,4,5", lines.get(0));
        assertEquals(USERS, lines.subList(1, lines.size()));
    }
}
