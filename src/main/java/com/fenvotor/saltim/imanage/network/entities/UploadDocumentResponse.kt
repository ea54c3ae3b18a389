/*
 * Wraps one value of type Data under the data property.
 */
package com.fenvotor.saltim.imanage.network.entities

data class UploadDocumentResponse(
  val data: Data
)
