// Stand-in for the host's StringUtil: only the members this mod calls.
package net.minecraft.util;

public class StringUtil {
    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
