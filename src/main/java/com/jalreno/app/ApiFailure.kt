/*
 * An IOException that also carries a numeric status code with its message.
 */
package com.jalreno.app

import java.io.IOException

class ApiFailure(
    val statusCode: Int,
    message: String,
) : IOException(message)
