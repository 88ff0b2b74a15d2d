// Stand-in for the host's OverlayTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int u(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int pack(float whiteOverlay, boolean hurt) {
        return pack(u(whiteOverlay), v(hurt));
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
