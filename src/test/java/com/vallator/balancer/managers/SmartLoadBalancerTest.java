/*
 * Tests SmartLoadBalancer through its public calls and reads each outcome back from the text
 * printStatus returns. Each test queues responses, then calls shutdown before reading status, so
 * the asserts see every update the worker pool has applied. Picking tests draw a thousand times
 * and check counts against loose bounds, because picks are random. The two handler classes are run
 * directly on the calling thread, so a test need not wait on a pool or a schedule.
 */
package com.vallator.balancer.managers;

import com.vallator.balancer.models.WeightedModel;
import com.vallator.balancer.threads.ResetHandler;
import com.vallator.balancer.threads.ScoreCalculatorHandler;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class SmartLoadBalancerTest {

    /**
     * Builds the key map the constructors take; only the keys matter here, so every value is null.
     */
    private static HashMap<String, Object> keys(String... names) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String name : names) {
            map.put(name, null);
        }
        return map;
    }

    /**
     * Tail of the status text for a key with no recorded responses, whose score starts at 1.0;
     * appended to "key=x", it shows that x was just added or reset.
     */
    private static final String FRESH = ", count=0, successCount=0, failedCount=0, average=0.0, score=1.0}";

    @Test
    void managesKeys() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a", "b"));
        balancer.addResponse("a", 10);
        balancer.shutdown();
        // Adding a key that exists must keep its stats, which the count=1 check below confirms.
        balancer.addKeyIfAbsent("a");
        balancer.addKey("c");
        balancer.deleteKey("b");
        String status = balancer.printStatus();
        assertTrue(status.contains("key=a, count=1,"), status);
        assertTrue(status.contains("key=c" + FRESH), status);
        assertFalse(status.contains("key=b"), status);

        // Replacing the key list keeps the stats of a kept key, adds a new key fresh and drops any
        // key not listed.
        balancer.updateKeys(new ArrayList<String>(List.of("a", "d")));
        status = balancer.printStatus();
        assertTrue(status.contains("key=a, count=1,") && status.contains("key=d" + FRESH), status);
        assertFalse(status.contains("key=c"), status);
    }

    @Test
    void picksLowScoresMostOftenAndOnlyFromTheKeysGiven() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a", "b"));
        balancer.addFailedResponse("b", 1);
        balancer.shutdown();
        int picksOfA = 0;
        for (int i = 0; i < 1000; i++) {
            picksOfA += "a".equals(balancer.getOptimum()) ? 1 : 0;
            assertEquals("b", balancer.getOptimum("b"));
            assertEquals("b", balancer.getOptimum(List.of("b")));
        }
        // With "a" at score 1 and the failed "b" far higher, nearly every pick goes to "a"; the
        // bound of 900 leaves room for random spread around the expected 990.
        assertTrue(picksOfA > 900, "a picked " + picksOfA + " times of 1000, expected about 990");
        // An empty candidate list gives null, as does a balancer built with no keys at all.
        assertNull(balancer.getOptimum(List.of()));
        balancer.deleteKey("b");
        // A deleted key is skipped even when named as a candidate.
        assertEquals("a", balancer.getOptimum("a", "b"));
        assertNull(new SmartLoadBalancer<String>(1).getOptimum());
    }

    @Test
    void scoresOfZeroShareEveryPickAndANegativeOneIsNeverPicked() throws InterruptedException {
        // "one" never gets a response, so it keeps score 1.0, yet the assert in the loop checks it
        // is never picked while keys of score zero exist.
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("zero", "alsoZero", "one", "negative"));
        balancer.addResponse("zero", 0);
        balancer.addResponse("alsoZero", 0);
        balancer.addResponse("negative", -5);
        balancer.shutdown();
        int picksOfZero = 0;
        for (int i = 0; i < 1000; i++) {
            String picked = balancer.getOptimum();
            assertTrue(picked.equals("zero") || picked.equals("alsoZero"), picked);
            picksOfZero += picked.equals("zero") ? 1 : 0;
        }
        // The two zero keys split the picks about evenly, so 300 to 700 of 1000 is a wide margin
        // around 500.
        assertTrue(picksOfZero > 300 && picksOfZero < 700, "zero picked " + picksOfZero + " times of 1000, expected about 500");
        // A negative score can't be picked even when it is the only candidate.
        assertNull(balancer.getOptimum("negative"));
    }

    @Test
    void successfulResponsesScoreTheRunningAverage() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a"));
        balancer.addResponse("a", 10);
        balancer.addResponse("a", 30);
        balancer.shutdown();
        String status = balancer.printStatus();
        // The average of 10 and 30 is 20, and with no failures the score equals the average.
        assertTrue(status.contains("key=a, count=2, successCount=2, failedCount=0, average=20.0, score=20.0}"), status);
        // a response still queued when its key is deleted is dropped on the worker
        new ScoreCalculatorHandler<String>(new ConcurrentHashMap<String, WeightedModel>(), "deleted", 10, true).run();
    }

    @Test
    void thresholdHalvesSuccessfulTimesUpToItButNotFailures() throws InterruptedException {
        // With a threshold of 10, times 0 and 10 both count as 5, 11 stays 11, and the failed time
        // of 2 is kept as 2 but scores 200.
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("zero", "ten", "eleven", "failed"), 10);
        balancer.addResponse("zero", 0);
        balancer.addResponse("ten", 10);
        balancer.addResponse("eleven", 11);
        balancer.addFailedResponse("failed", 2);
        balancer.shutdown();
        String status = balancer.printStatus();
        assertTrue(status.contains("key=zero, count=1, successCount=1, failedCount=0, average=5.0, score=5.0}"), status);
        assertTrue(status.contains("key=ten, count=1, successCount=1, failedCount=0, average=5.0, score=5.0}"), status);
        assertTrue(status.contains("key=eleven, count=1, successCount=1, failedCount=0, average=11.0, score=11.0}"), status);
        assertTrue(status.contains("key=failed, count=1, successCount=0, failedCount=1, average=2.0, score=200.0}"), status);
    }

    @Test
    void failedResponseScoresAHundredTimesTheAverage() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a"));
        balancer.addResponse("a", 10);
        balancer.addFailedResponse("a", 30);
        balancer.addKey("fast");
        balancer.addFailedResponse("fast", 0);
        balancer.shutdown();
        String status = balancer.printStatus();
        // One success at 10 and one failure at 30 average 20; the failure makes the score 2000, a
        // hundred times that.
        assertTrue(status.contains("key=a, count=2, successCount=1, failedCount=1, average=20.0, score=2000.0}"), status);
        // A failure with time 0 still scores 100 rather than 0, so a failing key can't end up with
        // a score of zero.
        assertTrue(status.contains("key=fast, count=1, successCount=0, failedCount=1, average=0.0, score=100.0}"), status);
    }

    @Test
    void flushesResetOneKeyOrAll() throws InterruptedException {
        // Both flush-all methods go through the same loop body, each on a new balancer.
        List<Consumer<SmartLoadBalancer<String>>> flushesOfAll =
                List.of(SmartLoadBalancer::flushSmartLoadBalancerCache, SmartLoadBalancer::flushAllKeys);
        for (Consumer<SmartLoadBalancer<String>> flushAll : flushesOfAll) {
            SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a", "b", "c"));
            balancer.addResponse("a", 10);
            balancer.addResponse("b", 10);
            balancer.shutdown();
            balancer.flushKeyCache("a");
            balancer.deleteKey("c");
            // Flushing a deleted key must not bring it back, checked by the assertFalse below.
            balancer.flushKeyCache("c");
            String status = balancer.printStatus();
            assertTrue(status.contains("key=a" + FRESH) && status.contains("key=b, count=1,"), status);
            assertFalse(status.contains("key=c"), status);
            flushAll.accept(balancer);
            assertTrue(balancer.printStatus().contains("key=b" + FRESH), balancer.printStatus());
        }
    }

    @Test
    void scheduledResetSetsEveryKeyBackToScoreOne() throws InterruptedException {
        SmartLoadBalancer<String> balancer =
                new SmartLoadBalancer<String>(1, keys("a", "b"), 1, SmartLoadBalancer.ResetTime.Minutes, 10);
        balancer.addResponse("a", 50);
        balancer.addFailedResponse("b", 50);
        balancer.shutdown();
        // Running the reset handler at once stands in for waiting on the scheduled reset, which is
        // set to minutes.
        new ResetHandler(balancer).run();
        String status = balancer.printStatus();
        assertTrue(status.contains("key=a" + FRESH) && status.contains("key=b" + FRESH), status);
    }

    @Test
    void printStatusShowsKeysAndCompletedTasks() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(1, keys("a"));
        balancer.addResponse("a", 10);
        balancer.addResponse("a", 10);
        balancer.shutdown();
        // Each addResponse counts as one completed score task, giving 2; no reset has run, so the
        // reset pool shows 0.
        assertEquals("{a=WeightedModel{key=a, count=2, successCount=2, failedCount=0, average=10.0, score=10.0}}"
                        + " || scoreCalculatorThreadPool.getCompletedTaskCount=2 || resetThreadPool.getCompletedTaskCount=0",
                balancer.printStatus());
    }

    @Test
    void shutdownAppliesQueuedUpdatesThenRefusesNewOnes() throws InterruptedException {
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(2, keys("a"));
        for (int i = 0; i < 1000; i++) {
            balancer.addResponse("a", 10);
        }
        balancer.shutdown();
        // All 1000 queued updates are applied by the time shutdown returns, even across two
        // workers.
        assertTrue(balancer.printStatus().contains("key=a, count=1000,"), balancer.printStatus());
        // After shutdown the pool refuses new work, so a further response throws instead of being
        // dropped quietly.
        assertThrows(RejectedExecutionException.class, () -> balancer.addResponse("a", 10));
    }
}
