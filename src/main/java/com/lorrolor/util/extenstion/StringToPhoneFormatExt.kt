/*
 * Formats the digits of a string as a 7-, 10- or 11-digit phone number and returns any other input
 * unchanged.
 */
package com.lorrolor.util.extenstion

fun String.toPhoneFormat(): String {
   val phoneNumber = this.filter { it.isDigit() }
   when (phoneNumber.length) {
      7 -> return "(${phoneNumber.take(3)}) ${phoneNumber.takeLast(4)}"
      10 -> return "(${phoneNumber.take(3)}) ${phoneNumber.substring(3, 6)}-${phoneNumber.takeLast(4)}"
      // For example, 15551234567 becomes +1 (555) 123-4567.
      11 -> return "+${phoneNumber.first()} (${phoneNumber.substring(1,4)}) ${phoneNumber.substring(4,7)}-${phoneNumber.takeLast(4)}"
      else -> return this
   }
}
