package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * HIP FLARES
 *
 * Pressing the ability opens the hip pods; once they have opened, one flare is
 * thrown from each side and a smoke cloud goes up behind the player. Mobs can't
 * take a target that the smoke hides.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HipFlares {
    private HipFlares() {
    }

    /** Ticks from the press until the flares leave. */
    public static final int FLAP_TICKS = 4;
    /** Ticks the pods stay open after the press. */
    public static final int OPEN_TICKS = 22;

    /** Smoke cloud radius per tier. */
    public static final float[] CLOUD_RADIUS = {0, 3.5f, 4.5f};
    /** Smoke cloud lifetime per tier, in ticks. */
    public static final int[] CLOUD_LIFE = {0, 160, 240};

    /** Ticks after a launch during which the player counts as spoofed. */
    public static final int SPOOF_TICKS = 60;

    private static final class Launch {
        int at, until;
        int tier;
        boolean fired;
    }

    private static final Map<UUID, Launch> LAUNCHES = new HashMap<>();
    /** Player → server tick of their last launch. */
    private static final Map<UUID, Integer> FLARED = new HashMap<>();

    /** Cooldown in ticks for a tier. */
    public static int cooldown(int tier) {
        // The cooldown is the ability's base cooldown scaled by the tier, then rounded to whole
        // ticks.
        return Math.round(GemAbility.SUIT_FLARES.cooldownTicks()
                * Attachment.cooldownScale(tier));
    }

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_FLARES, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // fire always returns false. The cooldown and the open state are driven here and
                // not by the return value.
                return fire(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return open(player) ? 1 : 0;
            }
        });
    }

    /** True while the player's pods are open. Server side only. */
    public static boolean open(Player player) {
        Launch l = LAUNCHES.get(player.getUUID());
        // Always false on the client, because LAUNCHES is only filled on the server.
        return l != null && player instanceof ServerPlayer sp
                && sp.server.getTickCount() < l.until;
    }

    /** Body point of one hip; side is -1 or 1. */
    public static Vec3 hip(Player p, float partial, int side) {
        // side is negated so that side 1 maps to a body offset of -5.3 and side -1 to +5.3.
        return SuitWeapons.bodyPoint(p, partial, -side * 5.3, 10.2, 0);
    }

    /** True shortly after the target launched flares, or while smoke hides it. */
    public static boolean spoofed(LivingEntity target) {
        if (target == null || target.getServer() == null) return false;
        Integer at = FLARED.get(target.getUUID());
        // The spoof window is 60 ticks from the launch, which comes FLAP_TICKS after the press and
        // not at the press itself.
        if (at != null && target.getServer().getTickCount() - at < SPOOF_TICKS) return true;
        return SmokeCloudEntity.hides(target);
    }

    private static boolean fire(ServerPlayer player) {
        int tier = SuitWeapons.armed(player, Attachment.HIP_FLARES);
        if (tier <= 0) {
            if (WeaponGate.iced(player)) SuitWeapons.tell(player,
                    "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            return false;
        }
        int now = player.server.getTickCount();
        Launch had = LAUNCHES.get(player.getUUID());
        // A second press while the pods are open is ignored. After until has passed the old Launch
        // is simply replaced.
        if (had != null && now < had.until) return false;

        Launch l = new Launch();
        // The tier is capped at 2 so it can index CLOUD_RADIUS and CLOUD_LIFE.
        l.tier = Math.min(2, tier);
        l.at = now + FLAP_TICKS;
        l.until = now + OPEN_TICKS;
        LAUNCHES.put(player.getUUID(), l);

        Vec3 at = hip(player, 1f, 1);
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                ModSounds.SUIT_POD_OPEN.get(), SoundSource.PLAYERS, 0.6f, 1.25f);
        ServerAbilities.startCooldown(player, GemAbility.SUIT_FLARES, cooldown(l.tier));
        return false;
    }

    /** Server tick. Releases the flares once the pods have opened. */
    static void tick(ServerPlayer player) {
        Launch l = LAUNCHES.get(player.getUUID());
        if (l == null) return;
        int now = player.server.getTickCount();
        if (!l.fired && now >= l.at) {
            l.fired = true;
            // The arming is checked again at release, so unequipping during the flap cancels the
            // flares but keeps the cooldown.
            if (SuitWeapons.armed(player, Attachment.HIP_FLARES) > 0) launch(player, l.tier);
        }
        // The entry outlives the launch until OPEN_TICKS have passed, so open() stays true while
        // the pods close.
        if (now >= l.until) LAUNCHES.remove(player.getUUID());
    }

    private static void launch(ServerPlayer player, int tier) {
        ServerLevel level = player.serverLevel();
        Vec3 fwd = SuitWeapons.bodyForward(player, 1f);
        Vec3 right = SuitWeapons.bodyRight(player, 1f);
        // The flares carry half of the player's velocity so they don't trail behind a moving
        // player.
        Vec3 carry = player.getDeltaMovement().scale(0.5);

        // One each side, splayed, then they climb.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = hip(player, 1f, side);
            Vec3 v = right.scale(side * (0.34 + player.getRandom().nextDouble() * 0.06))
                    .add(fwd.scale(-0.2))
                    .add(0, 0.40 + player.getRandom().nextDouble() * 0.06, 0)
                    .add(carry);
            level.addFreshEntity(FlareEntity.create(level, player, from, v, tier));
            level.playSound(null, from.x, from.y, from.z,
                    ModSounds.SUIT_FLARE_LAUNCH.get(), SoundSource.PLAYERS,
                    0.9f, 0.95f + player.getRandom().nextFloat() * 0.1f);
        }

        // The smoke cloud goes up behind the player at chest height.
        Vec3 c = player.position().add(0, 0.9 * player.getScale(), 0)
                .add(fwd.scale(-1.2));
        level.addFreshEntity(SmokeCloudEntity.create(level, player, c,
                CLOUD_RADIUS[tier], CLOUD_LIFE[tier]));
        level.playSound(null, c.x, c.y, c.z, ModSounds.SUIT_SMOKE_BURST.get(),
                SoundSource.PLAYERS, 1f, 1f);
        // Records the real launch tick that spoofed() measures from.
        FLARED.put(player.getUUID(), player.server.getTickCount());
    }

    /** Mobs can't take a target that smoke hides. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        var next = event.getNewAboutToBeSetTarget();
        if (next == null) return;
        if (!(event.getEntity() instanceof Mob mob)
                || mob.level().isClientSide) return;
        // Either the target is inside a cloud or a cloud blocks the line of sight.
        if (SmokeCloudEntity.hides(next)
                || SmokeCloudEntity.blocks(mob.level(), mob.getEyePosition(),
                        next.getEyePosition())) {
            // Cancelling keeps the mob's previous target. Only the new choice is refused.
            event.setCanceled(true);
        }
    }

    static void forget(UUID id) {
        // Both maps are keyed by player UUID and only ever grow, so this must run when a player
        // leaves.
        LAUNCHES.remove(id);
        FLARED.remove(id);
    }
}
