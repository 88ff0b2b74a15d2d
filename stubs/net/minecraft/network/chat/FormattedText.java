// Stand-in for the host's FormattedText: only the members this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    static FormattedText composite(FormattedText... parts) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (FormattedText p : parts) sb.append(p.getString());
            return sb.toString();
        };
    }
}
