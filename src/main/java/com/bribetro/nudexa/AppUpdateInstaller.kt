/*
 * Downloads an update APK into the app's cache, checks it, and builds the intent that hands it to
 * the system installer. downloadApk checks the URL prefix and the hash format, then streams the
 * response through copyAndSha256 into a ".part" file. commitDownloadedApk moves that file over the
 * cached APK only when the SHA-256 matches. resolveApkFile and installIntent then limit
 * installation to files under the updates cache directory and expose them through a FileProvider
 * URI. Every failure surfaces as AppUpdateInstallException with a code string, and all methods
 * share the one directory derived from context.cacheDir.
 */
package com.bribetro.nudexa

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Holds no fields; the only shared state is the updates directory on disk.
 */
object AppUpdateInstaller {
    const val CACHE_DIRECTORY = "updates"
    const val APK_FILE_NAME = "Nudexa.apk"
    const val FILE_PROVIDER_SUFFIX = ".update.fileprovider"
    const val MIME_TYPE = "application/vnd.android.package-archive"
    const val APK_URL_PREFIX =
        "https://packages.example/api/v4/projects/nudexa%2Fnudexa-app/packages/generic/nudexa-android/"
    /**
     * This is 400 MiB, or 419,430,400 bytes, checked both against the declared length and against
     * the bytes actually read.
     */
    const val MAX_APK_BYTES = 400L * 1024 * 1024
    /**
     * Accepts only 64 lowercase hex characters, the same form copyAndSha256 returns, so the later
     * string comparison is exact.
     */
    private val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")

    fun updatesDirectory(context: Context): File = File(context.cacheDir, CACHE_DIRECTORY)

    /**
     * Creates the directory when missing so callers can write to the returned path at once; the
     * file itself is not created.
     */
    fun cachedApkFile(context: Context): File {
        val directory = updatesDirectory(context)
        if (!directory.exists()) directory.mkdirs()
        return File(directory, APK_FILE_NAME)
    }

    /**
     * Below Android O there is no per-app install permission, so this returns true there.
     */
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * Returns null below O, where no per-app settings screen exists, so callers must handle null.
     */
    fun installPermissionSettingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Existence is checked before canonicalizing, so a missing path fails with APK_NOT_FOUND
     * rather than INVALID_APK_PATH.
     */
    fun resolveApkFile(context: Context, path: String): File {
        val requestedFile = File(path)
        if (!requestedFile.exists() || !requestedFile.isFile) {
            throw AppUpdateInstallException("APK_NOT_FOUND", "Файл обновления не найден.")
        }

        // Canonical paths resolve ".." and symlinks, so "cache/updates/../x.apk" becomes
        // "cache/x.apk" and is rejected.
        val apkFile = requestedFile.canonicalFile
        val cacheDirectory = updatesDirectory(context).canonicalFile
        // The added separator stops a sibling such as "cache/updates-old/x.apk" from matching the
        // "cache/updates" prefix.
        val isInsideUpdateCache =
            apkFile.path.startsWith(cacheDirectory.path + File.separator) &&
            apkFile.name.endsWith(".apk", ignoreCase = true)

        if (!isInsideUpdateCache) {
            throw AppUpdateInstallException(
                "INVALID_APK_PATH",
                "Можно устанавливать только загруженный APK обновления."
            )
        }

        return apkFile
    }

