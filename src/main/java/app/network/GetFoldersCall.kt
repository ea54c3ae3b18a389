/*
 * Fetches the folders of one workspace through the data source's API.
 */
package app.network

class GetFoldersCall(private val dataSource: ManageRemoteDataSource, private val workspaceId: Int) {
    suspend operator fun invoke() = dataSource.api.getFolders(workspaceId)
}
