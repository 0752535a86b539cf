/*
 * Extracts the first 24-hour HH:mm, such as 09:30, else returns the text unchanged.
 */
package com.lorrolor.util.extenstion

fun String.getFirstHHmm(): String {
    val regex = """\b([01]\d|2[0-3]):([0-5]\d)\b""".toRegex()
    val match = regex.find(this)
    return match?.value ?: this
}
