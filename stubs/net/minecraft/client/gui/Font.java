// Stand-in for the host's Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Every character is {@link #CHAR_WIDTH} wide and a line is {@link #lineHeight} high; nothing is drawn. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    /**
     * Every code point counts as 6 pixels, unlike Minecraft, which sums each glyph's own advance,
     * so "Hi" is 12 here.
     */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) {
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return out;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return splitter.wrap(text.getString(), maxWidth).size() * lineHeight;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /**
     * Nothing is drawn into the buffers, unlike Minecraft, which renders the text; only the end x
     * is computed.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedText text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
