/*
 * Fetches one page of workspaces, selected by page number, through the API.
 */
package app.network

class GetWorkspacesCall(private val dataSource: ManageRemoteDataSource, private val page: Int) {
    suspend operator fun invoke() = dataSource.api.getWorkspaces(page)
}
