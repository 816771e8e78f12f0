// Stand-in for the AWS DynamoDB mapper: the result list of a scan (all pages loaded at once).
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;

public class PaginatedList<T> extends ArrayList<T> {
}
