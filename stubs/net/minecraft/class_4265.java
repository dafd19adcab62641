package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ElementListWidget: a scrolling list whose rows hold child elements. */
public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
    public class_4265(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        super(client, width, height, top, bottom, itemHeight);
    }

    /** Stand-in for Minecraft's ElementListWidget.Entry: a row that routes input to its children. */
    public abstract static class class_4266<E extends class_4266<E>> extends class_350.class_351<E> implements class_4069 {
        private class_364 focusedChild;

        public abstract List<? extends class_6379> method_37025();

        @Override
        public void method_25395(class_364 focused) {
            if (focusedChild != null && focusedChild != focused) {
                focusedChild.method_25365(false);
            }
            if (focused != null) {
                focused.method_25365(true);
            }
            focusedChild = focused;
        }

        @Override
        public class_364 method_25399() {
            return focusedChild;
        }
    }
}
