// Stand-in for the host's DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Formats here hold only a name, without the real vertex elements.
     */
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat PARTICLE = new VertexFormat("particle");
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
}
