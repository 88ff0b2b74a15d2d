/*
 * Reads the client level renderer's section grid by reflection, so callers can ask whether a
 * block's render section is compiled and can queue dirty sections around a point for asynchronous
 * rebuilds, nearest first. open() resolves the private field and lookup method once and keeps them
 * in static fields. section() uses them to fetch a section and check its origin, and built() and
 * warm() interpret the result. section() sets the shared flags broken and noArea, and both callers
 * read them straight after each call. Once broken is set, every entry point reports unavailable
 * for the rest of the session.
 */
package com.melmelix.world.seamless.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Reads and builds render sections ahead of a portal step by reflecting the
 * level renderer's view area and its {@code getRenderSectionAt} lookup. Any
 * reflection or renderer failure switches this class off for good instead of
 * affecting the rest of the mod.
 */
final class SectionWarm {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Makes the reflective lookup run only once, whether or not it succeeded.
     */
    private static boolean tried;
    /**
     * Set on any reflection or renderer failure and never cleared.
     */
    private static boolean broken;
    /** The view area did not exist on the last lookup; cleared once it does. Not a fault. */
    private static boolean noArea;
    private static Field viewArea;
    private static Method sectionAt;

    private SectionWarm() {
    }

    /**
     * The first call does the lookup and later calls only read the flags, so this returns true
     * only when both handles resolved.
     */
    private static boolean open() {
        if (broken) {
            return false;
        }
        if (!tried) {
            tried = true;
            try {
                viewArea = LevelRenderer.class.getDeclaredField("viewArea");
                viewArea.setAccessible(true);
                // The method is looked up with getDeclaredMethod on the field's declared type, so
                // that class must declare getRenderSectionAt(BlockPos) itself; an inherited one is
                // not found, and the class switches off.
                sectionAt = viewArea.getType().getDeclaredMethod("getRenderSectionAt", BlockPos.class);
                sectionAt.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                broken = true;
                LOGGER.info("Infinity Bound: terrain can't be built ahead of a portal step with this renderer ({})",
                        ex.toString());
            }
        }
        return !broken;
    }

