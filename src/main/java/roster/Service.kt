/*
 * One server service; Gson here never reads image, lacking @Expose.
 */
package roster

import com.google.gson.annotations.Expose

data class Service(
    @Expose var id: Int = 0,
    @Expose var jid: String = "",
    @Expose var alias: String = "",
    var image: String = "")
