/*
 * Runs every job in Jobs.ALL in three cases and checks what each one returns and leaves behind: a
 * wrong password, a listening socket that never answers, and a normal run against the shared
 * server. Each run hands back its worker thread and a two-element result whose first element is
 * the measure list. The tests join that thread to learn whether it ended, and they compare the
 * server's open-connection count before and after.
 */
package com.eg;

import static com.eg.StandIn.HOST;
import static com.eg.StandIn.PASSWORD;
import static com.eg.StandIn.PORT;
import static com.eg.StandIn.STAND_IN;
import static com.eg.StandIn.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** What every job rests on: its worker thread, the timeout and the connection it opens. */
public class WorkersTest {

    @Test
    public void aFailureReturnsAtOnceNotAfterTheTimeout() {
        for (Jobs.Job job : Jobs.ALL) {
            long start = System.nanoTime();
            // With a wrong password and a timeout of 30, each job must still come back in under
            // ten seconds, so the failure itself has to end the wait.
            Jobs.Run run = job.run(PORT, "wrong", 30, null);
            long millis = (System.nanoTime() - start) / 1_000_000;
            String name = run.worker.getClass().getSimpleName();
            assertTrue(name + " took " + millis + " ms", millis < 10_000);
            assertEquals(name, 2, run.result.size());
            // the discovery helper gives null for its data
            Object measures = run.result.get(0);
            assertTrue(name, measures == null || ((List) measures).isEmpty());
        }
    }

    @Test
    public void aServerThatNeverAnswersIsGivenUpOnAndItsWorkerStopped() throws Exception {
        for (Jobs.Job job : Jobs.ALL) {
            List<Throwable> thrown = new CopyOnWriteArrayList<>();
            Jobs.Run run;
            String name;
            // The socket accepts connections into its backlog of 50 but never reads or replies, so
            // each job hangs until its timeout of 1.
            try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                run = job.run(silent.getLocalPort(), PASSWORD, 1, (worker, e) -> thrown.add(e));
                name = run.worker.getClass().getSimpleName();
                assertEquals(name, 2, run.result.size());
                assertEquals(name, List.of(), run.result.get(0));
            }
            // The server has let go: a worker still running would now go on and fill its lists.
            run.worker.join(10_000);
            assertFalse(name, run.worker.isAlive());
            // The handler passed to run must have received exactly one throwable from the worker,
            // and it must be a ThreadDeath.
            assertEquals(name, 1, thrown.size());
            assertEquals(name, ThreadDeath.class, thrown.get(0).getClass());
            assertEquals(name, 2, run.result.size());
        }
    }

    @Test
    public void everyJobClosesItsConnection() throws Exception {
        for (Jobs.Job job : Jobs.ALL) {
            int before = STAND_IN.connectionCount();
            Jobs.Run run = job.run(PORT, PASSWORD, 5, null);
            // The worker may still be closing after the result comes back, so the count is
            // compared only after the worker ends.
            run.worker.join(5_000);
            assertEquals(run.worker.getClass().getSimpleName(), before, STAND_IN.connectionCount());
        }
        int before = STAND_IN.connectionCount();
        new WLServerALLTestUsingJMXJSPHelper().getWLServerALLTestUsingJMX(HOST, PORT, USER, PASSWORD, "t3", false);
        assertEquals(before, STAND_IN.connectionCount());
    }
}
