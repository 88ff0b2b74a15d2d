// Stand-in for the host's TranslatableContents: only the members this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String argText(Object a) {
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    // The translation when one is loaded (or the fallback), with %s / %n$s filled; otherwise the key
    // with its arguments shown plainly after it.
    @Override
    public String text() {
        Language lang = Language.getInstance();
        String pattern = lang.has(key) ? lang.getOrDefault(key) : fallback;
        // With no translation and no fallback, the key is shown with its arguments in brackets;
        // the game instead uses the key itself as the pattern.
        if (pattern == null) {
            if (args.length == 0) return key;
            StringBuilder sb = new StringBuilder(key).append(" [");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(argText(args[i]));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                sb.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i++;
            } else if (d == 's') {
                // Missing arguments and unknown % codes pass quietly here; the game treats them as
                // a format error and shows the raw pattern.
                sb.append(next < args.length ? argText(args[next]) : "");
                next++;
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int n = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    sb.append(n >= 0 && n < args.length ? argText(args[n]) : "");
                    i = j + 1;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
