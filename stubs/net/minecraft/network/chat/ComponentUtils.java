// Stand-in for the host's ComponentUtils: only the members this mod calls.
package net.minecraft.network.chat;

public class ComponentUtils {
    public static MutableComponent wrapInSquareBrackets(Component c) {
        return Component.literal("[").append(c).append("]");
    }
}
