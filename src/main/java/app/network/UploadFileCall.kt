/*
 * Uploads a file to a workspace folder as a multipart request, passing the fixed string ACTIVE
 * alongside the request body and part.
 */
package app.network

import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadFileCall(private val dataSource: ManageRemoteDataSource, private val workspaceId:Int, private val folderId:String, private val requestBody: RequestBody, private val part: MultipartBody.Part) {
    suspend operator fun invoke() = dataSource.api.uploadFile(workspaceId,folderId,"ACTIVE",requestBody,part)
}
