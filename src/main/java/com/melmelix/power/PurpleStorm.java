/*
 * Runs a charge-and-release storm power on the server. While the ability is held, each hold tick
 * adds one to a per-player charge capped at FULL and draws rings at the hand. On release, the
 * charge fraction sets the spawned storm entity's strength and the cooldown length. Pressing with
 * shift at the start of a press flips the player's form between tornado and tsunami, syncs it to
 * that client, and flags the press so its later ticks add no charge. The three static maps, all
 * keyed by player UUID, are shared by the handler callbacks and the login and logout hooks.
 */
package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.PurpleStormModePayload;
import com.melmelix.registry.ModEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Hold to charge, release to fire a storm. Shift when starting a press toggles between the tornado
 * and the tsunami form. Both forms run through {@link PurpleStormEntity}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PurpleStorm {
    public static final int TORNADO = 1, TSUNAMI = 2;
    /**
     * FULL is the charge cap in hold ticks. A release below MIN ticks (a fraction of 0.1) fires
     * nothing.
     */
    public static final int FULL = 60;
    private static final int MIN = 6;
    private static final Vector3f PURPLE = new Vector3f(0.61f, 0.24f, 1.0f);
    private static final Vector3f WATER = new Vector3f(0.20f, 0.55f, 0.85f);
    private static final Vector3f FOAM = new Vector3f(0.9f, 0.97f, 1.0f);

    /**
     * Logout does not clear this map, so a player's form persists until the server stops. A
     * missing entry reads as TORNADO.
     */
    private static final Map<UUID, Integer> MODE = new HashMap<>(); // 1 tornado / 2 tsunami
    private static final Map<UUID, Integer> CHARGE = new HashMap<>(); // (server) held ticks
    /** Shift+press toggles the form and swallows that same press. */
    private static final Set<UUID> SWITCHED = new HashSet<>();
    /** Client mirror of the current form. */
    public static int CLIENT_MODE = TORNADO;

    private PurpleStorm() {}

    public static int mode(ServerPlayer p) {
        return MODE.getOrDefault(p.getUUID(), TORNADO);
    }

    /** Reload scales with charge: 50t at a tap to 200t at full. */
    public static int cooldown(float t) {
        // The cast truncates. A minimal 6-tick charge gives t=0.1, so 50+15=65 ticks; a full
        // charge gives 200.
        return 50 + (int) (150f * t);
    }

    public static void register() {
        ServerAbilities.register(GemAbility.PURPLE_STORM, new AbilityHandler() {
            @Override public void hold(ServerPlayer p, boolean started) {
                var id = p.getUUID();
                if (started) {
                    // A fresh press drops any charge or switch flag left by a press that never
                    // released, so old ticks do not carry over.
                    CHARGE.remove(id);
                    SWITCHED.remove(id);
                    if (p.isShiftKeyDown()) {
                        int next = mode(p) == TORNADO ? TSUNAMI : TORNADO;
                        MODE.put(id, next);
                        syncMode(p);
                        // The flag stays set for the rest of this press, so the hold ticks that
                        // follow skip charging until release or the next start.
                        SWITCHED.add(id);
                        p.displayClientMessage(Component.translatable(
                                "message.melmelix.purple_storm.mode", modeName(next)), true);
                        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f,
                                next == TORNADO ? 1.3f : 0.9f);
                        return;
                    }
                }
                // Charge only builds while the ability is off cooldown. Past FULL, c stays at 60
                // and the effects keep playing each tick.
                if (!SWITCHED.contains(id)
                        && ServerAbilities.isReady(p, GemAbility.PURPLE_STORM)) {
                    int c = Math.min(FULL, CHARGE.getOrDefault(id, 0) + 1);
                    CHARGE.put(id, c);
                    chargeFx(p, c);
                    // The message shows on ticks 1, 6, 11 … 56 and at 60. The percent is
                    // integer-divided, so c=30 shows 50.
                    if (c % 5 == 1 || c == FULL) {
                        p.displayClientMessage(Component.translatable(
                                "message.melmelix.purple_storm.charge", modeName(mode(p)), c * 100 / FULL), true);
                    }
                }
            }

            @Override public void release(ServerPlayer p) {
                var id = p.getUUID();
                SWITCHED.remove(id);
                // Removing the charge before the checks resets it even when the release is
                // rejected: too short, no longer granted, or still on cooldown.
                Integer raw = CHARGE.remove(id);
                if (raw == null || raw < MIN || !HeldAbilities.grants(p, GemAbility.PURPLE_STORM)
                        || !ServerAbilities.isReady(p, GemAbility.PURPLE_STORM)) return;
                // raw 6 gives 0.1 and raw 60 gives 1.0, so ch lies in [0.1, 1] when firing.
                float ch = raw / (float) FULL;
                fire(p, ch);
                ServerAbilities.startCooldown(p, GemAbility.PURPLE_STORM, cooldown(ch));
            }

            /** {@code mode*1000 + percent} while charging, 0 idle. */
            @Override public int state(ServerPlayer p) {
                Integer c = CHARGE.get(p.getUUID());
                if (c == null) return 0;
                // A tsunami at 30 ticks encodes as 2050. The max(1, …) keeps a charging value
                // above the bare mode*1000.
                return mode(p) * 1000 + Math.max(1, c * 100 / FULL);
            }
        });
    }

    /** Pushes the player's current form to their own client. */
    public static void syncMode(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new PurpleStormModePayload(mode(p)));
    }

    private static net.minecraft.network.chat.Component modeName(int m) {
        return Component.translatable(m == TSUNAMI ? "message.melmelix.purple_storm.tsunami"
                : "message.melmelix.purple_storm.tornado");
    }

    /** Gathering rings in front of the hand, widening with charge. */
    private static void chargeFx(ServerPlayer p, int c) {
        ServerLevel level = p.serverLevel();
        // The anchor sits 0.8 blocks along the look from the eyes and 0.35 below them.
        Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.8)).add(0, -0.35, 0);
        // The radius grows from 0.4 toward 1.6 at FULL. The three dust points sit 120° apart, turn
        // 0.5 rad per tick, and are staggered 0.15 in height. In tsunami form the first point is
        // foam and the others water.
        double r = 0.4 + 1.2 * c / (double) FULL;
        float spin = c * 0.5f;
        boolean sea = mode(p) == TSUNAMI;
        for (int i = 0; i < 3; i++) {
            float a = spin + i * Mth.TWO_PI / 3f;
            level.sendParticles(new DustParticleOptions(sea ? (i == 0 ? FOAM : WATER) : PURPLE, 1.2f),
                    hand.x + Mth.cos(a) * r, hand.y + (i - 1) * 0.15,
                    hand.z + Mth.sin(a) * r, 1, 0, 0, 0, 0);
        }
        if (c % 4 == 0) {
            level.sendParticles(sea ? ParticleTypes.SPLASH : ParticleTypes.PORTAL, hand.x, hand.y, hand.z,
                    4, 0.3, 0.3, 0.3, sea ? 0.1 : 0.4);
        }
        // The sound fires on ticks 1, 16, 31 and 46, with pitch rising as 0.6 + c/60.
        if (c % 15 == 1) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    sea ? SoundEvents.GENERIC_SPLASH : SoundEvents.BREEZE_INHALE,
                    SoundSource.PLAYERS, 0.4f, 0.6f + c / (float) FULL);
        }
    }

    private static void fire(ServerPlayer p, float ch) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Only the horizontal look is used. With yaw 0 the fallback gives (0, 0, 1).
        if (dir.lengthSqr() < 1.0E-3) { // looking straight up/down — fall back to body yaw
            float yr = p.getYRot() * Mth.DEG_TO_RAD;
            dir = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
        }
        dir = dir.normalize();
        int mode = mode(p);

        var storm = new PurpleStormEntity(ModEntities.PURPLE_STORM.get(), level);
        boolean six = PowerUp.six(p);
        // setup must run before spawnAhead and place, since the forward offset is read from the
        // configured storm. The entity is added to the level only after it is placed.
        storm.setup(p, mode, ch, p.position(), dir, Stones.offenseScale(p), six);
        Vec3 at = p.position().add(dir.scale(storm.spawnAhead()));
        storm.place(at);
        level.addFreshEntity(storm);

        // When PowerUp.six is true, k enlarges the blast effect and the launch volume.
        float k = six ? 1.6f : 1f;
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WITHER_SHOOT,
                SoundSource.PLAYERS, 1f, 0.6f);
        if (mode == TSUNAMI) {
            // The first scale is (2 + 3·ch)·k, for example 5 at full charge with k=1 and 8 with
            // k=1.6.
            PowerBlast.fx(level, at, (2f + 3f * ch) * k, 0.2f + 0.3f * ch * k, true, 0xDDF2FF, false);
        } else {
            PowerBlast.fx(level, at, (2f + 3f * ch) * k, 0.2f + 0.3f * ch * k, true);
        }
        level.playSound(null, at.x, at.y, at.z, mode == TSUNAMI ? SoundEvents.GENERIC_SPLASH : SoundEvents.BREEZE_CHARGE,
                SoundSource.PLAYERS, 3f * k, six ? 0.4f : 0.5f);
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Login resends the stored form, so the client starts with the server's form.
        if (e.getEntity() instanceof ServerPlayer sp) syncMode(sp);
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the charge and switch state are dropped; MODE is kept so the form survives a relog.
        var id = e.getEntity().getUUID();
        CHARGE.remove(id);
        SWITCHED.remove(id);
    }
}
