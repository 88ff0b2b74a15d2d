// Stand-in for the host's Direction: only the members this mod calls.
package net.minecraft.core;

public class Direction {
    public static class Axis {
        public static class X {
        }
        public static class Y {
        }
        public static class Z {
        }
    }
}
