// Stand-in for the AWS SDK for Android: a source of AWS credentials.
package com.amazonaws.auth;

/**
 * Declares no methods, unlike the SDK's getCredentials and refresh.
 */
public interface AWSCredentialsProvider {
}
