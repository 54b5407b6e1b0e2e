package com.pelvivio.aps.onsite.datacenter;

import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;

import io.reactivex.Observable;

import java.util.List;

/**
 * Stores headshot and fingerprint file names locally and uploads them per root agency. The two
 * counts let callers show progress.
 */
public interface UploadSelfieAndSignatureApi extends BaseApi {
    /**
     * Upload all signatureImageUrl and photographs from database
     * @param agencyId provided for ROOT Agency ID
     */
    Observable<Boolean> uploadHeadShootAndSignature(String agencyId);

    /**
     * Upload all results including failed uploads to the server again
     * @param agencyId provided for ROOT Agency ID
     */
    Observable<Boolean> uploadHeadShootAndSignatureIncludeFailed(String agencyId);

    /**
     *  TotalRecordsCount for fragment display
     * @param agencyId agency id
     */
    Observable<Integer> getTotalRecordsCount(String agencyId);

    /**
     * Get the number of successfully uploaded
     * @param agencyId agency id
     */
    Observable<Integer> getUploadedRecordsCount(String agencyId);

    /**
     * save photographs and fingerprint images to local database
     * @param headShootAndFingerPrintRecords list of pojo
     */
    Observable<Boolean> saveRegistrationHeadShootAndFingerPrint(List<HeadShootAndFingerPrintRecord> headShootAndFingerPrintRecords);


}
