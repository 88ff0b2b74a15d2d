package com.melmelix.mystic.arts;

import com.melmelix.mystic.portal.PortalView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds the <em>destination</em> picture for a portal: {@link #W}×{@link #H}
 * RGB bytes (row-major) ray-marched out of the destination-dimension blocks from the portal's
 * destination pose at eye height, looking outward along its facing. Unloaded chunks show as a
 * pale haze.
 *
 * <p>{@link #request} is the packet entrypoint (it <em>replies</em>, it does not broadcast):
 * it resolves the portal, gates on distance + {@link ArtsConfig#PORTAL_VISTA}, serves a
 * {@linkplain #CACHE cached} frame or {@linkplain #sample samples} the destination dimension,
 * and sends it back to the requesting player only.
 */
public final class PortalVista {

    public static final int W = 64;
    public static final int H = 80;
    /** Vertical field of view, in radians. */
    private static final double FOV_V = Math.toRadians(82);

    private record Cached(long at, byte[] rgb) {}

    /** Per-portal frame cache, keyed by the portal entity UUID. */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();

    private PortalVista() {}

    /** Packet entrypoint: serve the requester this portal's vista. */
    static void request(ServerPlayer p, int entityId) {
        Entity e = p.serverLevel().getEntity(entityId);
        // 128 blocks, compared squared to avoid a square root. Unknown ids, non-portal entities
        // and far portals get no reply at all.
        if (!(e instanceof PortalView pv) || e.distanceToSqr(p) > 128 * 128) return;
        // An empty frame is still sent when the toggle's off. Gating here spares the ray-march,
        // not the reply.
        byte[] rgb = new byte[0];
        if (ArtsConfig.b(ArtsConfig.PORTAL_VISTA)) {
            long now = p.serverLevel().getGameTime();
            Cached c = CACHE.get(e.getUUID());
            // Cache entries are refreshed after 200 game ticks. A frame that sampled no dimension
            // (an empty array) is cached too, so a missing destination isn't retried for that
            // window.
            if (c == null || now - c.at > 200) { // ~10 s
                ServerLevel dest = p.server.getLevel(pv.portalDestDim());
                byte[] made = dest == null ? new byte[0] : sample(dest, pv);
                c = new Cached(now, made);
                CACHE.put(e.getUUID(), c);
                // Pruning only runs once the map holds more than 64 portals, and it drops entries
                // older than 1200 ticks (~60 s). Fresh entries are kept even when over the cap, so
                // the size can stay above 64.
                if (CACHE.size() > 64) CACHE.entrySet().removeIf(en -> now - en.getValue().at > 1200);
            }
            rgb = c.rgb;
        }
        // Zero width and height tell the receiver no picture follows. This covers the toggle being
        // off and an unloaded destination level alike.
        PacketDistributor.sendToPlayer(p, new ArtsNet.Vista(entityId, rgb.length == 0 ? 0 : W,
                rgb.length == 0 ? 0 : H, rgb));
    }

    /**
     * Ray-marches the destination dimension from the portal's destination pose and returns it as
     * {@link #W}×{@link #H} row-major packed RGB, three bytes per pixel.
     */
    static byte[] sample(ServerLevel level, PortalView pv) {
        // An exit portal looks back the other way, so its view is turned 180 degrees from the
        // stored yaw.
        float yaw = pv.portalDestYaw() + (pv.portalIsExit() ? 180f : 0f);
        double r = Math.toRadians(yaw);
        // This uses the entity yaw convention: yaw 0 faces +Z and yaw 90 faces -X. right is the
        // negation of (cos, 0, sin).
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(Math.cos(r), 0, Math.sin(r)).scale(-1);
        Vec3 up = new Vec3(0, 1, 0);
        // Eye height, a little forward of the destination point along the facing.
        Vec3 eye = pv.portalDestPos().add(0, 1.62, 0).add(fwd.scale(0.4));
        int range = ArtsConfig.i(ArtsConfig.VISTA_RANGE);
        // Overworldish dims get a sky; nether-ish (no skylight) get a dusk haze.
        boolean sky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        int fogRgb = sky ? 0 : (level.dimensionType().ultraWarm() ? 0x3A0E08 : 0x1A1024);
        // Darker frames at night (overworld) — derived from the same ambient darken the sky uses.
        float dayLight = sky ? Mth.clamp(1f - level.getSkyDarken() / 11f, 0.15f, 1f) : 0.50f;
        byte[] out = new byte[W * H * 3];
        double tanV = Math.tan(FOV_V / 2);
        // The horizontal half-angle is widened by the aspect ratio. With W=64 and H=80 the
        // horizontal extent is 0.8 of the vertical, so pixels stay square.
        double tanH = tanV * W / (double) H;
        for (int j = 0; j < H; j++) {
            // Row 0 is the top of the picture, so sy runs from +tanV down to -tanV. The half-pixel
            // offset samples each pixel's centre.
            double sy = (1 - ((j + 0.5) / H) * 2) * tanV;
            for (int i = 0; i < W; i++) {
                double sx = (((i + 0.5) / W) * 2 - 1) * tanH;
                Vec3 dir = fwd.add(right.scale(sx)).add(up.scale(sy)).normalize();
                int skyRgb = sky ? skyColour(dir.y, dayLight) : fogRgb;
                int c = trace(level, eye, dir, range, skyRgb);
                int o = (j * W + i) * 3;
                out[o] = (byte) ((c >> 16) & 0xff);
                out[o + 1] = (byte) ((c >> 8) & 0xff);
                out[o + 2] = (byte) (c & 0xff);
            }
        }
        return out;
    }

    /**
     * A sky gradient by elevation, scaled by {@code day} toward a dark night colour so the frame
     * dims at night. (Biome tint skipped.)
     */
    private static int skyColour(double dy, float day) {
        // t rises from near the horizon toward 1 at the zenith.
        float t = (float) Mth.clamp(dy * 1.6 + 0.15, 0, 1);
        int r = (int) Mth.lerp(t, 196, 98);
        int g = (int) Mth.lerp(t, 214, 146);
        int b = (int) Mth.lerp(t, 240, 236);
        // Blend toward a dark sky as it gets dark (by the ambient day factor).
        float k = day;
        // At day=1 this returns the gradient unchanged. At day=0.15 the red channel at the horizon
        // is 196*0.15 + 8*0.85 ≈ 36.
        return ((int) (r * k + 8 * (1 - k))) << 16 | ((int) (g * k + 10 * (1 - k))) << 8 | (int) (b * k + 24 * (1 - k));
    }

    /**
     * Steps the voxel grid along {@code d} until a block with a real map colour, faking a sun by
     * shading its face colour. Source water is remembered as a tint and marched through for up to
     * four blocks before it stops the ray. Returns a packed RGB colour.
     */
    private static int trace(ServerLevel level, Vec3 o, Vec3 d, int range, int skyRgb) {
        int x = Mth.floor(o.x), y = Mth.floor(o.y), z = Mth.floor(o.z);
        int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
        // A zero component would divide by zero. 1e-9 makes that axis's crossing time huge, so it
        // is never picked.
        double tdx = Math.abs(1 / (d.x == 0 ? 1e-9 : d.x));
        double tdy = Math.abs(1 / (d.y == 0 ? 1e-9 : d.y));
        double tdz = Math.abs(1 / (d.z == 0 ? 1e-9 : d.z));
        // This is the distance along the ray to the first cell boundary on each axis, measured
        // from the origin inside its starting block.
        double tx = (sx > 0 ? x + 1 - o.x : o.x - x) * tdx;
        double ty = (sy > 0 ? y + 1 - o.y : o.y - y) * tdy;
        double tz = (sz > 0 ? z + 1 - o.z : o.z - z) * tdz;
        Direction face = Direction.UP;
        double t = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int waterTint = -1;
        double waterAt = 0;
        // The starting block itself is never tested: the first step already moves into a
        // neighbour. t holds the ray length at the boundary just crossed.
        while (t < range) {
            // Step to whichever axis boundary is nearest (tracking the distance marched).
            if (tx < ty && tx < tz) {
                x += sx;
                t = tx;
                tx += tdx;
                // face is the side of the entered block that the ray came through. Moving +X
                // enters through the west face.
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty < tz) {
                y += sy;
                t = ty;
                ty += tdy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                z += sz;
                t = tz;
                tz += tdz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            // Leaving the build height ends the march, and the result is the sky or water tint
            // below.
            if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) break;
            // Never force-load: an unloaded chunk shows as a pale haze.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return blend(skyRgb, 0xB8B0A8, 0.4f);
            pos.set(x, y, z);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) continue;
            MapColor mc = s.getMapColor(level, pos);
            if (mc == MapColor.NONE) continue;
            // A sheet of water: record the tint but keep marching a little past it so dry land
            // behind is seen. Past four blocks of water, it stops the ray.
            if (!s.getFluidState().isEmpty() && s.getFluidState().isSource() && mc == MapColor.WATER) {
                if (waterTint < 0) {
                    waterTint = mc.col;
                    waterAt = t;
                }
                // Distance is measured from the first water hit. Once four blocks of water have
                // been crossed, the water block itself is shaded and returned.
                if (t - waterAt < 4) continue; // march on past the sheet
            }
            float shade = switch (face) {
                case UP -> 1.0f;
                case DOWN -> 0.5f;
                case NORTH, SOUTH -> 0.8f;
                default -> 0.65f;
            };
            // The light is sampled in the cell the ray came from, in front of the hit face. A
            // solid face in full dark still keeps 28% of its shaded colour.
            BlockPos lit = pos.relative(face);
            float light = level.getMaxLocalRawBrightness(lit) / 15f; // shadows go dark
            float k = shade * (0.28f + 0.72f * light);
            int col = mc.col;
            int c = (((int) (((col >> 16) & 0xff) * k)) << 16) | (((int) (((col >> 8) & 0xff) * k)) << 8)
                    | ((int) ((col & 0xff) * k));
            if (waterTint >= 0) c = blend(c, waterTint, 0.45f); // a faint sheet of water over the land
            // Fade into the sky colour by distance.
            float fog = (float) Mth.clamp((t - range * 0.45) / (range * 0.55), 0, 1);
            return blend(c, skyRgb, fog * fog);
        }
        // Out of range or out of the build height: the water tint if any was seen, else the sky.
        if (waterTint >= 0) return blend(waterTint, skyRgb, 0.3f);
        return skyRgb;
    }

    /**
     * With t=0 the result is a and with t=1 it is b. Channels are truncated to int.
     */
    private static int blend(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff);
        int bl = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (g << 8) | bl;
    }
}
