// Stand-in for the host's NonNullList: only the members this mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
