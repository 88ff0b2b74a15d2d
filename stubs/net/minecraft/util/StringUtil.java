// Stand-in for the host's StringUtil: only the members this mod calls.
package net.minecraft.util;

public class StringUtil {
}
