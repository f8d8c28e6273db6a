/*
 * Retrofit interface for one JSON-bodied POST to the push server, with caller-supplied headers;
 * the response is left untyped as Object.
 */
package api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Hodu 푸시 서버 REST API: POST {server_url}{project_uid}/{path} (JSON 본문).
 */
public interface PushApi {

    /**
     * encoded = true lets path carry slashes unescaped, so it may span several URL segments.
     */
    @POST("{projectUid}/{path}")
    Call<Object> send(@HeaderMap Map<String, String> headers, @Path("projectUid") String projectUid,
                      @Path(value = "path", encoded = true) String path, @Body Map<String, Object> body);
}
