// Stand-in for the host's UUIDUtil: only the members this mod calls.
package net.minecraft.core;

public class UUIDUtil {
}
