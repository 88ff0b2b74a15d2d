package com.melmelix.quantum.resize;

import com.melmelix.quantum.story.StoryGate;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Quantum wielder mastery. Starts at zero and is stored per player as an
 * attachment that survives death. Six levels; each level lowers drain and
 * raises speed by a flat step.
 */
public final class QuantumMastery {
    /** XP thresholds per level (index = level). MAX is the top rung. */
    public static final int[] LEVELS = {0, 80, 200, 360, 560, 800};
    /**
     * MAX is 800, the top rung. xp() clamps to it, so levelOf never goes past level 5.
     */
    public static final float MAX = LEVELS[LEVELS.length - 1];

    public static final int REGULATOR_LEVEL = 5;

    /** XP amounts per source. */
    public static final float DISC_XP = 12f;
    public static final float TIME_XP = 1f;
    public static final float CROSSING_XP = 120f;

    public static final int COLOR = 0xE8504A;

    public static final Supplier<AttachmentType<Float>> XP = Resize.ATTACHMENTS.register(
            "quantum_mastery",
            () -> AttachmentType.<Float>builder(() -> 0f)
                    .serialize(com.mojang.serialization.Codec.FLOAT)
                    .copyOnDeath()
                    .build());

    /** Client mirror: the server pushes the value over Resize's sync. */
    public static volatile float clientXp;

    private QuantumMastery() {}

    public static float xp(Player p) {
        if (p == null) return 0;
        // Creative players read as fully mastered: MAX XP, and so the top level, drain and speed.
        if (p.isCreative()) return MAX;
        if (p.level().isClientSide) return clientXp;
        Float stored = p.getData(XP);
        return stored == null ? 0 : Mth.clamp(stored, 0, MAX);
    }

    public static int level(Player p) {
        return levelOf(xp(p));
    }

    static int levelOf(float xp) {
        int lv = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            // The 1e-3 slack lets float sums just under a rung, such as 79.9996, still reach it.
            // Every rung is checked and the last one met wins, so LEVELS must stay ascending.
            if (xp + 1e-3f >= LEVELS[i]) lv = i;
        }
        return lv;
    }

    public static boolean regulatorUnlocked(Player p) {
        return StoryGate.regulator(p);
    }

    /** Drain multiplier: 1.0 → 0.70 at max level. */
    public static float drainMul(Player p) {
        // Level 5 gives 1 - 0.30 = 0.70. Each level removes 0.06.
        return 1f - 0.06f * level(p);
    }

    /** Speed multiplier: 1.0 → 1.5 at level 5. */
    public static float speedMul(Player p) {
        // Level 5 gives 1 + 0.50 = 1.5. Each level adds 0.10.
        return 1f + 0.10f * level(p);
    }

    /** Grants XP with a level-up cue. Creative and spectator players earn nothing. */
    public static void award(ServerPlayer p, float amount) {
        // Zero and negative amounts are ignored, so award can only raise XP.
        if (p == null || amount <= 0 || p.isCreative() || p.isSpectator()) return;
        set(p, p.getData(XP) + amount, true);
    }

    /** Sets the XP, cueing (optionally) on a level-up and syncing. */
    public static void set(ServerPlayer p, float xp, boolean announce) {
        // The old value is read before clamping and storing so the level-up check compares stored
        // old against stored new.
        float before = p.getData(XP);
        float now = Mth.clamp(xp, 0, MAX);
        p.setData(XP, now);
        int was = levelOf(before);
        int level = levelOf(now);
        if (announce && level > was) {
            p.displayClientMessage(
                    Component.translatable("message.melmelix.quantum_mastery.level", level)
                            .withColor(COLOR),
                    false);
            p.serverLevel()
                    .playSound(
                            null, p.getX(), p.getY(), p.getZ(),
                            SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                            0.6f, 1.3f);
        }
        // Sync runs on every set, not just on level-ups, so the client mirror tracks each change.
        Resize.syncSoon(p);
    }
}
