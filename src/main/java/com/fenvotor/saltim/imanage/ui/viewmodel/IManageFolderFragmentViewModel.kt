/*
 * Uploads chat attachments as documents into the chosen folder, one file at a time. Both entry
 * points, all attachment messages of a chat or messages picked by id, map each message to its
 * attachment's local file and hand it to uploadFile. uploadFile sends the file with the stored
 * customer id and the folder's id, then logs the outcome.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import com.fenvotor.saltim.api.model.ApiResult as Resource
import app.upload.DocumentUploader
import app.files.FileService
import app.messages.MessageRepository
import app.device.PreferenceService
import app.export.ChatExporter as IManageMessageExportService
import timber.log.Timber
import java.io.File

class IManageFolderFragmentViewModel(
  val repository: DocumentUploader,
  val preferenceService: PreferenceService,
  val iManageMessageExportService: IManageMessageExportService,
  val fileService: FileService,
  val messageStore: MessageRepository
) : ViewModel() {

  val foldersLiveData: MutableLiveData<List<FoldersData>> = MutableLiveData<List<FoldersData>>()

  /**
   * lateinit: reading it before a folder is assigned throws UninitializedPropertyAccessException,
   * so set it before calling any upload method.
   */
  lateinit var folder: FoldersData

  suspend fun uploadMessageAttachments(jid: String) {

    // Messages of the chat that carry an attachment
    val messages = messageStore.messageDao.queryBuilder()
      .where(MessageDao.Properties.Related_jid.eq(jid))
      .where(MessageDao.Properties.Group_jid.isNotNull())
      .where(MessageDao.Properties.Attachment_id.notEq(-1))
      .list()

    // Each upload suspends until it returns, so files go one after another, and an ERROR result is
    // only logged, so the loop moves on to the next message.
    messages.forEach { message: Message ->

      Timber.i("Attachment Message: $message")

      val targetFile = File(message.attachment.local_path)
      uploadFile(targetFile)
    }
  }

  suspend fun uploadSelectedAttachments(selectedMessageIds: LongArray) {

    // Ids whose message has no attachment are skipped silently.
    val messages = messageStore.getMessagesByIds(selectedMessageIds)
      .filter { it.attachment != null }

    messages.forEach { message: Message ->

      Timber.i("Attachment Message: $message")

      val targetFile = File(message.attachment.local_path)

      uploadFile(targetFile)
    }
  }


  suspend fun uploadFile(file: File) {

    // Falls back to -1 when no customer id is stored, and that value is sent as it is.
    val customerId = preferenceService.getInt("imanage_customer", -1)
    val folderId = folder.id
    val targetUri = Uri.fromFile(file)
    val filename = file.name
    Timber.i("Attachment filename: $filename")
    val fileSize = fileService.getFileSize(targetUri)
    val result: Resource<UploadDocumentResponse?> = repository.uploadDocument(
      customerId, folderId,
      targetUri, filename, fileSize
    )

    // Each status only writes a log line, and the result is neither returned nor posted. A SUCCESS
    // with null data logs nothing.
    when (result.status) {
      Resource.Status.SUCCESS -> {
        val documentsContainer = result.data
        if (documentsContainer != null) {
          Timber.i("Upload succeeded")
        }
      }
      Resource.Status.ERROR -> {
        Timber.e("Upload failed. Error message: ${result.message}")
      }
      Resource.Status.LOADING -> Timber.i("Attempting upload")

    }

  }
}
