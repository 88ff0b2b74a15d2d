// Stand-in for the host's VertexBuffer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private MeshData uploaded;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        uploaded = mesh;
        mesh.close();
    }

    /**
     * Draws nothing here, while the real method renders the uploaded mesh.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        uploaded = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
