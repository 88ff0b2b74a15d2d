// Stand-in for the host's AbstractTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;

    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        // Ids count up from 1 here; Minecraft gets them from OpenGL.
        if (id == -1) id = nextId++;
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void load(ResourceManager manager) throws IOException {
    }

    @Override
    public void close() {
    }
}
