/*
 * Paints into an ARGB image of guiWidth×scale by guiHeight×scale pixels with Java2D instead of
 * Minecraft's render pipeline, and records each text it draws in GUI coordinates for the host;
 * only the matrix entry's translation and scale are applied to draws.
 */
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's DrawContext: paints onto an image with Java2D and records the texts it draws. */
public class class_332 {
    /** A drawn text: position in GUI px after the matrix transform, width in GUI px. */
    public record DrawnText(String text, int x, int y, int width) {
    }

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** Host switch: when false, enableScissor records the rectangle but does not clip. */
    public static boolean scissorClipping = true;

    private static final class_327 FALLBACK_RENDERER = new class_327();

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final AffineTransform baseTransform;
    private final class_4587 matrices = new class_4587();
    private final List<DrawnText> drawnTexts = new ArrayList<>();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private Font font;
    private boolean fontBroken;

    public class_332(int guiWidth, int guiHeight, int scale) {
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.scale(scale, scale);
        this.baseTransform = graphics.getTransform();
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        if (left == right || top == bottom || (argb >>> 24) == 0) {
            return;
        }
        applyMatrix();
        graphics.setColor(new Color(argb, true));
        graphics.fill(new Rectangle2D.Float(left, top, right - left, bottom - top));
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_25303(textRenderer, text == null ? "" : text.getString(), x, y, color);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        if (text == null) {
            text = "";
        }
        class_327 renderer = textRenderer != null ? textRenderer : FALLBACK_RENDERER;
        int width = renderer.method_1727(text);
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        class_4587.Entry m = matrices.peek();
        DrawnText drawn = new DrawnText(text, Math.round(m.translateX() + m.scaleX() * x),
                Math.round(m.translateY() + m.scaleY() * y), Math.round(width * m.scaleX()));
        // A text wholly outside the scissor rectangle is not seen, so it is not recorded.
        if (scissors.isEmpty() || !scissorClipping || scissors.peek().intersects(
                new Rectangle(drawn.x(), drawn.y(), Math.max(1, drawn.width()), Math.max(1, Math.round(9 * m.scaleY()))))) {
            drawnTexts.add(drawn);
        }
        int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
        paintString(text, x + 1, y + 1, shadow);
        paintString(text, x, y, color);
        return x + width;
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        class_327 renderer = textRenderer != null ? textRenderer : FALLBACK_RENDERER;
        method_27535(renderer, text, centerX - renderer.method_27525(text) / 2, y, color);
    }

    /**
     * Draws no item model: a compass gets a drawn dial, and any other item gets a 12 px square
     * whose colour comes from its name's hash, with the masks keeping each channel between 0x40
     * and 0x7F.
     */
    public void method_51427(class_1799 item, int x, int y) {
        if (item == null || item.getItem() == null) {
            return;
        }
        applyMatrix();
        Object antialias = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (item.getItem() == class_1802.field_8251) {
            // Compass: a grey rim, a dark face and a red and white needle.
            graphics.setColor(new Color(0xFF8A8A8A, true));
            graphics.fill(new Ellipse2D.Float(x + 1, y + 1, 14, 14));
            graphics.setColor(new Color(0xFF2B2B33, true));
            graphics.fill(new Ellipse2D.Float(x + 3, y + 3, 10, 10));
            graphics.setStroke(new BasicStroke(1.5f));
            graphics.setColor(new Color(0xFFE03030, true));
            graphics.draw(new Line2D.Float(x + 8, y + 8, x + 11, y + 5));
            graphics.setColor(new Color(0xFFE8E8E8, true));
            graphics.draw(new Line2D.Float(x + 8, y + 8, x + 5, y + 11));
        } else {
            int rgb = 0xFF000000 | (item.getItem().getName().hashCode() & 0x7F7F7F) | 0x404040;
            graphics.setColor(new Color(rgb, true));
            graphics.fill(new Rectangle2D.Float(x + 2, y + 2, 12, 12));
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
    }

    /** Clips later drawing to a rectangle in GUI px, top-down; nested calls intersect. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (!scissors.isEmpty()) {
            rect = rect.intersection(scissors.peek());
            if (rect.width < 0 || rect.height < 0) {
                rect = new Rectangle(rect.x, rect.y, 0, 0);
            }
        }
        scissors.push(rect);
        applyScissor();
    }

    public void method_44380() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("disableScissor without enableScissor");
        }
        scissors.pop();
        applyScissor();
    }

    private void applyScissor() {
        graphics.setTransform(baseTransform);
        graphics.setClip(scissors.isEmpty() || !scissorClipping ? null : scissors.peek());
    }

    /** The texts drawn so far, in draw order. */
    public List<DrawnText> getDrawnTexts() {
        return Collections.unmodifiableList(drawnTexts);
    }

    public void writePng(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(image, "png", file.toFile());
    }

    private void applyMatrix() {
        class_4587.Entry m = matrices.peek();
        AffineTransform t = new AffineTransform(baseTransform);
        t.translate(m.translateX(), m.translateY());
        t.scale(m.scaleX(), m.scaleY());
        graphics.setTransform(t);
    }

    /** Paints each character in its own 6 px cell, so widths match the text renderer. */
    private void paintString(String text, int x, int y, int argb) {
        // Glyphs come from a Java monospaced font, or from filled blocks once no font works,
        // rather than from Minecraft's font textures.
        if (text.isEmpty()) {
            return;
        }
        applyMatrix();
        graphics.setColor(new Color(argb, true));
        if (!fontBroken) {
            try {
                if (font == null) {
                    font = new Font(Font.MONOSPACED, Font.PLAIN, 8);
                }
                graphics.setFont(font);
                int cx = x;
                for (int i = 0; i < text.length(); ) {
                    int cp = text.codePointAt(i);
                    i += Character.charCount(cp);
                    if (!Character.isWhitespace(cp)) {
                        graphics.drawString(new String(Character.toChars(cp)), (float) cx, (float) (y + 7));
                    }
                    cx += class_327.CHAR_WIDTH;
                }
                return;
            } catch (RuntimeException | LinkageError | InternalError e) {
                // No usable font in this environment: draw blocks instead.
                fontBroken = true;
            }
        }
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) {
                graphics.fill(new Rectangle2D.Float(cx, y + 1, class_327.CHAR_WIDTH - 1, 7));
            }
            cx += class_327.CHAR_WIDTH;
        }
    }
}
