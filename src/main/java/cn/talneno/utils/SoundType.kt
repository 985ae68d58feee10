/*
 * Ties each sound event to a fixed string key and finds the event again from its key.
 */
package cn.talneno.utils

enum class SoundType(val value: String) {
    ExitChannel("exit_channel"),
    UserJoin("user_join"),
    UserLeave("user_leave"),
    HeadMute("head_mute"),
    HeadMuteCancel("head_mute_cancel"),
    MicroMute("micro_mute"),
    MicroMuteCancel("micro_mute_cancel"),
    Space("space");

    companion object {
        /**
         * Scans all constants in declaration order and returns null for an unknown key, e.g.
         * "user_join" gives UserJoin while "join" gives null.
         */
        fun getByValue(value: String) = values().firstOrNull { it.value == value }
    }

}
