/*
 * Runnable scheduled by SmartLoadBalancer at a fixed delay; each run resets every key's model by
 * calling flushAllKeys on the given balancer.
 */
package com.vallator.balancer.threads;

import com.vallator.balancer.managers.SmartLoadBalancer;

public class ResetHandler implements Runnable {

    private final SmartLoadBalancer smartLoadBalancer;

    public ResetHandler(SmartLoadBalancer smartLoadBalancer) {
        this.smartLoadBalancer = smartLoadBalancer;
    }

    @Override
    public void run() {
        this.smartLoadBalancer.flushAllKeys();
    }
}
