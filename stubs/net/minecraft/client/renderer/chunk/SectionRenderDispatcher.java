// Stand-in for the host's SectionRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    public class RenderSection {
        private final BlockPos origin;
        private CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setNotDirty() {
            dirty = false;
        }

        /** Marks the section built at once: there is no geometry to compile. */
        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) {
            compiled = new CompiledSection();
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
