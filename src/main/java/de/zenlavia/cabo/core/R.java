package de.zenlavia.cabo.core;

/**
 * Shared sound resources for the Cabo clients.
 */
public final class R {

    private R() {}

    public static final class raw {
        private raw() {}
        public static int snd_round = 0x7f090002;
        public static int snd_turn  = 0x7f090003;
        public static int snd_land  = 0x7f090001;
        public static int snd_cabo  = 0x7f090000;
    }
}