    /**
     * The FileProvider authority is the package name plus FILE_PROVIDER_SUFFIX, and getUriForFile
     * fails unless a provider with that authority covers the file.
     */
    fun installIntent(context: Context, apkFile: File): Intent {
        if (!canInstallPackages(context)) {
            throw AppUpdateInstallException(
                "INSTALL_PERMISSION_REQUIRED",
                "Разрешите установку из этого источника."
            )
        }

        val apkUri = FileProvider.getUriForFile(
            context,
            context.packageName + FILE_PROVIDER_SUFFIX,
            apkFile
        )

        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, MIME_TYPE)
            // The URI also goes into ClipData so that the read grant below applies to it when the
            // intent is launched.
            clipData = ClipData.newRawUri("Nudexa", apkUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * If resolveActivity finds nothing, queryIntentActivities is tried, and a match from either
     * check counts.
     */
    fun canResolveInstaller(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null ||
            context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).isNotEmpty()


    @Suppress("ReturnCount")
    fun downloadApk(
        context: Context,
        apkUrl: String,
        expectedSha256: String,
        cancelled: () -> Boolean = { false },
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        openConnection: (String) -> HttpURLConnection = { openApkConnection(it) }
    ): File {
        // Validation runs before any file or network work, so a bad URL or hash leaves the cache
        // untouched.
        assertDownloadableSource(apkUrl, expectedSha256)

        val destination = cachedApkFile(context)
        // Data goes to a ".part" sibling, so an interrupted download never replaces an APK already
        // in the cache.
        val partialFile = File(destination.parentFile, destination.name + ".part")
        if (partialFile.exists()) partialFile.delete()

        val connection = openConnection(apkUrl)
        try {
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw AppUpdateInstallException(
                    "DOWNLOAD_FAILED",
                    "Не удалось скачать обновление."
                )
            }

            // contentLengthLong is -1 when the server sends no length; that value passes this
            // check, and the byte limit in copyAndSha256 still applies.
            val totalBytes = connection.contentLengthLong
            if (totalBytes > MAX_APK_BYTES) {
                throw AppUpdateInstallException(
                    "APK_TOO_LARGE",
                    "Файл обновления слишком большой."
                )
            }

            // The hash is computed while copying, so the data is read only once; the commit runs
            // inside use, before the stream closes.
            return connection.inputStream.use { input ->
                val actualSha256 = copyAndSha256(input, partialFile, totalBytes, cancelled, onProgress)
                commitDownloadedApk(partialFile, destination, actualSha256, expectedSha256)
            }
        } catch (error: Exception) {
            // Every failure, including cancellation and a hash mismatch, removes the partial file;
            // other exceptions such as IOException become DOWNLOAD_FAILED.
            if (partialFile.exists()) partialFile.delete()
            if (error is AppUpdateInstallException) throw error
            throw AppUpdateInstallException(
                "DOWNLOAD_FAILED",
                "Не удалось скачать обновление."
            )
        } finally {
            // Runs on both success and failure, after the catch block.
            connection.disconnect()
        }
    }

    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private fun openApkConnection(apkUrl: String): HttpURLConnection =
        (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
        }

    fun assertDownloadableSource(apkUrl: String, expectedSha256: String) {
        if (!apkUrl.startsWith(APK_URL_PREFIX)) {
            throw AppUpdateInstallException("INVALID_APK_URL", "Адрес обновления не принадлежит Nudexa.")
        }
        if (!SHA256_PATTERN.matches(expectedSha256)) {
            throw AppUpdateInstallException(
                "INVALID_SHA256",
                "Контрольная сумма обновления повреждена."
            )
        }
    }

    /**
     * maxBytes defaults to MAX_APK_BYTES, but a caller can pass a lower limit.
     */
    fun copyAndSha256(
        input: InputStream,
        outputFile: File,
        expectedTotal: Long,
        cancelled: () -> Boolean = { false },
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        maxBytes: Long = MAX_APK_BYTES
    ): String {
        outputFile.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(input, digest).use { digestInput ->
            outputFile.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var downloaded = 0L
                while (true) {
                    // Cancellation is checked once before each buffer read, so it takes effect
                    // between reads, not during one.
                    if (cancelled()) {
                        throw AppUpdateInstallException(
                            "DOWNLOAD_CANCELLED",
                            "Загрузка обновления отменена."
                        )
                    }
                    val read = digestInput.read(buffer)
                    if (read < 0) break
                    downloaded += read
                    // The limit is checked before writing, so the chunk that crosses it is never
                    // written. For example, with maxBytes 100 and two 64-byte reads, the total
                    // reaches 128 on the second read and this throws.
                    if (downloaded > maxBytes) {
                        throw AppUpdateInstallException(
                            "APK_TOO_LARGE",
                            "Файл обновления слишком большой."
                        )
                    }
                    output.write(buffer, 0, read)
                    // expectedTotal passes through unchanged and may be -1 when the length is
                    // unknown.
                    onProgress(downloaded, expectedTotal)
                }
            }
        }
        // Each byte is masked to 0..255 before formatting, so byte -1 becomes "ff" rather than a
        // signed value, giving 64 lowercase hex characters.
        return digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * Expects a fully written and closed part file; on a mismatch the part file is deleted before
     * the exception is thrown.
     */
    fun commitDownloadedApk(
        partFile: File,
        destination: File,
        actualSha256: String,
        expectedSha256: String
    ): File {
        if (actualSha256 != expectedSha256) {
            partFile.delete()
            throw AppUpdateInstallException("SHA256_MISMATCH", "Файл обновления повреждён.")
        }
        // Removing the old APK first gives renameTo a free target path.
        if (destination.exists() && !destination.delete()) {
            partFile.delete()
            throw AppUpdateInstallException(
                "UPDATE_CACHE_UNAVAILABLE",
                "Не удалось заменить прежний файл обновления."
            )
        }
        // When the rename fails, the data is copied and the part file deleted; this throws only if
        // the part file still exists after a failed delete.
        if (!partFile.renameTo(destination)) {
            partFile.copyTo(destination, overwrite = true)
            if (!partFile.delete() && partFile.exists()) {
                throw AppUpdateInstallException(
                    "UPDATE_CACHE_UNAVAILABLE",
                    "Не удалось сохранить файл обновления."
                )
            }
        }
        // Returns the same path as cachedApkFile, which resolveApkFile accepts.
        return destination
    }
}
