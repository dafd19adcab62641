/*
 * Keeps the id, category and playback fields but ignores the random argument, which Minecraft's
 * version stores.
 */
package net.minecraft;

/** Stand-in for Minecraft's AbstractSoundInstance: the sound's id and its playback fields. */
public abstract class class_1102 implements class_1113 {
    protected final class_2960 field_5448;
    protected final class_3419 field_5447;
    protected float field_5442 = 1.0f;
    protected float field_5441 = 1.0f;
    protected boolean field_5446;
    protected boolean field_18936;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.field_5448 = sound.method_14833();
        this.field_5447 = category;
    }

    @Override
    public class_2960 method_4775() {
        return field_5448;
    }

    @Override
    public float method_4781() {
        return field_5442;
    }
}
