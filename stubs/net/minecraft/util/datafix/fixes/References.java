// Stand-in for the host's References: only the members this mod calls.
package net.minecraft.util.datafix.fixes;

public class References {
}
