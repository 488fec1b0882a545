package com.vallator.balancer.threads;

import com.vallator.balancer.models.WeightedModel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The model is looked up when the task runs, not when it is submitted. An update therefore lands
 * on whatever model is mapped then, and is dropped when the key has been deleted meanwhile.
 */
public class ScoreCalculatorHandler<T> implements Runnable {

    private final ConcurrentHashMap<T, WeightedModel> weightedObjectsMap;

    private final T key;
    private final long responseTime;
    private final boolean successAverage;

    public ScoreCalculatorHandler(ConcurrentHashMap<T, WeightedModel> weightedObjectsMap, T key, long responseTime, boolean successAverage) {
        this.weightedObjectsMap = weightedObjectsMap;
        this.key = key;
        this.responseTime = responseTime;
        this.successAverage = successAverage;
    }

    @Override
    public void run() {
        WeightedModel weightedModel = this.weightedObjectsMap.get(this.key);
        if (weightedModel != null) {
            weightedModel.calculateWeight(this.responseTime, this.successAverage);
        }
    }
}
