package com.vallator.balancer.models;

import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * Items with weights; next() draws one at random, each with the chance weight / sum of weights.
 */
public class RandomCollection<E> {

    /* map:
        running sum of the weights -> item. An item owns the range between the sum before it
        and its own sum, so a draw in [0, total) falls on it with the chance of its weight.
     */
    private final NavigableMap<Double, E> map = new TreeMap<Double, E>();
    private final Random random;
    private double total = 0;

    public RandomCollection(Random random) {
        this.random = random;
    }

    /**
     * An item without a positive weight can never be drawn, so it is not added. An item too light
     * to move the total keeps the range of the one before it.
     */
    public void add(float weight, E item) {
        if (weight > 0) {
            this.total += weight;
            this.map.putIfAbsent(this.total, item);
        }
    }

    public boolean isMapEmpty() {
        return this.map.isEmpty();
    }

    public E next() {
        return this.map.ceilingEntry(this.random.nextDouble() * this.total).getValue();
    }
}
