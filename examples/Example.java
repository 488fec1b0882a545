import com.vallator.balancer.managers.SmartLoadBalancer;

import java.util.HashMap;

/**
 * Balances calls over three servers: the slow one and the failing one are picked less often.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        HashMap<String, Object> servers = new HashMap<String, Object>();
        servers.put("server-a", null);
        servers.put("server-b", null);
        servers.put("server-c", null);
        // two score workers; successful times under 20 ms count as 10 ms
        SmartLoadBalancer<String> balancer = new SmartLoadBalancer<String>(2, servers, 20);

        balancer.addResponse("server-a", 12);
        balancer.addResponse("server-b", 80);
        balancer.addFailedResponse("server-c", 30);
        // scores are updated on the worker pool; give it a moment before picking
        Thread.sleep(200);

        HashMap<String, Integer> picks = new HashMap<String, Integer>();
        for (int i = 0; i < 1000; i++) {
            picks.merge(balancer.getOptimum(), 1, Integer::sum);
        }
        System.out.println("picks of 1000: " + picks);
        System.out.println("picked from server-b and server-c: " + balancer.getOptimum("server-b", "server-c"));
        System.out.println(balancer.printStatus());
        balancer.shutdown();
    }
}
