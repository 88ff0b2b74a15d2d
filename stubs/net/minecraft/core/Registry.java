// Stand-in for the host's Registry: only the members this mod calls.
package net.minecraft.core;

public class Registry<T> {
}
