package app.api

/**
 * URLs of the company-code, lead-soft-delete and recording-space calls made by CallSyncApi, of the
 * token call made by AuthUtils, and of the cloud storage's account authorisation.
 *
 * The hosts are https://sync.backend.example (backend) and https://api.media.example (storage).
 * The JVM system property backend.url (for example http://127.0.0.1:8089) points both at the
 * stand-in server. Every value is read when it is used, so each request sees the current setting.
 */
object ApiUrls {

    /** The backend's base URL, ending in "/". */
    @JvmStatic
    val callyzerBaseUrl: String
        get() = System.getProperty("backend.url", "https://sync.backend.example") + "/"

    val isValidCompanyCodeApi: String
        get() = callyzerBaseUrl + "api/noauth-service/noAuth/isValidCompanyCode"

    val isLeadSoftDeleteApi: String
        get() = callyzerBaseUrl + "api/call-service/mobile/isLeadSoftDelete"

    val getRecordingAvailableSpaceApi: String
        get() = callyzerBaseUrl + "api/call-service/mobile/getRecordingAvailableSpace"

    /** The plain token call: companyCode (and mobile) give an access and a refresh token; refreshToken gives a new access token. */
    @JvmStatic
    val tokenApi: String
        get() = callyzerBaseUrl + "api/noauth-service/noAuth/token"

    /** B2's account authorisation on the storage host; it answers the storage token and the apiUrl. */
    @JvmStatic
    val storageAuthorizeApi: String
        get() = System.getProperty("backend.url", "https://api.media.example") + "/b2api/v2/b2_authorize_account"
}
