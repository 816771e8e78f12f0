// Stand-in for the AWS DynamoDB mapper: a scan filter such as "a = :v1 and b > :v2".
// Terms joined by "and"; operators = <> < <= > >=; numbers (N) compare as numbers, strings (S)
// as strings; a missing attribute or a type mismatch fails the term.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamoDBScanExpression {

    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(<>|<=|>=|=|<|>)\\s*(:\\w+)\\s*");

    private String filterExpression;
    private Map<String, AttributeValue> values = new HashMap<>();

    public DynamoDBScanExpression withFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
        return this;
    }

    public DynamoDBScanExpression withExpressionAttributeValues(Map<String, AttributeValue> values) {
        this.values = values;
        return this;
    }

    boolean matches(Map<String, AttributeValue> item) {
        if (filterExpression == null) {
            return true;
        }
        for (String term : filterExpression.split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                // Terms using or, parentheses, #name placeholders, BETWEEN, IN or functions such
                // as begins_with end here, though DynamoDB accepts them.
                throw new IllegalArgumentException("Invalid FilterExpression: " + term);
            }
            AttributeValue a = item.get(m.group(1));
            AttributeValue b = values.get(m.group(3));
            if (b == null) {
                throw new IllegalArgumentException("An expression attribute value used in expression is not defined: " + m.group(3));
            }
            int cmp;
            if (a != null && a.getN() != null && b.getN() != null) {
                cmp = new BigDecimal(a.getN()).compareTo(new BigDecimal(b.getN()));
            } else if (a != null && a.getS() != null && b.getS() != null) {
                // Compares UTF-16 code units, while DynamoDB orders strings by their UTF-8 bytes,
                // which can order some non-ASCII characters differently.
                cmp = a.getS().compareTo(b.getS());
            } else {
                return false;
            }
            String op = m.group(2);
            boolean ok = op.equals("=") ? cmp == 0 : op.equals("<>") ? cmp != 0 : op.equals("<") ? cmp < 0
                    : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
