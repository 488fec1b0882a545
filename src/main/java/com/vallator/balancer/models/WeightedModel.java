package com.vallator.balancer.models;

/**
 * Running response-time statistics for one key. Updates are synchronized so concurrent workers do
 * not interleave.
 */
public class WeightedModel<T> {

    private final T key;

    /* count:
        incremented for each addition to the 'average' variable.
     */
    private long count;
    /* successCount:
        incremented for each addition to the 'average' variable that have a successfully response,
        so you can know how the key had performed by stats.
     */
    private long successCount;

    /* failedCount:
        incremented for each addition to the 'average' variable that has failed
         so you can know how the key had performed by stats.
     */
    private long failedCount;


    /* average:
        running average of all added weights, updated on every addition:
        average = (average * count + newValue) / (count + 1)
     */
    private float average;

    /* score:
        The final result of the Key. Default value is 1.
        After a successful response it equals the average,
        after a failed response it is 100 times the average, or 100 when the average is below 1.
     */
    private float score = 1;

    public WeightedModel(T key) {
        this.key = key;
    }

    synchronized public void calculateWeight(long newWeight, boolean successAverage) {
        // overflow protection
        if (this.count == Long.MAX_VALUE) {
            // The next average then equals the new weight alone, discarding earlier history.
            this.count = 0;
        }
        // The count is incremented before dividing. Example: average 10, count 1, new weight 30
        // gives (10*1+30)/2 = 20.
        this.average = (this.average * this.count + newWeight) / ++this.count;
        if (successAverage) {
            this.score = average;
            this.successCount += 1;
        } else {
            // The average includes both successful and failed times. Multiplying by 100 makes a
            // key whose last response failed about 100 times less likely to be picked; an average
            // below 1, the default score, counts as 1 so a fast failure never scores near 0.
            this.score = Math.max(average, 1) * 100;
            this.failedCount += 1;
        }
    }

    public float getScore() {
        return this.score;
    }

    public T getKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return "WeightedModel{" +
                "key=" + this.key +
                ", count=" + this.count +
                ", successCount=" + this.successCount +
                ", failedCount=" + this.failedCount +
                ", average=" + this.average +
                ", score=" + this.score +
                '}';
    }
}
