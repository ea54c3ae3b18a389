/*
 * Calls a remote document service through ManageRemoteDataSource. uploadDocument reads a content
 * Uri fully into memory and sends it as a multipart "file" part, beside a text/plain JSON document
 * profile, through UploadFileCall. The other two methods list workspaces and top folders through
 * getResult.
 */
package app.upload

import android.net.Uri
import com.fenvotor.saltim.api.model.ApiResult as Resource
import app.network.ManageRemoteDataSource
import app.network.UploadFileCall
import app.network.GetWorkspacesCall
import app.network.GetFoldersForWorkspaceCall
import com.fenvotor.saltim.imanage.network.entities.GetFoldersResponse
import com.fenvotor.saltim.imanage.network.entities.GetWorkspacesResponse
import org.joda.time.DateTime
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import conversation.StreamUtils
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

class DocumentUploader constructor(
        val remoteDataSource: ManageRemoteDataSource
) {
    /**
     * The !! throws NullPointerException when getInputStreamFromUri returns null, and a null
     * content type sends the file part without a media type.
     */
    suspend fun uploadDocument(workspaceId: Int, folderId: String, path: Uri, fileName: String, fileSize: Long): Resource<UploadDocumentResponse> {
        val inputStream = AttachmentUtils.getInputStreamFromUri(path)
        val contentType = remoteDataSource.context.contentResolver.getType(path)
        val streamBytes = inputStream!!.use { with(StreamUtils) { it.readBytes() } }
        val fileBody = streamBytes.toRequestBody(contentType?.toMediaTypeOrNull());
        val part = MultipartBody.Part.createFormData("file", fileName, fileBody)
        // ZZ prints the zone offset with a colon, such as +02:00, and both file dates get this
        // same current time.
        val dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ")
        val today = dtf.print(DateTime())
        val docProfile = JSONObject()
        // "report.pdf" gives "report", "a.tar.gz" gives "a.tar", and a name with no dot is kept
        // whole.
        docProfile.put("name", fileName.substringBeforeLast(".", fileName))
        // "report.pdf" gives "pdf". With no dot, the extension is empty.
        docProfile.put("extension", fileName.substringAfterLast(".", ""))
        docProfile.put("file_edit_date", today)
        docProfile.put("file_create_date", today)
        docProfile.put("size", fileSize)
        val jsonBody = JSONObject()
        // The profile goes under doc_profile next to the warnings flag, and the whole object is
        // then sent as a text/plain part.
        jsonBody.put("warnings_for_required_and_disabled_fields", true)
        jsonBody.put("doc_profile", docProfile)
        val docJson = jsonBody.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val call = UploadFileCall(remoteDataSource, workspaceId, folderId, docJson, part)
        return remoteDataSource.execute(call)
    }

    /** The workspaces of the customer. */
    suspend fun getWorkspaces(customerId: Int): Resource<GetWorkspacesResponse> =
        remoteDataSource.getResult { GetWorkspacesCall(remoteDataSource, customerId).invoke() }

    /** The top folders of the customer's workspace [workspaceId]. */
    suspend fun getFoldersForWorkspace(customerId: Int, workspaceId: String?): Resource<GetFoldersResponse> =
        remoteDataSource.getResult { GetFoldersForWorkspaceCall(remoteDataSource, customerId, workspaceId ?: "", "").invoke() }
}
