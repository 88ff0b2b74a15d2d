// Stand-in for the host's Holder: only the members this mod calls.
package net.minecraft.core;

public class Holder<T> {
    public static class Reference<T> {
    }
}
