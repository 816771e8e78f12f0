// Stand-in for the VK SDK wrapper (vkapi.VkApi): no VK app, no network.
// Login "opens" nothing: the activity receives onActivityResult(282, RESULT_OK) on the main thread,
// as after the real login screen, and onActivityResult(...) then signs in the stand-in account.
// execute() answers the VK API methods the app calls from an in-memory VK state; the photo upload
// server it names is the local stand-in server (POST /vkupload/...).
package vkapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vkauth.AuthCallback;
import vkauth.AuthResult;
import vkauth.VkScope;
import vkerror.AuthError;
import vkerror.VkApiError;
import vkerror.VkErrorCode;
import vkrequest.ApiRequest;

public class VkApi {

    private static final int LOGIN_REQUEST_CODE = 282;
    private static final int ERROR_UNKNOWN_METHOD = 3;
    private static final int ERROR_ACCESS_DENIED = 15;
    private static final int ERROR_PARAM = 100;

    // the VK account that signs in
    public static int accountId = 1000001;
    public static String firstName = "Иван";
    public static String lastName = "Петров";
    // what the account has done: groups joined, photos saved, wall posts
    public static final Set<Integer> groups = new HashSet<>();
    public static final List<JSONObject> photos = new ArrayList<>();
    public static final List<JSONObject> wall = new ArrayList<>();
    // VK ids of the account's friends who have the app
    public static final Set<Integer> appFriends = new HashSet<>();

    private static UserId user;

    public static void login(final Activity activity, List<VkScope> scopes) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthCallback callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            user = new UserId(accountId);
            callback.onLogin(new AuthResult(accountId));
        } else {
            callback.onLoginFailed(new AuthError("User cancelled login"));
        }
        return true;
    }

    public static UserId getUserId() {
        return user;
    }

    public static void logout() {
        user = null;
    }

    public static <T> void execute(ApiRequest<T> request, VkRequestListener<T> listener) {
        JSONObject answer;
        try {
            if (user == null) {
                throw new VkApiError(VkErrorCode.INVALID_ACCESS_TOKEN, "User authorization failed: no access_token passed.");
            }
            answer = new JSONObject().put("response", call(request.getMethod(), request.getParams()));
        } catch (VkApiError e) {
            listener.fail(e);
            return;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.success(convert(answer, listener));
    }

    private static Object call(String method, Map<String, String> params) throws VkApiError, JSONException {
        int uid = user.getValue();
        String groupId = params.get("group_id");
        switch (method) {
            case "users.get": {
                JSONArray users = new JSONArray();
                String ids = params.containsKey("user_ids") ? params.get("user_ids") : String.valueOf(uid);
                for (String id : ids.split(",")) {
                    // Only the signed-in account is answered and other ids are dropped, whereas
                    // the real users.get returns every existing user that is asked for.
                    if (id.trim().equals(String.valueOf(accountId))) {
                        users.put(new JSONObject().put("id", accountId).put("first_name", firstName).put("last_name", lastName)
                                .put("photo_100", serverUrl() + "/avatar/vk" + accountId + ".png"));
                    }
                }
                return users;
            }
            case "friends.getAppUsers":
                return new JSONArray(appFriends);
            case "groups.join":
                if (groupId == null) {
                    throw new VkApiError(ERROR_PARAM, "One of the parameters specified was missing or invalid: group_id");
                }
                if (!groups.add(Integer.parseInt(groupId))) {
                    throw new VkApiError(ERROR_ACCESS_DENIED, "Access denied: you are already a member");
                }
                return 1;
            case "photos.getWallUploadServer":
                // a query as in VK's own upload urls: callers name the upload file after the text behind the last "/"
                return new JSONObject().put("upload_url", serverUrl() + "/vkupload/?act=do_add&mid=" + uid + "&aid=-14&gid="
                        + (groupId != null ? groupId : "0")).put("album_id", -14).put("user_id", uid);
            case "photos.saveWallPhoto": {
                if (params.get("photo") == null || params.get("hash") == null) {
                    throw new VkApiError(ERROR_PARAM, "One of the parameters specified was missing or invalid: photo, hash");
                }
                JSONObject photo = new JSONObject().put("id", photos.size() + 1)
                        .put("owner_id", groupId != null ? -Integer.parseInt(groupId) : uid)
                        .put("server", params.get("server")).put("photo", params.get("photo")).put("hash", params.get("hash"));
                photos.add(photo);
                return new JSONArray().put(photo);
            }
            case "wall.post": {
                JSONObject post = new JSONObject().put("id", wall.size() + 1)
                        .put("owner_id", params.containsKey("owner_id") ? Integer.parseInt(params.get("owner_id")) : uid)
                        .put("from_id", uid).put("message", params.get("message")).put("attachments", params.get("attachments"));
                wall.add(post);
                return new JSONObject().put("post_id", post.getInt("id"));
            }
            default:
                throw new VkApiError(ERROR_UNKNOWN_METHOD, "Unknown method passed: " + method);
        }
    }

    // a listener declared as VkRequestListener<X> gets the "response" value as an X, a raw one the whole answer
    @SuppressWarnings("unchecked")
    private static <T> T convert(JSONObject answer, VkRequestListener<T> listener) {
        for (Type type : listener.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == VkRequestListener.class) {
                Type resultType = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (resultType != Object.class && resultType != JSONObject.class) {
                    return new Gson().fromJson(answer.opt("response").toString(), resultType);
                }
            }
        }
        return (T) answer;
    }

    private static String serverUrl() {
        return "http://127.0.0.1:" + System.getProperty("artduel.server.port", "18905");
    }
}
