// Stand-in for the host's ShaderInstance: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Uniform getUniform(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }
}
