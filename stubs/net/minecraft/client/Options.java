// Stand-in for the host's Options: only the members this mod calls.
package net.minecraft.client;

public class Options {
}