    /**
     * The section behind a block position, or {@code null}. The section found
     * must actually contain the block; one whose origin does not match is
     * treated as missing.
     */
    private static SectionRenderDispatcher.RenderSection section(Minecraft mc, BlockPos at) {
        if (!open() || mc.levelRenderer == null || mc.level == null) {
            return null;
        }
        // Positions above or below the build height have no section, so they return null without
        // touching the renderer.
        if (mc.level.isOutsideBuildHeight(at.getY())) {
            return null;
        }
        try {
            Object area = viewArea.get(mc.levelRenderer);
            if (area == null) {
                // A missing view area is recorded in noArea rather than broken, so a later lookup
                // can succeed; callers use the flag to tell this apart from a missing section.
                noArea = true;
                return null;
            }
            noArea = false;
            Object got = sectionAt.invoke(area, at);
            if (!(got instanceof SectionRenderDispatcher.RenderSection rs)) {
                return null;
            }
            BlockPos o = rs.getOrigin();
            // Compares the origin with the block's section-aligned corner. For example, block x =
            // -1 is in section -1 with origin -16, so a section whose origin x is 0 is rejected.
            if (o.getX() != SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(at.getX()))
                    || o.getY() != SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(at.getY()))
                    || o.getZ() != SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(at.getZ()))) {
                return null;
            }
            return rs;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Unlike the failures in open and warm, this one switches the class off without
            // logging.
            broken = true;
            return null;
        }
    }

    /** -1 unavailable · 0 not built · 1 compiled */
    static int built(BlockPos at) {
        Minecraft mc = Minecraft.getInstance();
        if (!open()) {
            return -1;
        }
        // Positions outside the build height report 1, so a caller waiting for 1 is not held back
        // by places that have no section.
        if (mc.level != null && mc.level.isOutsideBuildHeight(at.getY())) {
            return 1;
        }
        SectionRenderDispatcher.RenderSection rs = section(mc, at);
        // section() returns null for several reasons; these flags separate "unavailable" (-1) from
        // a section that is simply missing (0).
        if (broken || noArea) {
            return -1;
        }
        if (rs == null) {
            return 0;
        }
        try {
            // Any state other than UNCOMPILED counts as built, even if the section is also dirty.
            return rs.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED ? 1 : 0;
        } catch (RuntimeException | LinkageError ex) {
            broken = true;
            return -1;
        }
    }

    /**
     * Walks the sections around a point, nearest ring first, within the vertical
     * band the caller set, and hands dirty ones to the dispatcher while the budget
     * lasts. Returns the count of missing chunks and unbuilt or missing sections,
     * or -1 when the terrain of this renderer cannot be read.
     */
    static int warm(Vec3 centre, int radius, int down, int up, int budget) {
        Minecraft mc = Minecraft.getInstance();
        if (!open() || mc.level == null || mc.levelRenderer == null) {
            return -1;
        }
        SectionRenderDispatcher dispatcher;
        try {
            dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
        } catch (RuntimeException | LinkageError ex) {
            broken = true;
            return -1;
        }
        if (dispatcher == null) {
            return -1;
        }
        // The centre is floored before it is converted, so negative fractions round down: x = -0.5
        // floors to -1 and falls in section -1, not 0.
        int sx = SectionPos.blockToSectionCoord(floor(centre.x));
        int sy = SectionPos.blockToSectionCoord(floor(centre.y));
        int sz = SectionPos.blockToSectionCoord(floor(centre.z));
        int left = 0;
        RenderRegionCache cache = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each ring is a square shell by Chebyshev distance: ring 0 is the centre column, and ring
        // r is the 8r columns at exactly distance r. Radius 1 therefore visits 9 columns, and
        // nearer columns use the budget first.
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int cx = sx + dx;
                    int cz = sz + dz;
                    // An unloaded chunk adds one to left, however many vertical sections it spans.
                    if (!mc.level.getChunkSource().hasChunk(cx, cz)) {
                        left++;
                        continue;
                    }
                    for (int dy = -down; dy <= up; dy++) {
                        // Probes the block 8 into each axis, the middle of the 16-block section,
                        // so the lookup and the origin check land on that section.
                        pos.set(SectionPos.sectionToBlockCoord(cx) + 8,
                                SectionPos.sectionToBlockCoord(sy + dy) + 8,
                                SectionPos.sectionToBlockCoord(cz) + 8);
                        if (mc.level.isOutsideBuildHeight(pos.getY())) {
                            continue;
                        }
                        SectionRenderDispatcher.RenderSection rs = section(mc, pos);
                        if (broken || noArea) {
                            // Any lookup that sets broken or noArea ends the whole walk with -1
                            // rather than a partial count.
                            return -1;
                        }
                        if (rs == null) {
                            left++;
                            continue;
                        }
                        try {
                            boolean unbuilt = rs.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED;
                            // Sections that are compiled and clean need nothing and are not
                            // counted.
                            if (!unbuilt && !rs.isDirty()) {
                                continue;
                            }
                            // Only unbuilt sections count toward left. A compiled but dirty
                            // section may be rebuilt but is not counted, and an unbuilt section
                            // that is not dirty is counted but not queued.
                            if (unbuilt) {
                                left++;
                            }
                            // A dirty section is only rebuilt once the four
                            // neighbouring chunks are loaded.
                            if (rs.isDirty() && budget > 0
                                    && mc.level.getChunkSource().hasChunk(cx - 1, cz)
                                    && mc.level.getChunkSource().hasChunk(cx + 1, cz)
                                    && mc.level.getChunkSource().hasChunk(cx, cz - 1)
                                    && mc.level.getChunkSource().hasChunk(cx, cz + 1)) {
                                // A single region cache is created lazily and shared by every
                                // rebuild this call queues; none is created if nothing is queued.
                                if (cache == null) {
                                    cache = new RenderRegionCache();
                                }
                                rs.rebuildSectionAsync(dispatcher, cache);
                                // Clearing the dirty flag means a later call will not queue the
                                // same section again.
                                rs.setNotDirty();
                                // The budget limits queued rebuilds only; once it reaches zero,
                                // the walk goes on just to count.
                                budget--;
                            }
                        } catch (RuntimeException | LinkageError ex) {
                            broken = true;
                            LOGGER.info("Infinity Bound: building terrain ahead of a portal step failed ({})",
                                    ex.toString());
                            return -1;
                        }
                    }
                }
            }
        }
        // Zero means every chunk column in range is loaded and no section in the band is missing
        // or uncompiled.
        return left;
    }

    private static int floor(double v) {
        return Mth.floor(v);
    }
}
