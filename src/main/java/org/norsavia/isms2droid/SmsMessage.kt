/*
 * Mutable holder for one text message's fields; everything but the Int id, which starts at 0, is
 * nullable, so unset values read as null.
 */
package org.norsavia.isms2droid

class SmsMessage {

    var id: Int = 0

    var serviceCenter: String? = null

    var address: String? = null

    var date: Long? = null

    var dateSent: Long? = null

    var isRead: Boolean? = null

    var isSent: Boolean? = null

    var subject: String? = null

    var body: String? = null

    /**
     * Keeps the Java getter named hasAttachments().
     */
    @get:JvmName("hasAttachments")
    var hasAttachments: Boolean? = null
}
