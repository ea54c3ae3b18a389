/*
 * Requests the workspace folder matching the given parent id and name through the API.
 */
package app.network

class GetFoldersForWorkspaceCall(private val dataSource: ManageRemoteDataSource, private val workspaceId: Int, private val parentId: String, private val name: String) {
    suspend operator fun invoke() = dataSource.api.getFolderForWorkspace(workspaceId, parentId, name)
}
