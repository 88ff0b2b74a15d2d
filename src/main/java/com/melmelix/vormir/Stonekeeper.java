package com.melmelix.vormir;

import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Looks and effects of Vormir's keeper, the Red Skull: a cloak, a gentle hover and drifting smoke.
 */
public final class Stonekeeper {

    private Stonekeeper() {}

    /** Near-black cloak tint. */
    public static final int CLOAK_COLOR = 0x11_11_13;

    public static boolean is(Entity e) {
        // Identified by NPC role, not entity type.
        return e instanceof NpcEntity npc && npc.role() == NpcRole.RED_SKULL;
    }

    /** How far the keeper floats above the ground; 0 for any other entity. */
    public static float hover(Entity e, float partial) {
        if (!is(e)) return 0;
        // Advancing 0.05 per tick, the main bob repeats about every 126 ticks.
        float t = (e.tickCount + partial) * 0.05f;
        // Height stays between 0.23 and 0.41 blocks: 0.32 plus at most 0.07 and 0.02.
        return 0.32f + 0.07f * Mth.sin(t) + 0.02f * Mth.sin(t * 2.3f + 1f);
    }

    /** Smoke and ink drifting around the keeper's base. */
    public static void mist(NpcEntity npc) {
        Level level = npc.level();
        RandomSource r = npc.getRandom();
        // Smoke starts at half the hover height, near the keeper's base.
        double y = npc.getY() + hover(npc, 0) * 0.5;
        for (int k = 0; k < 2; k++) {
            double a = r.nextDouble() * (float) (Math.PI * 2);
            // Each puff lands 0.15 to 0.6 blocks out, drifting outward along the same angle.
            double off = 0.15 + r.nextDouble() * 0.45;
            double x = npc.getX() + Math.cos(a) * off;
            double z = npc.getZ() + Math.sin(a) * off;
            level.addParticle(ParticleTypes.LARGE_SMOKE, x, y + r.nextDouble() * 0.15, z,
                    Math.cos(a) * 0.01, 0.004, Math.sin(a) * 0.01);
        }
        // Smoke about one tick in three, ink about one in six.
        if (r.nextInt(3) == 0) {
            double a = r.nextDouble() * (float) (Math.PI * 2);
            level.addParticle(ParticleTypes.SMOKE, npc.getX() + Math.cos(a) * 0.3, npc.getY() + 0.05,
                    npc.getZ() + Math.sin(a) * 0.3, 0, 0.01, 0);
        }
        if (r.nextInt(6) == 0) {
            level.addParticle(ParticleTypes.SQUID_INK,
                    npc.getX() + (r.nextDouble() - 0.5) * 0.5, npc.getY() + 0.25,
                    npc.getZ() + (r.nextDouble() - 0.5) * 0.5, 0, 0, 0);
        }
    }
}
