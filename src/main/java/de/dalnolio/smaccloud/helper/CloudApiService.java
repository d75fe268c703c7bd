/*
 * Declares multipart POST calls to the cloud backend. Each call sends a request string as the part
 * named Request, some add one file part, and every call returns the server's answer as a raw
 * String.
 */
package de.dalnolio.smaccloud.helper;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CloudApiService {
    @POST("User")
    @Multipart
    Call<String> postUserRequest(@Part("Request") String postRequest);

    @POST("uploadfast")
    @Multipart
    Call<String> uploadFast(@Part("Request") String metaData, @Part MultipartBody.Part body);

    @POST("File")
    @Multipart
    Call<String> postFileRequest(@Part("Request") String postRequest);

    @POST("Channel")
    @Multipart
    Call<String> uploadChannel(@Part("Request") String postRequest, @Part MultipartBody.Part image);

    /**
     * uploadFile and uploadFileContent both map to the File path with the same parts;
     * postFileRequest uses the same path without a file part.
     */
    @POST("File")
    @Multipart
    Call<String> uploadFile(@Part("Request") String postRequest, @Part MultipartBody.Part file);

    @POST("File")
    @Multipart
    Call<String> uploadFileContent(@Part("Request") String postRequest, @Part MultipartBody.Part file);

    @POST("User")
    @Multipart
    Call<String> uploadUserImage(@Part("Request") String metaData, @Part MultipartBody.Part image);
}
