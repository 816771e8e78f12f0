// Stand-in for the AWS SDK for Android: client timeouts and retries (the stand-in client reads a
// local file, so nothing here slows it down).
package com.amazonaws;

import com.amazonaws.retry.RetryPolicy;

public class ClientConfiguration {

    private int connectionTimeout;
    private int socketTimeout;
    private RetryPolicy retryPolicy;

    public ClientConfiguration withConnectionTimeout(int connectionTimeout) {
        setConnectionTimeout(connectionTimeout);
        return this;
    }

    public ClientConfiguration withSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public ClientConfiguration withRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
