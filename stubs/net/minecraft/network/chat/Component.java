// Stand-in for the host's Component: only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    // The plain text: the contents, then each sibling's text.
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent m = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    /**
     * Text stays in plain forward order here, where the game reorders it for bidirectional
     * scripts.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> out) {
        Style s = c.getStyle().applyTo(parent);
        out.add(FormattedCharSequence.forward(c.getContents().text(), s));
        for (Component sib : c.getSiblings()) collect(sib, s, out);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new MutableComponent.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /**
     * Gives the name itself as literal text, where the game shows the key currently bound to it.
     */
    static MutableComponent keybind(String name) {
        return literal(name);
    }

    class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here; the game serializes through registry-aware
         * codecs.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.toJson(component).toString();
        }

        public static Component fromJson(String json, HolderLookup.Provider registries) {
            return ComponentSerialization.fromJson(com.google.gson.JsonParser.parseString(json));
        }
    }
}
