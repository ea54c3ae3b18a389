package app.network

import android.content.Context
import endpoints.IManageApi

/** Runs the document-management calls through one IManageApi, turning each reply into a Resource. */
class ManageRemoteDataSource(val context: Context, val api: IManageApi) : BaseDataSource2() {

    suspend fun execute(call: UploadFileCall) = getResult { call() }
}
