// Stand-in for the host's VertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
