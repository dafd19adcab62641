package net.minecraft;

/** Stand-in for Minecraft's Window: a 1920x1080 window at GUI scale 3. */
public class class_1041 {
    /**
     * The GUI scale is fixed at 3 here; Minecraft's window returns its current scale.
     */
    public double method_4495() {
        return 3.0;
    }

    public int method_4486() {
        return 640;
    }

    public int method_4502() {
        return 360;
    }
}
