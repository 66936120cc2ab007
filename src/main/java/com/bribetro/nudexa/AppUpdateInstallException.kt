package com.bribetro.nudexa

/**
 * A failure of the update flow; the module rejects with code as the promise's error code.
 */
class AppUpdateInstallException(val code: String, message: String) : Exception(message)
