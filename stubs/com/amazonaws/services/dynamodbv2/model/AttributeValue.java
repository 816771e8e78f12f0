// Stand-in for the AWS SDK for Android: a string (S) or number (N) attribute.
package com.amazonaws.services.dynamodbv2.model;

public class AttributeValue {

    private String s;
    private String n;

    public AttributeValue withS(String s) {
        this.s = s;
        return this;
    }

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    public String getS() {
        return s;
    }

    public String getN() {
        return n;
    }
}
