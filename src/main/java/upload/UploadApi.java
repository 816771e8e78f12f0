/*
 * Wraps a Retrofit service that sends one file as a multipart POST to a URL given with each call
 * rather than fixed by the base URL.
 */
package upload;

import com.garbevan.artduel.dbClasses.ServerResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit.mime.TypedFile;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Posts a picture to the upload URL VK hands out (photos.getWallUploadServer).
 */
public class UploadApi {
    interface UploadService {
        @Multipart
        @POST
        Call<ServerResponse> post(@Url String uploadUrl, @Part MultipartBody.Part photo);
    }

    private final UploadService service;

    public UploadApi(Retrofit retrofit) {
        service = retrofit.create(UploadService.class);
    }

    public Call<ServerResponse> postPhotoToWall(String uploadUrl, TypedFile photo) {
        // The part is named "photo" and carries the file's own name, with the file's MIME type as
        // the body's content type.
        RequestBody body = RequestBody.create(MediaType.parse(photo.mimeType()), photo.file());
        return service.post(uploadUrl, MultipartBody.Part.createFormData("photo", photo.fileName(), body));
    }
}
