package com.draralin.api.exception

import com.google.gson.annotations.SerializedName

/**
 * Gson fills _message and errorCode from the error body; statusCode is set afterwards from the
 * HTTP response.
 */
class DraralinRestfulException(
    @SerializedName("message") private val _message: String?,
    @SerializedName("error_code") val errorCode: Int?
) : Exception() {

    /**
     * Defaults to 200 until a caller assigns the real HTTP code.
     */
    var statusCode: Int = 200

    /**
     * True for 4xx status codes
     */
    val isClientError
        get() = statusCode % 400 < 100

    /**
     * 426 is HTTP Upgrade Required.
     */
    val isUpgradeRequired
        get() = statusCode == 426

    // a client error carrying an error code that is not a multiple of 10
    val hasSpecificErrorCode: Boolean
        get() = isClientError && (errorCode != null && errorCode % 10 != 0)

    // format a informative exception message that covers various states
    override val message: String
        get() = "${_message ?: ""} - " +
                "errorCode:${errorCode?.toString() ?: ""} " +
                "statusCode:$statusCode"
}
