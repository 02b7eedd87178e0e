package se.zalredex.cbu.machinelibrary.sound

/**
 * Helper class for AudioController usage constants.
 */
class AudioControllerHelper {
    /**
     * Passed unchanged as the usage argument from startAudioFromRaw to
     * ISoundController.startAudio.
     */
    companion object {
        /**
         * Usage constant: Sound related to alarms
         */
        const val USAGE_ALARM = 4

        /**
         * Usage constant: Sound related to notifications
         */
        const val USAGE_NOTIFICATION = 5

        /**
         * Usage constant: Sound related to emergencies
         */
        const val USAGE_EMERGENCY = 1000

        /**
         * Usage constant: Sound related to safety
         */
        const val USAGE_SAFETY = 1001
    }
}
