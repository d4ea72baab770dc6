/*
 * Fetches cards from the REST API with basic-auth headers built from AuthStorage, and rewrites
 * card HTML so its images become inline base64 data URIs. fetchCard requests the card, then calls
 * fetchBoards with the card's id and merges the boards into a copy of the card. Failures come back
 * as an ERROR ApiResponse with the HTTP code, or 500, and are not thrown. inlineImages downloads
 * the images it is missing into the app's files directory, named by the URL's last path segment,
 * and that directory serves as a cache across calls. fetchCard blocks the calling thread, and
 * inlineImages blocks until all its downloads finish.
 */
package com.dranevel.guru.network

import android.util.Base64
import android.util.Base64OutputStream
import com.dranevel.guru.GuruApp
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.Board
import com.dranevel.guru.model.Card
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.util.AuthStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Client for the card endpoints.
 */
class CardApi : BaseApi() {

    /**
     * Writes the response body to the path from localPath and returns true; a non-2xx status or
     * any exception returns false.
     */
    private fun downloadFile(url: String): Boolean {
        val request = Request.Builder()
            .url(url)
            .addHeader("origin", appUrl)
            .addHeader("X-Guru-Application", "example-android-client")
            .addHeader("authorization", "Basic ${AuthStorage.getAuthResult()?.encodeCredentials()}")
            .build()

        val downloadPath = localPath(url)
        Timber.d("Downloading file from $url to $downloadPath")

        return try {
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                // The body is read before the file is opened, so a failed read leaves no file
                // that would count as cached.
                val bytes = response.body?.bytes()
                FileOutputStream(downloadPath).use { it.write(bytes) }
                true
            } else {
                // Closing the unread response gives its connection back to the shared client's
                // pool; the error branches of the other requests do the same.
                response.close()
                false
            }

        } catch (e: Exception) {
            Timber.e(e)
            false
        }
    }

    /**
     * Any existing file counts as cached whatever its age, so inlineImages does not fetch an image
     * again once a file with that last segment exists.
     */
    private fun needsDownload(url: String): Boolean {
        return !File(localPath(url)).exists()
    }

    /**
     * Returns SUCCESS with the parsed boards, ERROR with the status for a non-2xx response, and
     * ERROR with 500 when the body parses to null or an exception is thrown.
     */
    private fun fetchBoards(cardId: String): ApiResponse<Array<Board>> {
        val request = Request.Builder()
            .url("$apiUrl/api/v1/cards/${cardId}/boards")
            .get()
            .addHeader("origin", appUrl)
            .addHeader("X-Guru-Application", "example-android-client")
            .addHeader("authorization", "Basic ${AuthStorage.getAuthResult()?.encodeCredentials()}")
            .build()

        return try {
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val list = gson.fromJson(
                    response.body?.string(),
                    Array<Board>::class.java
                )
                if (list != null) {
                    ApiResponse(
                        ResultStatus.SUCCESS,
                        list,
                        response.code
                    )
                } else {
                    ApiResponse(
                        ResultStatus.ERROR,
                        null,
                        500
                    )
                }
            } else {
                response.close()
                ApiResponse(
                    ResultStatus.ERROR,
                    null,
                    response.code
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
            ApiResponse(
                ResultStatus.ERROR,
                null,
                500
            )
        }
    }

    private fun lastSegment(path: String): String {
        return path.split("/").last()
    }

    /**
     * Fetches a card and its boards from the server.
     */
    fun fetchCard(cardSlugOrId: String): ApiResponse<Card> {
        val request = Request.Builder()
            .url("$apiUrl/api/v1/cards/$cardSlugOrId")
            .get()
            .addHeader("origin", appUrl)
            .addHeader("X-Guru-Application", "example-android-client")
            .addHeader("authorization", "Basic ${AuthStorage.getAuthResult()?.encodeCredentials()}")
            .build()

        return try {
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val card = gson.fromJson(
                    response.body?.string(),
                    Card::class.java
                )
                if (card != null) {
                    val boardResponse = fetchBoards(card.id)
                    // If the board fetch fails, the whole call fails with 500, even though the
                    // card itself loaded.
                    if (!boardResponse.isUnsuccessful) {
                        // The result is a copy of the parsed card that carries the fetched boards
                        // as a list, with the HTTP code of the card request.
                        ApiResponse(
                            ResultStatus.SUCCESS,
                            Card.copy(card, null, null, null, null, null, boardResponse.data?.toList(), null, null, null, null, null, null, false, 0x1FDF),
                            response.code
                        )
                    } else {
                        ApiResponse(
                            ResultStatus.ERROR,
                            null,
                            500
                        )
                    }
                } else {
                    ApiResponse(
                        ResultStatus.ERROR,
                        null,
                        500
                    )
                }
            } else {
                response.close()
                ApiResponse(
                    ResultStatus.ERROR,
                    null,
                    response.code
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
            ApiResponse(
                ResultStatus.ERROR,
                null,
                500
            )
        }
    }

    /**
     * Two URLs that share a last path segment map to the same cache file.
     */
    private fun localPath(url: String): String {
        return File(
            GuruApp.requireInstance().filesDir,
            lastSegment(url)
        ).absolutePath
    }

    /**
     * Starts one async per element and awaits them all, keeping results in input order. Inside the
     * Dispatchers.IO context of inlineImages, these blocking downloads run on separate IO threads.
     */
    private suspend fun <T, R> Iterable<T>.pmap(transform: suspend (T) -> R): List<R> = coroutineScope {
        map { async { transform(it) } }.awaitAll()
    }

    /**
     * Replaces the src of all <img> tags pointing to the API's file server in a given HTML string
     * with the base64-encoded image data as a data: URI, making the html self-contained.
     */
    fun inlineImages(html: String): String {
        // Only srcs that start with this prefix are handled; images from other hosts are left
        // untouched.
        val imgBaseUrl = "$apiUrl/files/view/"

        // Pre-download all of the images referenced as <img> in the parsed file -------------------
        val doc = Jsoup.parse(html, "")
        // With pretty printing off, the serialized HTML keeps its parsed whitespace, so only the
        // src attributes change.
        doc.outputSettings().indentAmount(0).prettyPrint(false)
        val imgSrcs = doc.select("img[src]").map { it.attr("src") }

        // Filter to only those that are pointing to the API's image URLs
        val validUrls = imgSrcs.filter { it.startsWith(imgBaseUrl) }

        // runBlocking holds the calling thread until every download has returned, so the files are
        // on disk before the encoding loop reads them.
        runBlocking(Dispatchers.IO) {
            // Download all image files that are not stored locally yet
            val missingFiles = validUrls.filter { needsDownload(it) }

            val downloads = missingFiles.pmap {
                downloadFile(it)
            }

            Timber.d("${downloads.count { it }} downloads succeeded, ${downloads.count { !it }} failed")
        }

        val imgToData = HashMap<String, String>(validUrls.size)
        for (url in validUrls) {
            val file = File(localPath(url))
            // A failed download leaves no file, and that image keeps its src.
            if (!file.exists()) continue
            // For a src like ".../files/view/abc.png" the key equals the src. With an extra path
            // level, as in ".../files/view/x/abc.png", the key drops "x", so that tag is not
            // matched below.
            val baseUrlWithFileId = "$imgBaseUrl${lastSegment(url)}"

            val data = file.inputStream().use { fileStream ->
                ByteArrayOutputStream().use { outStream ->
                    Base64OutputStream(outStream, Base64.NO_WRAP).use { base64Stream ->
                        fileStream.copyTo(base64Stream) // Encode in a streaming manner, saving memory
                        // Closing the Base64 stream here flushes its last padded block into
                        // outStream before that buffer is read.
                        base64Stream.close()
                        // Base64 output is ASCII, so converting with the default charset leaves it
                        // unchanged.
                        outStream.toString()
                    }
                }
            }

            imgToData[baseUrlWithFileId] = data
        }

        // Modify all img tags to instead use the downloaded file
        val images = doc.getElementsByTag("img")
        // Tags with no entry in the map, such as images from other hosts or failed downloads, keep
        // their original src.
        images.forEach {
            val src = it.attr("src")
            if (imgToData.containsKey(src)) {
                it.attr("src", "data:image/png;base64, ${imgToData[src]}")
            }
        }

        // Jsoup.parse wraps even a fragment in html, head and body elements, so the returned
        // string includes that wrapper.
        return doc.html()
    }
}
