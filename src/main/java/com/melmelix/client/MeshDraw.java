package com.melmelix.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

/**
 * Builds a {@link BufferBuilder} and draws the result with the current shader.
 */
public final class MeshDraw {
    private MeshDraw() {}

    /** Upload and draw whatever the builder holds; nothing when it is empty. */
    public static void draw(BufferBuilder builder) {
        // build() yields null when nothing was added, and the null check skips the draw.
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }
}
