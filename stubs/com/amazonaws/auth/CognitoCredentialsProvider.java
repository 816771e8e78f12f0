// Stand-in for the AWS SDK for Android: Cognito identity-pool credentials. The stand-in DynamoDB
// client needs no credentials, so the pool and region it is given are not kept.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider implements AWSCredentialsProvider {

    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
    }
}
