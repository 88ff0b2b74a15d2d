// Stand-in for the host's Language: only the members this mod calls.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// The loaded translations (none unless the launcher adds some): a key without one reads as itself.
public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        if (text instanceof Component c) return c.getVisualOrderText();
        return FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
