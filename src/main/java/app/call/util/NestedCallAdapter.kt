/*
 * Helpers for device recordings: one checks a permission-request result map for the storage or
 * media permissions needed on the running Android version, the other queues a download through the
 * system DownloadManager into the app's external files folder. They share no state and can be
 * called in any order. The download returns the enqueue id, or -1 after logging when any step
 * throws.
 */
package app.call.util

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import java.io.File

object NestedCallAdapter {
    /**
     * A missing key counts as denied, so the result is true only when every permission the branch
     * checks maps to true.
     */
    fun hasStoragePermission(result: Map<String, Boolean>): Boolean {

        if(result.isEmpty()){
            return false
        }

        // By BuildVersion.isBelowSdk: below Q needs read and write external storage, Q up to
        // TIRAMISU needs only read, and TIRAMISU onward needs media audio and video.
        if(BuildVersion.isBelowSdk(Build.VERSION_CODES.TIRAMISU)){

            if (BuildVersion.isBelowSdk(Build.VERSION_CODES.Q)) {
                return if(result[Manifest.permission.READ_EXTERNAL_STORAGE] == null){
                    false
                } else {
                    /*
                        check for READ_EXTERNAL_STORAGE && WRITE_EXTERNAL_STORAGE permission
                        if any permission is not granted by the user
                        then don't allow access to recording
                    */
                    val readExternalStorage = result[Manifest.permission.READ_EXTERNAL_STORAGE]!!
                    if (!readExternalStorage){
                        false
                    } else {
                        // E.g. read true with write absent or false still yields false.
                        if (result[Manifest.permission.WRITE_EXTERNAL_STORAGE] == null){
                            false
                        } else {
                            val writeExternalStorage = result[Manifest.permission.WRITE_EXTERNAL_STORAGE]!!
                            writeExternalStorage
                        }
                    }
                }
            }
            else{
                return if(result[Manifest.permission.READ_EXTERNAL_STORAGE] == null){
                    false
                } else {
                    val readExternalStorage = result[Manifest.permission.READ_EXTERNAL_STORAGE]!!
                    readExternalStorage
                }
            }
        }
        else{
            if (result[Manifest.permission.READ_MEDIA_AUDIO] == null){
                return false
            } else {
                /*
                    for android SDK 33 and onwards
                    check for READ_MEDIA_AUDIO, READ_MEDIA_VIDEO permission
                 */

                val readMediaAudio = result[Manifest.permission.READ_MEDIA_AUDIO]!!
                if (!readMediaAudio){
                    return false
                } else {
                    if (result[Manifest.permission.READ_MEDIA_VIDEO] == null){
                        return false
                    } else {
                        val readMediaVideo = result[Manifest.permission.READ_MEDIA_VIDEO]!!
                        return readMediaVideo
                    }
                }
            }
        }
    }

    /**
     * The file lands under AudioConverter/Download in the app-specific external directory, fetched
     * over mobile or Wi-Fi.
     */
    fun enqueueDownload(context: Context, url : String, fileName : String): Long {

        try {
            // get the system download manager
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // parse the download url
            val uri = Uri.parse(url)
            // set download directory
            val directory = File(
                context.getExternalFilesDir(null).toString() + File.separator + "AudioConverter" + File.separator + "Download"
            )

            // Creates the folder and missing parents so the destination URI points into an
            // existing directory.
            if (!directory.isDirectory) {
                directory.mkdirs()
            }

            val callUri = Uri.withAppendedPath(Uri.fromFile(directory), fileName)

            // set download params
            val request = DownloadManager.Request(uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
               .setTitle(fileName)
                .setDescription("Downloading call recording")
                .setDestinationUri(callUri)

            // Request for download
            return downloadManager.enqueue(request)
        } catch (ex : Exception) {
            ex.printStackTrace()
            ErrorLogger(context, "download request error >>> Url:=${url} >>> fileName:=${fileName} \n>>> stackTrace:=" + Log.getStackTraceString(ex))
        }

      // Reached only when the try block threw, so -1 tells the caller nothing was queued.
      return -1
    }
}
