// Stand-in for the host's Clearable: only the members this mod calls.
package net.minecraft.world;

public class Clearable {
}
