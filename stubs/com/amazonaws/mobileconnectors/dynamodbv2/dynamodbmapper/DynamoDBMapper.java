// Stand-in for the AWS DynamoDB mapper: scans the model's @DynamoDBTable through the (stand-in)
// client, keeps the items the filter passes and fills each model field from the attribute of the
// same name (or the name given by @DynamoDBAttribute / @DynamoDBHashKey).
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DynamoDBMapper {

    private final AmazonDynamoDBClient client;

    private DynamoDBMapper(AmazonDynamoDBClient client) {
        this.client = client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> PaginatedList<T> scan(Class<T> clazz, DynamoDBScanExpression scanExpression) {
        // A model class without @DynamoDBTable ends here in a NullPointerException, where the SDK
        // mapper reports a mapping error.
        String tableName = clazz.getAnnotation(DynamoDBTable.class).tableName();
        PaginatedList<T> result = new PaginatedList<>();
        for (Map<String, AttributeValue> item : client.scan(new ScanRequest(tableName)).getItems()) {
            if (scanExpression.matches(item)) {
                result.add(toObject(clazz, item));
            }
        }
        return result;
    }

    private static <T> T toObject(Class<T> clazz, Map<String, AttributeValue> item) {
        try {
            T object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                AttributeValue value = item.get(attributeName(field));
                if (value == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(object, value.getS() != null ? value.getS() : value.getN());
                } else if (type == int.class || type == Integer.class) {
                    field.set(object, Integer.valueOf(value.getN()));
                } else if (type == long.class || type == Long.class) {
                    field.set(object, Long.valueOf(value.getN()));
                } else {
                    // Every other field type gets a Double parsed from N, so boolean, set or date
                    // fields, which the SDK mapper converts, do not map here.
                    field.set(object, Double.valueOf(value.getN()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String attributeName(Field field) {
        DynamoDBAttribute attribute = field.getAnnotation(DynamoDBAttribute.class);
        if (attribute != null && !attribute.attributeName().isEmpty()) {
            return attribute.attributeName();
        }
        DynamoDBHashKey hashKey = field.getAnnotation(DynamoDBHashKey.class);
        if (hashKey != null && !hashKey.attributeName().isEmpty()) {
            return hashKey.attributeName();
        }
        return field.getName();
    }

    public static class Builder {
        private AmazonDynamoDBClient client;

        public Builder dynamoDBClient(AmazonDynamoDBClient client) {
            this.client = client;
            return this;
        }

        public DynamoDBMapper build() {
            return new DynamoDBMapper(client);
        }
    }
}
