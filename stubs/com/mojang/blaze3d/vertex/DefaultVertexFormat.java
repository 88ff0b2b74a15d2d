// Stand-in for the host's DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
