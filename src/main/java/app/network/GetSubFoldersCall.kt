/*
 * Requests sub-folders through the API, passing folderId before parentId to the call.
 */
package app.network

class GetSubFoldersCall(private val dataSource: ManageRemoteDataSource, private val workspaceId: Int, private val parentId: String, private val folderId: String) {
    suspend operator fun invoke() = dataSource.api.getSubFolders(workspaceId, folderId, parentId)
}
