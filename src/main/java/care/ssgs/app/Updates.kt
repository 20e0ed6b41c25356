/*
 * Checks a remote version manifest and downloads the update package it names. check fetches and
 * validates the JSON, returning it only when its versionCode is above the installed one. download
 * takes that result, streams the file into a temporary cache file while hashing it, and renames it
 * only after the SHA-256 matches. Both run on the IO dispatcher and report failure by throwing.
 */
package care.ssgs.app

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Updates {
    private fun connection(address: String): URLConnection {
        return URL(address).openConnection().apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
        }
    }

    suspend fun check(c: Context): AppUpdate? = withContext(Dispatchers.IO) {
        val text = connection("https://updates.example/care/version.json").getInputStream().bufferedReader().use { it.readText() }
        // Rejects manifests of 16,000 characters or more before parsing.
        require(text.length < 16_000)
        val info = Gson().fromJson(text, AppUpdate::class.java)
        val address = URL(info.url)
        // Limits later downloads to https on this same host under /care/.
        require(address.protocol == "https" && address.host == "updates.example" && address.path.startsWith("/care/"))
        require(info.sha256.matches(Regex("[a-fA-F0-9]{64}")))
        val packageInfo = c.packageManager.getPackageInfo(c.packageName, 0)
        val current =
            if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode
            else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        if (info.versionCode > current) info else null
    }

    suspend fun download(c: Context, info: AppUpdate): File = withContext(Dispatchers.IO) {
        val folder = File(c.cacheDir, "updates").apply { mkdirs() }
        val temporary = File(folder, "download.tmp")
        val target = File(folder, "ssgs-care.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            connection(info.url).getInputStream().use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Aborts once more than 100,000,000 bytes arrive; the catch below removes
                        // the partial file.
                        require(total <= 100_000_000)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters,
            // compared case-insensitively with the manifest value.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            require(actual.equals(info.sha256, ignoreCase = true))
            if (target.exists()) target.delete()
            require(temporary.renameTo(target))
            target
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
    }
}
