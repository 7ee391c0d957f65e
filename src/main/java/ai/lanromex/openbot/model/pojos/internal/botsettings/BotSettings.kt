/*
 * Makes the chat window's bot id, theme colour and name Parcelable so they can travel in an
 * Intent. It also names the single option style.
 */
package ai.lanromex.openbot.model.pojos.internal.botsettings

import android.os.Parcel
import android.os.Parcelable

data class IBotChatWindowConfig(
    val botId: String? = null,
    val botThemColor: String? = null,
    val intName: String? = null
) : Parcelable {
    /**
     * Reads the strings in the order writeToParcel wrote them; changing only one of the two orders
     * would swap the fields.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(botId)
        parcel.writeString(botThemColor)
        parcel.writeString(intName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<IBotChatWindowConfig> {
        override fun createFromParcel(parcel: Parcel) = IBotChatWindowConfig(parcel)
        override fun newArray(size: Int) = arrayOfNulls<IBotChatWindowConfig>(size)
    }
}

enum class IOptionsStyle { BUTTON }
