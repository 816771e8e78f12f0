/*
 * Row of the promoAndroid DynamoDB table. The annotations tie each private field to the attribute
 * of the same name, with id as the hash key. The values are read only through the four getters;
 * there are no setters and no getter for id.
 */
package com.garbevan.artduel;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

// другое приложение для кросс-промо в меню (таблица DynamoDB)
@DynamoDBTable(tableName = "promoAndroid")
public class promoAndroidClass {

    @DynamoDBHashKey(attributeName = "id")
    private int id;
    @DynamoDBAttribute(attributeName = "name")
    private String name;
    @DynamoDBAttribute(attributeName = "iconImage")
    private String iconImage;
    @DynamoDBAttribute(attributeName = "image")
    private String image;
    @DynamoDBAttribute(attributeName = "link")
    private String link;

    public String getname() {
        return name;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getimage() {
        return image;
    }

    public String getlink() {
        return link;
    }
}
