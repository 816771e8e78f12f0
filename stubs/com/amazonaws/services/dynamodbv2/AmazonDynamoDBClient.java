// Stand-in for the AWS SDK for Android (AmazonDynamoDBClient): no AWS. Tables are read from a JSON
// data file, path from system property "artduel.aws.tables" (default "stubs/dynamodb-tables.json",
// relative to the working directory): {"<table>": [{"<attribute>": {"S": "..."} or {"N": "..."}}]}.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonDynamoDBClient {

    // credentials, configuration and region are not needed to read the data file
    public AmazonDynamoDBClient(AWSCredentialsProvider credentialsProvider) {
    }

    @Deprecated
    public void setConfiguration(ClientConfiguration configuration) {
    }

    public void setRegion(Region region) {
    }

    /**
     * Re-reads the whole file on every call and returns every item in one result with no last
     * evaluated key, where DynamoDB pages a scan at 1 MB.
     */
    public ScanResult scan(ScanRequest scanRequest) {
        String path = System.getProperty("artduel.aws.tables", "stubs/dynamodb-tables.json");
        JsonObject tables;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            tables = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
        JsonArray table = tables.getAsJsonArray(scanRequest.getTableName());
        if (table == null) {
            // A plain RuntimeException, where the SDK throws ResourceNotFoundException.
            throw new RuntimeException("Requested resource not found: Table: " + scanRequest.getTableName() + " not found");
        }
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (JsonElement row : table) {
            Map<String, AttributeValue> item = new HashMap<>();
            for (Map.Entry<String, JsonElement> attribute : row.getAsJsonObject().entrySet()) {
                JsonObject value = attribute.getValue().getAsJsonObject();
                // Only N and S are read; a BOOL, L or M attribute goes to the S branch and fails
                // on the missing key.
                item.put(attribute.getKey(), value.has("N")
                        ? new AttributeValue().withN(value.get("N").getAsString())
                        : new AttributeValue().withS(value.get("S").getAsString()));
            }
            items.add(item);
        }
        return new ScanResult(items);
    }
}
