// Stand-in for the AWS SDK for Android: a scan of a whole table.
package com.amazonaws.services.dynamodbv2.model;

public class ScanRequest {

    private String tableName;

    public ScanRequest() {
    }

    public ScanRequest(String tableName) {
        this.tableName = tableName;
    }

    public ScanRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }
}
