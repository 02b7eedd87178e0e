package se.zalredex.cbu.machinelibrary.communication;

/** The machine service's sound player, bound with SOUND_CONTROLLER_BIND_ACTION. */
interface ISoundController {
    boolean startAudio(int soundId, in ParcelFileDescriptor pfd, long offset, long length, boolean loop, int usage);
    void stopAudio(int soundId);
    void stopAllAudio();
}
