// Stand-in for the AWS SDK for Android: how often a failed request is retried.
package com.amazonaws.retry;

public class RetryPolicy {

    private final int maxErrorRetry;

    /**
     * The SDK constructor also takes a retry condition and a backoff strategy.
     */
    public RetryPolicy(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }
}
