// Stand-in for the host's KeyMapping: only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
