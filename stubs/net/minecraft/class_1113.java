package net.minecraft;

/** Stand-in for Minecraft's SoundInstance: a sound to play, with its id and volume. */
public interface class_1113 {
    static class_5819 method_43221() {
        return new class_5819();
    }

    class_2960 method_4775();

    float method_4781();

    /** Stand-in for SoundInstance.AttenuationType. */
    enum class_1114 {
        field_5478,
        field_5476
    }
}
