// Stand-in for the AWS SDK for Android: client timeouts and retries (the stand-in client reads a
// local file, so nothing here slows it down, and nothing is kept).
package com.amazonaws;

import com.amazonaws.retry.RetryPolicy;

public class ClientConfiguration {

    public ClientConfiguration withConnectionTimeout(int connectionTimeout) {
        return this;
    }

    public ClientConfiguration withSocketTimeout(int socketTimeout) {
        return this;
    }

    public ClientConfiguration withRetryPolicy(RetryPolicy retryPolicy) {
        return this;
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }
}
