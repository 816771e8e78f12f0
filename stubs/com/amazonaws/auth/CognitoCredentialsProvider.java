// Stand-in for the AWS SDK for Android: Cognito identity-pool credentials. The stand-in DynamoDB
// client needs no credentials, so it only keeps the pool and region it was given.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider implements AWSCredentialsProvider {

    private final String identityPoolId;
    private final Regions region;

    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
