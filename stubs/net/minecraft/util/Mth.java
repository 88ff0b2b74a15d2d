// Stand-in for the host's Mth: only the members this mod calls.
package net.minecraft.util;

public class Mth {
}
