/*
 * Uploads selfie and signature files in one multipart POST. Each map entry becomes one part, named
 * by its key.
 */
package com.pelvivio.aps.onsite.datacenter.service;

import com.pelvivio.aps.onsite.datacenter.service.response.UploadSelfieAndSignatureResult;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import java.util.Map;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface UploadSelfieAndSignatureService {

    @Multipart
    @POST("apis/onsite/nfs/uploadMultipleFile")
    Observable<UploadSelfieAndSignatureResult> uploadHeadShootAndSignatures(@PartMap Map<String, RequestBody> partbodyMap);

}
