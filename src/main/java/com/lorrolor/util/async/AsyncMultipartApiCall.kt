/*
 * Sends an AsyncApiCall as a multipart/form-data POST: text fields from addFormInput plus one MP3
 * file part. buildConnection writes the whole body into memory in this order: each form field,
 * then the file, then the closing boundary. Only then does it set Content-Length and write the
 * bytes to the connection. A subclass must call setMp3RecordingInput before buildConnection runs,
 * because both lateinit values are read there.
 */
package com.lorrolor.util.async

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

abstract class AsyncMultipartApiCall<T>(url: String, private val mCacheDir: File, responseListener: AsyncApiCall.OnApiResponseListener<T>) : AsyncApiCall<T>(url, responseListener) {
    /**
     * A HashMap, so the order of parts in the body follows hash order. Adding the same name twice
     * keeps only the last value.
     */
    private val mInputMap: MutableMap<String, String> = HashMap()
    private lateinit var mRecordingInputField: String
    private lateinit var mp3RecordingPath: String

    override fun addFormInput(inputName: String, inputValue: String) {
        mInputMap[inputName] = inputValue
    }

    protected fun setMp3RecordingInput(inputName: String, filePath: String) {
        mRecordingInputField = inputName
        mp3RecordingPath = filePath
    }

    @Throws(IOException::class)
    override fun buildConnection(): HttpURLConnection {
        // Boundary is "******" followed by the current millisecond clock value. It is unique per
        // call, so it is unlikely to appear in the file bytes.
        val boundary = BOUNDARY_BASE + System.currentTimeMillis()
        val url = URL(getUrl())
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doInput = true
        conn.doOutput = true
        val contentTypeValue = CONTENT_TYPE_HEADER_VALUE_BASE + boundary
        conn.setRequestProperty(CONTENT_TYPE_HEADER_NAME, contentTypeValue)
        // Buffering the body lets dos.size() give the exact byte count before anything is sent.
        // The cost is that the whole MP3 is held in memory.
        val dataOutputStreamByteArray = ByteArrayOutputStream()
        val dos = DataOutputStream(dataOutputStreamByteArray)
        addFormInputsToOutputStream(boundary, dos)
        addMp3FileToOutputStream(boundary, dos)
        // The closing delimiter has dashes on both sides of the boundary, which ends the multipart
        // body.
        dos.writeBytes(TWO_DASHES + boundary + TWO_DASHES + LINE_END)
        // dos.size() counts every byte written through dos, including the UTF-8 value bytes
        // written with write rather than writeBytes.
        conn.setRequestProperty(CONTENT_LENGTH_HEADER_NAME, dos.size().toString())
        // send the buffered multipart body
        val out = conn.outputStream
        out.write(dataOutputStreamByteArray.toByteArray())
        out.close()
        return conn
    }

    @Throws(IOException::class)
    private fun addFormInputsToOutputStream(boundary: String, dos: DataOutputStream) {
        // Each part is "--boundary", a Content-Disposition line naming the field, a blank line,
        // then the value followed by CRLF.
        for ((key, value) in mInputMap) {
            dos.writeBytes(TWO_DASHES + boundary + LINE_END)
            val disposition = String.format(CONTENT_DISPOSITION_FORMAT_STRING, key)
            dos.writeBytes(disposition + LINE_END)
            dos.writeBytes(LINE_END)
            // Values are sent as UTF-8.
            dos.write((value + LINE_END).toByteArray(Charsets.UTF_8))
        }
    }

    @Throws(IOException::class)
    private fun addMp3FileToOutputStream(boundary: String, dos: DataOutputStream) {
        var fileIn: FileInputStream? = null
        try {
            Log.d(TAG, "mp3 file path: $mp3RecordingPath")

            // create a buffer of maximum size
            val file = File(mp3RecordingPath)
            fileIn = FileInputStream(file)
            // Reads in chunks of at most 1048576 bytes. If available() reports the remaining
            // bytes, a 2.5 MiB file is copied as 1 MiB, 1 MiB and then 0.5 MiB. For an empty file,
            // bufferSize is 0, read returns 0 and the part is sent with no content.
            var bytesAvailable = fileIn.available()
            var bufferSize = min(bytesAvailable, MAX_BUFFER_SIZE)
            val buffer = ByteArray(bufferSize)

            // read file and write it into form...
            var bytesRead = fileIn.read(buffer, 0, bufferSize)

            // write the file part header
            dos.writeBytes(TWO_DASHES + boundary + LINE_END)
            // The filename sent is always message_recording.mp3, whatever the local path is.
            val disposition = String.format(CONTENT_DISPOSITION_WITH_FILE_FORMAT_STRING, mRecordingInputField, RECORDING_FILE_NAME)
            dos.writeBytes(disposition + LINE_END)
            dos.writeBytes(CONTENT_TYPE_HEADER_NAME + ": " + CONTENT_TYPE_HEADER_RECORDING_VALUE + LINE_END)
            dos.writeBytes(LINE_END)
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead)
                // When available() reaches 0, the next read asks for 0 bytes and returns 0, which
                // ends the loop.
                bytesAvailable = fileIn.available()
                bufferSize = min(bytesAvailable, MAX_BUFFER_SIZE)
                bytesRead = fileIn.read(buffer, 0, bufferSize)
            }
            dos.writeBytes(LINE_END)
        } catch (e: Exception) {
            // Failures such as a missing file are logged and end the call before anything is
            // sent, so the listener gets the failure.
            e.printStackTrace()
            throw e
        } finally {
            // Closes the file whether the copy succeeded or the exception is being rethrown.
            fileIn?.close()
        }
    }

    companion object {
        private const val BOUNDARY_BASE = "******"
        private const val LINE_END = "\r\n"
        private const val TWO_DASHES = "--"
        private const val CONTENT_TYPE_HEADER_NAME = "Content-Type"
        private const val CONTENT_TYPE_HEADER_VALUE_BASE = "multipart/form-data;boundary="
        private const val CONTENT_TYPE_HEADER_RECORDING_VALUE = "audio/mp3"
        private const val CONTENT_LENGTH_HEADER_NAME = "Content-Length"
        private const val CONNECTION_HEADER_NAME = "Connection"
        private const val CONNECTION_HEADER_VALUE = "Keep-Alive"
        private const val CONTENT_DISPOSITION_FORMAT_STRING = "Content-Disposition: form-data; name=\"%s\""
        private const val CONTENT_DISPOSITION_WITH_FILE_FORMAT_STRING = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\""
        private const val RECORDING_FILE_NAME = "message_recording.mp3"
        private const val MAX_BUFFER_SIZE = 1048576
    }
}
