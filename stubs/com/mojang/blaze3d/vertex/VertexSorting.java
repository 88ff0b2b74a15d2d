// Stand-in for the host's VertexSorting: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() { };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
}
