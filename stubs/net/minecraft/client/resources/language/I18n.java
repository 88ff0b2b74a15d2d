// Stand-in for the host's I18n: only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** Reads the loaded translations; a key without one reads as itself. */
public class I18n {
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
