// Stand-in for the host's FastColor: only the members this mod calls.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int argb) {
            return argb >>> 24;
        }

        public static int red(int argb) {
            return argb >> 16 & 0xFF;
        }

        public static int green(int argb) {
            return argb >> 8 & 0xFF;
        }

        public static int blue(int argb) {
            return argb & 0xFF;
        }

        public static int color(int a, int r, int g, int b) {
            return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        }

        public static int multiply(int x, int y) {
            return color(alpha(x) * alpha(y) / 255, red(x) * red(y) / 255, green(x) * green(y) / 255, blue(x) * blue(y) / 255);
        }
    }
}
