package app.api

import android.content.Context
import app.call.util.AppPreferences
import com.androidnetworking.error.ANError
import com.backblaze.b2.util.B2Sha1
import com.backblaze.b2.util.B2StringUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Uploads recording files to the cloud storage one after the other, each under
 * "<companyCode>/<mobileNo>/<file name>" to the upload URL and token of the stored cloud
 * credentials (AppPreferences.getCloudCredentials), each file tried up to uploadAttempt times.
 * onSuccess gets {mobile, callLogs, files: the storage's answer per file}; onError the failure of
 * the first file that could not be uploaded. It runs, and waits on the network, where it is created.
 */
class UploadRecordingCoroutine(
    context: Context,
    companyCode: String,
    mobileNo: String,
    callLogs: JSONArray,
    files: MutableList<File>,
    uploadAttempt: Int,
    listener: RequestHelper.SuccessCallback<JSONObject>,
    errorListener: RequestHelper.ErrorCallback<ANError>
) {
    init {
        val credentials = AppPreferences.getInstance(context).getCloudCredentials()
        if (credentials == null || credentials.isNull("uploadUrl") || credentials.isNull("authorizationToken")) {
            errorListener.onError(ANError("uploadFilesAsync >>> no cloud upload url and token stored"))
        } else {
            val client = OkHttpClient()
            val answers = JSONArray()
            var failure: ANError? = null
            for (file in files) {
                var answer: JSONObject? = null
                var attempt = 0
                while (answer == null && attempt < maxOf(1, uploadAttempt)) {
                    attempt++
                    failure = null
                    try {
                        val request = Request.Builder()
                            .url(credentials.getString("uploadUrl"))
                            .header("Authorization", credentials.getString("authorizationToken"))
                            .header("X-Bz-File-Name", B2StringUtil.percentEncode("$companyCode/$mobileNo/${file.name}"))
                            .header("X-Bz-Content-Sha1", file.inputStream().use { B2Sha1.hexSha1OfInputStream(it) })
                            .post(file.asRequestBody("b2/x-auto".toMediaType()))
                            .build()
                        client.newCall(request).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (response.isSuccessful) answer = JSONObject(body)
                            else failure = ANError("uploadFilesAsync >>> upload failed >>> status := ${response.code} >>> response := $body")
                        }
                    } catch (e: Exception) {
                        failure = ANError(e)
                    }
                }
                if (answer == null) break
                answers.put(answer)
            }
            val error = failure
            if (error != null) errorListener.onError(error)
            else listener.onSuccess(JSONObject().put("mobile", mobileNo).put("callLogs", callLogs).put("files", answers))
        }
    }
}
