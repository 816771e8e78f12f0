// Stand-in for the AWS SDK for Android.
package com.amazonaws.retry;

public class PredefinedRetryPolicies {

    public static RetryPolicy getDynamoDBDefaultRetryPolicyWithCustomMaxRetries(int maxErrorRetry) {
        return new RetryPolicy(maxErrorRetry);
    }
}
