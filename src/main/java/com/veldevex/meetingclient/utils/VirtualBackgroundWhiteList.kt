/*
 * Reports whether the running device's Build.MODEL contains any entry of a fixed list of model
 * strings. It reads the platform value on every call and keeps no state.
 */
package com.veldevex.meetingclient.utils

import android.os.Build

object VirtualBackgroundWhiteList {
    /**
     * Entries are matched as substrings, so a prefix such as "SM-G950" covers suffixed variants.
     * The bare "Pixel" entry matches any model containing that word.
     */
    private val WHITE_LIST_OF_SMARTPHONES = listOf(
        //GALAXY S
        "SM-G950", "SM-G955", "SM-G892A",
        "SM-G960", "SM-G965",
        "SM-G970", "SM-G973", "SM-G975", "SM-G977", "SM-G770",
        "SM-G980", "SM-G981", "SM-G985", "SM-G986", "SM-G988", "SM-G991", "SM-G996",
        "SM-G998", "SM-G780", "SM-G781",
        //GALAXY NOTE
        "SM-N950", "SM-N960", "SM-N970", "SM-N971", "SM-N975", "SM-N976", "SM-N770",
        "SM-N980", "SM-N981", "SM-N985", "SM-N986",
        //GOOGLE PIXEL
        "G-2PW4100", "G-2PW4200", "G-2PW2100", "G-2PW2200",
        "G011A", "G011C", "G013C",
        "G020", "G013", "G020",
        "GA01180-US","GA01181-US", "GA01182-US", "G025",
        "G6QU3", "GA01191-US", "GA01189-US", "GA01187-US",
        "GA01188-US", "GR1YH", "GF5KQ", "G5NZ6",
        "GD1YQ", "GTT9Q", "GB7N6", "G9S9B16",
        "GLUOG", "G8VOU",
        "Pixel", "Pixel 3", "Pixel 4", "Pixel 4a",
        "Pixel 6", "Pixel 5"
    )

    fun isPhoneModelInWhiteList(): Boolean {
        WHITE_LIST_OF_SMARTPHONES.forEach {
            // Case-sensitive containment: "SM-G973U1" contains "SM-G973", so it returns true at
            // the first hit. The list order never changes the result.
            if (Build.MODEL.contains(it))
                return true
        }
        return false
    }
}
