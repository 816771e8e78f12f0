/*
 * Retrofit interface with a single GET of the base URL's root.
 */
package upload;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Only the round-trip time of the reply is used.
 */
public interface PingApi {
    @GET("/")
    Call<String> ping();
}
