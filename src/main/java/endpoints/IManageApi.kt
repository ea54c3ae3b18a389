package endpoints

import com.fenvotor.saltim.imanage.network.entities.GetFoldersResponse
import com.fenvotor.saltim.imanage.network.entities.GetUserInfoResponse
import com.fenvotor.saltim.imanage.network.entities.GetWorkspacesResponse
import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The document-management service the chats are exported to, relative to the host stored under
 * "imanage_host". [workspaceId] is the customer's number that the callers pass. Retrofit takes
 * every @Path before any @Query.
 */
interface IManageApi {

    @GET("api/v2/user")
    suspend fun getUserInfo(): Response<GetUserInfoResponse>

    @GET("api/v2/workspaces")
    suspend fun getWorkspaces(@Query("page") page: Int): Response<GetWorkspacesResponse>

    @GET("api/v2/workspaces/{workspaceId}/folders")
    suspend fun getFolders(@Path("workspaceId") workspaceId: Int): Response<GetFoldersResponse>

    @GET("api/v2/workspaces/{workspaceId}/folders")
    suspend fun getFolderForWorkspace(
        @Path("workspaceId") workspaceId: Int,
        @Query("parent_id") parentId: String,
        @Query("name") name: String
    ): Response<GetFoldersResponse>

    @GET("api/v2/workspaces/{workspaceId}/folders/{folderId}/children")
    suspend fun getSubFolders(
        @Path("workspaceId") workspaceId: Int,
        @Path("folderId") folderId: String,
        @Query("parent_id") parentId: String
    ): Response<GetFoldersResponse>

    /** [profile] is the document profile JSON; [file] the document itself. */
    @Multipart
    @POST("api/v2/workspaces/{workspaceId}/folders/{folderId}/documents")
    suspend fun uploadFile(
        @Path("workspaceId") workspaceId: Int,
        @Path("folderId") folderId: String,
        @Query("status") status: String,
        @Part("profile") profile: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<UploadDocumentResponse>
}
