package com.melmelix.mystic.arts.client.portal;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.arts.ArtsNet;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Client side of portal vistas: keeps a live texture per portal, asks the
 * server for a fresh picture at most every {@link #ASK_EVERY} ticks while the
 * portal is wanted, and releases pictures nothing has wanted for a while.
 */
public final class VistaClient {
    private VistaClient() {}

    /** Game ticks between asks while the portal keeps being wanted. */
    private static final long ASK_EVERY = 300;

    /**
     * askedAt starts far in the past, so the first want sends a request right away.
     */
    private static final class Entry {
        DynamicTexture tex;
        ResourceLocation id;
        long askedAt = -10000;
        long seenAt;
    }

    private static final java.util.Map<Integer, Entry> ENTRIES = new java.util.HashMap<>();
    private static int serial;

    /** Called while the portal is a candidate for a scene: asks if the last
     *  ask is stale, and marks the picture in use so it survives the sweep. */
    static void want(int portal) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null) return;
        long now = mc.level.getGameTime();
        // An entry is created on first want. seenAt is what keeps it alive through tick.
        Entry e = ENTRIES.computeIfAbsent(portal, p -> new Entry());
        e.seenAt = now;
        // With ASK_EVERY at 300, a portal wanted every tick asks at most once per 300 game ticks,
        // which is 15 seconds at 20 ticks per second.
        if (now - e.askedAt > ASK_EVERY) {
            e.askedAt = now;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ArtsNet.VistaReq(portal));
        }
    }

    /** The live picture, if one has arrived. */
    static net.minecraft.resources.ResourceLocation texture(int portal) {
        Entry e = ENTRIES.get(portal);
        return e == null ? null : e.id;
    }

    public static void receive(ArtsNet.Vista m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Entry e = ENTRIES.computeIfAbsent(m.portal(), p -> new Entry());
        // The payload must hold at least w*h*3 bytes of packed RGB, row-major. For example, 64x32
        // needs 6144 bytes.
        if (m.w() <= 0 || m.h() <= 0 || m.rgb().length < m.w() * m.h() * 3) return; // malformed picture
        com.mojang.blaze3d.platform.NativeImage img = new com.mojang.blaze3d.platform.NativeImage(m.w(), m.h(), false);
        byte[] b = m.rgb();
        for (int y = 0; y < m.h(); y++)
            for (int x = 0; x < m.w(); x++) {
                int o = (y * m.w() + x) * 3;
                int r = b[o] & 0xFF, g = b[o + 1] & 0xFF, bl = b[o + 2] & 0xFF;
                // NativeImage packs its pixels as ABGR, so red goes in the low byte and alpha is
                // forced opaque.
                img.setPixelRGBA(x, y, 0xFF000000 | (bl << 16) | (g << 8) | r);
            }
        // An existing texture is refilled and re-uploaded in place, so its id, and any reference
        // renderers hold to it, stay valid.
        if (e.tex != null) {
            e.tex.setPixels(img);
            e.tex.upload();
            return;
        }
        e.tex = new DynamicTexture(img);
        // serial makes every registered texture id unique for the session. Ids are never reused
        // after release.
        e.id = MelmeLixMod.id("dynamic/sling_vista_" + (serial++));
        mc.getTextureManager().register(e.id, e.tex);
    }

    /** Retires pictures nothing has asked about recently, and all of them
     *  once there is no level. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            if (!ENTRIES.isEmpty()) {
                for (Entry e : ENTRIES.values()) release(mc, e);
                ENTRIES.clear();
            }
            return;
        }
        long now = mc.level.getGameTime();
        java.util.Iterator<Entry> it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // A picture not wanted for more than 200 game ticks is freed along with its entry. A
            // later want starts over and asks again.
            if (now - e.seenAt > 200) { release(mc, e); it.remove(); }
        }
    }

    private static void release(net.minecraft.client.Minecraft mc, Entry e) {
        // Entries whose picture never arrived have no texture to release.
        if (e.id != null) {
            mc.getTextureManager().release(e.id);
            e.id = null;
            e.tex = null;
        }
    }
}
