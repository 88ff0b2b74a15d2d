package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The M1 arc beams. Each shot is stored at its world-space end point, keyed by owner
 * id; a newer shot from the same player replaces the older one, so a steady stream
 * reads as one beam.
 */
public final class M1BeamFx {
    private M1BeamFx() {}

    /**
     * born is a game time in ticks, and ticks is the shot's hold length.
     */
    private record Shot(Vec3 end, long born, int ticks) {}
    private static final Map<Integer, Shot> SHOTS = new HashMap<>();

    public static void add(int player, Vec3 end, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // The stored length is at least 2 ticks, and a newer shot from the same player
            // overwrites the older one.
            SHOTS.put(player, new Shot(end, mc.level.getGameTime(), Math.max(2, ticks)));
        }
    }

    static boolean any() { return !SHOTS.isEmpty(); }

    public static void clear() { SHOTS.clear(); }

    static void draw(VertexConsumer vc, Matrix4f m, Vec3 cam, long now, float partial, float time) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { SHOTS.clear(); return; }
        // A shot is dropped 4 ticks after its length ends, which covers the 3-tick fade; a 2-tick
        // shot goes once it is more than 6 ticks old.
        SHOTS.entrySet().removeIf(e -> now - e.getValue().born() > e.getValue().ticks() + 4L);
        for (var e : SHOTS.entrySet()) {
            Entity ent = mc.level.getEntity(e.getKey());
            // The shot stays stored while its owner is missing, dead or invisible; it is only
            // skipped, and it expires on the usual schedule.
            if (!(ent instanceof Player p) || !p.isAlive() || p.isInvisible()) continue;
            Shot s = e.getValue();
            float age = now - s.born() + partial;
            // Opens over two ticks, holds for the shot's length, then fades over three.
            float open = Mth.clamp(age / 2f, 0f, 1f);
            // The fade reaches 0 at age ticks + 3; for ticks = 5, the fade is 0.5 at age 6.5.
            float fade = Mth.clamp((s.ticks() + 3f - age) / 3f, 0f, 1f);
            float k = WeaponDraw.easeOut(open) * fade;
            // A nearly invisible beam is skipped, so it costs no geometry.
            if (k <= 0.002f) continue;
            boolean user = p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            // The beam origin differs between first and third person.
            Vec3 fromW = user
                    ? SuitWeapons.offset(p, partial, 0.90, 0.0, 0.36)
                    : SuitWeapons.offset(p, partial, 0.85, 0.0, 0.42);
            Vector3f a = WeaponDraw.rel(fromW, cam);
            Vector3f b = WeaponDraw.rel(s.end(), cam);
            float[] core = WeaponDraw.arcCore(p), glow = WeaponDraw.arc(p);
            // In low performance mode the breathing pulse is held at 1.
            float breathe = LowPerf.on() ? 1f : 1f + 0.08f * Mth.sin(time * 1.9f);
            WeaponDraw.plasma(vc, m, a, b, 0.12f * k, 0.95f * k * breathe, 2.6f, 1.8f,
                    core, glow, k, 0.9F, 0.8F, 0.7F, 0.6F,
                    new WeaponDraw.Plasma(time, 1.3f, 1.6f, 0.38f, 0.7f, 1.5f));
            WeaponDraw.spark(vc, m, a, 0.60f * k, WeaponDraw.WHITE, glow, k);
            WeaponDraw.spark(vc, m, b, 1.10f * k, WeaponDraw.WHITE, glow, k);
        }
    }
}
