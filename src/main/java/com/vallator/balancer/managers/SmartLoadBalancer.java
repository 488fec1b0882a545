/*
 * Picks one of a set of keys at random, favouring keys with low recent response times, and learns
 * those times from callers asynchronously. Each key maps to a WeightedModel in a concurrent map.
 * addResponse and addFailedResponse queue a ScoreCalculatorHandler on a fixed worker pool, which
 * later folds the time into that model's average and score. getOptimum reads the current scores
 * without waiting for queued updates. When a reset period is given, a single-thread scheduler runs
 * ResetHandler, which returns every model to its initial state.
 */
package com.vallator.balancer.managers;

import com.vallator.balancer.models.RandomCollection;
import com.vallator.balancer.models.WeightedModel;
import com.vallator.balancer.threads.ResetHandler;
import com.vallator.balancer.threads.ScoreCalculatorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SmartLoadBalancer<T> {

    /**
     * Unit for the reset period handed to scheduleWithFixedDelay through getTimeUnit.
     */
    public enum ResetTime {Days, Hours, Minutes}

    //ConcurrentHashMap - is a hash table supporting full concurrency of retrievals and adjustable expected concurrency for updates.
    private final ConcurrentHashMap<T, WeightedModel> weightedObjectsMap = new ConcurrentHashMap<T, WeightedModel>();
    //ThreadPoolExecutor - An ExecutorService that executes each submitted task using one of possibly several pooled threads.
    private final ThreadPoolExecutor scoreCalculatorThreadPool;
    //ScheduledThreadPoolExecutor - A ThreadPoolExecutor that can additionally schedule commands to run after a given delay.
    private final ScheduledThreadPoolExecutor resetThreadPool;

    /**
     * One Random shared by every draw; java.util.Random is safe across threads, so concurrent
     * getOptimum calls can use it.
     */
    private final Random random = new Random();
    //successful response times below threshold are replaced by half of it
    private Integer threshold;

    /**
     * Here threshold stays null, so addResponse passes every time through unchanged, and with no
     * reset pool no periodic flush happens.
     */
    public SmartLoadBalancer(int workersCount) {
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, and printStatus
        // needs that type for getCompletedTaskCount.
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        this.resetThreadPool = null;
    }

    public SmartLoadBalancer(int workersCount, int threshold) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        this.resetThreadPool = null;
        // Stored one higher so that the strict less-than in addResponse also catches a time equal
        // to the given threshold: threshold 10 is stored as 11, so a time of 10 is replaced.
        this.threshold = threshold + 1;
    }

    public SmartLoadBalancer(int workersCount, long delay, ResetTime resetTime) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        this.resetThreadPool = new ScheduledThreadPoolExecutor(1);
        // The first flush comes after one delay, then one delay after each flush ends; delay 6
        // with Hours resets the models about every six hours.
        this.resetThreadPool.scheduleWithFixedDelay(new ResetHandler(this), delay, delay, getTimeUnit(resetTime));
    }

    public SmartLoadBalancer(int workersCount, long delay, ResetTime resetTime, int threshold) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        this.resetThreadPool = new ScheduledThreadPoolExecutor(1);
        this.resetThreadPool.scheduleWithFixedDelay(new ResetHandler(this), delay, delay, getTimeUnit(resetTime));
        this.threshold = threshold + 1;
    }

    public SmartLoadBalancer(int workersCount, HashMap<T, ?> weightedObjects) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        // Only the map's keys are used; its values are ignored and each key starts with a fresh
        // model of score 1.
        for (Map.Entry<T, ?> pair : weightedObjects.entrySet()) {
            this.weightedObjectsMap.put(pair.getKey(), new WeightedModel<T>(pair.getKey()));
        }
        this.resetThreadPool = null;
    }

    public SmartLoadBalancer(int workersCount, HashMap<T, ?> weightedObjects, int threshold) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        for (Map.Entry<T, ?> pair : weightedObjects.entrySet()) {
            this.weightedObjectsMap.put(pair.getKey(), new WeightedModel<T>(pair.getKey()));
        }
        this.resetThreadPool = null;
        this.threshold = threshold + 1;
    }

    public SmartLoadBalancer(int workersCount, HashMap<T, ?> weightedObjects, long delay, ResetTime resetTime) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        for (Map.Entry<T, ?> pair : weightedObjects.entrySet()) {
            this.weightedObjectsMap.put(pair.getKey(), new WeightedModel<T>(pair.getKey()));
        }
        this.resetThreadPool = new ScheduledThreadPoolExecutor(1);
        this.resetThreadPool.scheduleWithFixedDelay(new ResetHandler(this), delay, delay, getTimeUnit(resetTime));
    }

    public SmartLoadBalancer(int workersCount, HashMap<T, ?> weightedObjects, long delay, ResetTime resetTime, int threshold) {
        this.scoreCalculatorThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(workersCount);
        for (Map.Entry<T, ?> pair : weightedObjects.entrySet()) {
            this.weightedObjectsMap.put(pair.getKey(), new WeightedModel<T>(pair.getKey()));
        }
        this.resetThreadPool = new ScheduledThreadPoolExecutor(1);
        this.resetThreadPool.scheduleWithFixedDelay(new ResetHandler(this), delay, delay, getTimeUnit(resetTime));
        this.threshold = threshold + 1;
    }

    /**
     * Overwrites any existing model, so re-adding a key also discards its collected average and
     * counters.
     */
    public void addKey(T key) {
        this.weightedObjectsMap.put(key, new WeightedModel<T>(key));
    }

    public void addKeyIfAbsent(T key) {
        if (!this.weightedObjectsMap.containsKey(key)) {
            this.addKey(key);
        }
    }

    /**
     * The score goes back to 1 and all counters to 0. A key deleted meanwhile is not added back.
     */
    public void flushKeyCache(T key) {
        // replace the model of this key with a newly initialized one
        this.weightedObjectsMap.replace(key, new WeightedModel<T>(key));
    }

    /**
     * New keys are added first, then every mapped key missing from newKeys is removed; a
     * ConcurrentHashMap key set allows removal while iterating. An empty list removes all keys.
     */
    public void updateKeys(ArrayList<T> newKeys) {
        for (T key : newKeys) {
            this.addKeyIfAbsent(key);
        }
        for (T key : this.weightedObjectsMap.keySet()) {
            if (!newKeys.contains(key)) {
                this.deleteKey(key);
            }
        }
    }

    public void flushSmartLoadBalancerCache() {
        for (T key : this.weightedObjectsMap.keySet()) {
            this.flushKeyCache(key);
        }
    }

    public void deleteKey(T key) {
        this.weightedObjectsMap.remove(key);
    }

    public T getOptimum() {
        return this.getOptimumInternal(this.weightedObjectsMap.keySet());
    }

    /**
     * With no arguments the list is empty and the result is null.
     */
    public T getOptimum(T... listOfKeys) {
        return this.getOptimumInternal(Arrays.asList(listOfKeys));
    }

    public T getOptimum(Collection<T> listOfKeys) {
        return this.getOptimumInternal(listOfKeys);
    }

    /**
     * Keys not registered in weightedObjectsMap, or deleted meanwhile, are skipped.
     */
    private T getOptimumInternal(Collection<T> listOfKeys) {

        if (listOfKeys == null || listOfKeys.isEmpty())
            return null;

        // A new RandomCollection is built per call around the shared Random; weights are
        // reciprocal scores, so scores 10 and 40 give 0.1 and 0.025, a four-to-one ratio favouring
        // the faster key.
        RandomCollection<WeightedModel<T>> randomCollection = new RandomCollection<WeightedModel<T>>(this.random);
        for (T key : listOfKeys) {
            WeightedModel<T> weightedModel = this.weightedObjectsMap.get(key);
            // a key deleted meanwhile by another thread has no model and is skipped
            if (weightedModel == null)
                continue;
            // reverse score, example score=100 in failed response % =  1/100=0.01 is the prob;
            // a score of 0 gets the largest finite weight, so keys scored 0 share the draw
            randomCollection.add(Math.min(1f / weightedModel.getScore(), Float.MAX_VALUE), weightedModel);
        }

        // Null also results when every requested key was unregistered or deleted.
        if (randomCollection.isMapEmpty())
            return null;
        return randomCollection.next().getKey();
    }

    /**
     * The update runs later on a worker thread, so a getOptimum call right after may still see the
     * old score; calculateWeight is synchronized, so updates to one key from different workers
     * don't interleave.
     */
    private void addResponseInternal(T key, long responseTime, boolean successAverage) {
        //ScoreCalculatorHandler instance of runnable who is gonna calculate weight in the future thrugh another thread.
        this.scoreCalculatorThreadPool.execute(new ScoreCalculatorHandler<T>(this.weightedObjectsMap, key, responseTime, successAverage));
    }

    /**
     * With threshold 10 (stored as 11), a success in 7 ms is recorded as 11 / 2 = 5 by integer
     * division, while 11 ms and above are kept, so all very fast responses count the same.
     */
    public void addResponse(T key, long responseTime) {
        if (this.threshold != null) {
            if (responseTime < this.threshold) {
                responseTime = this.threshold / 2;
            }
        }
        this.addResponseInternal(key, responseTime, true);
    }

    /**
     * Failures skip the threshold substitution; the worker sets the score to 100 times the running
     * average.
     */
    public void addFailedResponse(T key, long responseTime) {
        addResponseInternal(key, responseTime, false);
    }

    /**
     * Blocks until queued score updates have run; the scheduler is stopped afterwards, and by
     * default a ScheduledThreadPoolExecutor cancels its periodic reset on shutdown.
     */
    public void shutdown() throws InterruptedException {
        this.scoreCalculatorThreadPool.shutdown();
        this.scoreCalculatorThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        if (this.resetThreadPool != null) {
            this.resetThreadPool.shutdown();
            this.resetThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        }
    }

    /**
     * The reset count reads 0 when no reset period was configured.
     */
    public String printStatus() {
        return weightedObjectsMap.toString() + " || scoreCalculatorThreadPool.getCompletedTaskCount=" + scoreCalculatorThreadPool.getCompletedTaskCount() + " || resetThreadPool.getCompletedTaskCount=" + (resetThreadPool != null ? resetThreadPool.getCompletedTaskCount() : 0L);
    }

    /**
     * Runs on the scheduler thread while workers may still be updating models; an update that runs
     * after its key's replacement lands on the fresh model.
     */
    public void flushAllKeys() {
        for (T key : this.weightedObjectsMap.keySet()) {
            this.flushKeyCache(key);
        }
    }

    private TimeUnit getTimeUnit(ResetTime resetTime) {
        if (null != resetTime) {
            switch (resetTime) {
                case Days:
                    return TimeUnit.DAYS;
                case Hours:
                    return TimeUnit.HOURS;
                case Minutes:
                    return TimeUnit.MINUTES;
            }
        }
        // Reached only for a null resetTime, since the switch covers all three constants.
        return TimeUnit.HOURS;
    }
}
