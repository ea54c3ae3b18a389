package com.fenvotor.saltim.olm

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import org.json.JSONObject

/**
 * JSON of the one-time-key API (Gson, with the models' @SerializedName names) and the comparison
 * of group JSON objects.
 */
object JsonUtil {

    private val gson = Gson()

    /** A body that is no JSON of that type gives an IOException. */
    @JvmStatic
    @Throws(IOException::class)
    fun <T> fromJson(json: String, type: Class<T>): T {
        try {
            return gson.fromJson(json, type) ?: throw IOException("Empty JSON body")
        } catch (e: JsonParseException) {
            throw IOException(e)
        }
    }

    @JvmStatic
    fun toJson(value: Any): String = gson.toJson(value)

    /** Equal when both hold the same names and values, in whatever order; two nulls are equal. */
    @JvmStatic
    fun areEqual(first: JSONObject?, second: JSONObject?): Boolean {
        if (first == null || second == null) return first == null && second == null
        return JsonParser.parseString(first.toString()) == JsonParser.parseString(second.toString())
    }
}
