// Stand-in for the VK SDK wrapper: the answer to one VK API call. A listener declared with a type
// argument gets the "response" value converted to it; a raw listener gets the whole JSONObject.
package vkapi;

import vkerror.VkApiError;

public interface VkRequestListener<T> {
    void success(T result);

    void fail(VkApiError error);
}
