// Stand-in for the host's PostChain: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final ResourceLocation location;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int width;
    private int height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation location) {
        this.location = location;
        this.width = target.width;
        this.height = target.height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which runs each pass of the chain onto its
     * targets.
     */
    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
