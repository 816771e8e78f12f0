// Stand-in for the Facebook SDK: the access token of a signed-in user.
package com.facebook;

public final class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
