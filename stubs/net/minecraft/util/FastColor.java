// Stand-in for the host's FastColor: only the members this mod calls.
package net.minecraft.util;

public class FastColor {
}
