package host;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Stand-in for Minecraft's title screen: shown with no world loaded. */
public class TitleScreen extends class_437 {
    public TitleScreen() {
        super(class_2561.method_43470("Title"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Unlike the game's title screen, this draws only a fill and one label.
        context.method_25294(0, 0, field_22789, field_22790, 0xFF202020);
        context.method_25303(field_22793, "Title screen", field_22789 / 2 - 36, field_22790 / 3, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
