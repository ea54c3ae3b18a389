/*
 * Fetches user information through the data source's API, with no arguments.
 */
package app.network

class GetUserInfoCall(private val dataSource: ManageRemoteDataSource) {
    suspend operator fun invoke() = dataSource.api.getUserInfo()
}
