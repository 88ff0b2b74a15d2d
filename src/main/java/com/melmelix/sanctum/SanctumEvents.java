package com.melmelix.sanctum;

import com.melmelix.bossfight.BossFights;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps the arena intact: breaking a sealed block is refused, and explosions during a fight
 * spare sealed blocks. Fire blocks are exempt from the break guard.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SanctumEvents {

    private SanctumEvents() {
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!SanctumArena.sealed(level, event.getPos())) return;
        // Fire in a sealed area can still be put out by breaking it.
        if (BossFights.isFire(event.getState())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !SanctumArena.fighting(level)) return;
        // Sealed positions are removed from the explosion's block list only during a fight; the
        // blast itself still happens.
        event.getAffectedBlocks().removeIf(p -> SanctumArena.sealed(level, p));
    }

    /** Reports a fighter's death to their arena. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level) || !SanctumArena.fighting(level)) return;
        SanctumArena arena = SanctumArena.find(p);
        // Players away from any arena are ignored.
        if (arena != null) arena.fighterDied(p);
    }

    /**
     * Players in an arena that is paused or falling take no damage, except from sources that
     * bypass invulnerability.
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level) || !SanctumArena.fighting(level)) return;
        // Damage tagged to bypass invulnerability, such as the void, always goes through so a
        // player can't be left unkillable.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        SanctumArena arena = SanctumArena.find(p);
        if (arena == null) return;
        // Only the paused and falling states cancel damage; fighting states leave it alone.
        if (arena.state() == SanctumArena.State.PAUSE || arena.state() == SanctumArena.State.FALL) {
            event.setCanceled(true);
        }
    }

    /**
     * A player logging in with a pending mirror return is sent back to the saved position,
     * unless they are still inside an active mirror.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level)) return;
        if (!p.getPersistentData().contains("melmelix_mirror_return")) return;
        SanctumArena arena = SanctumArena.find(level, p.position());
        boolean mirror = arena != null
                && (arena.state() == SanctumArena.State.MIRROR
                || arena.state() == SanctumArena.State.PAUSE);
        // A player still inside an active or paused mirror keeps their pending return for later.
        if (mirror && arena.inMirror(p)) return;
        CompoundTag t = p.getPersistentData().getCompound("melmelix_mirror_return");
        // The return tag is removed even when no teleport follows, so it is acted on at most once.
        p.getPersistentData().remove("melmelix_mirror_return");
        // The saved position is only used when the player logs in above Y 240; restoring gravity
        // and clearing fall distance stop a fatal drop after the move.
        if (p.getY() > 240) {
            p.teleportTo(level, t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"), Set.of(),
                    p.getYRot(), p.getXRot());
            p.fallDistance = 0;
            p.setNoGravity(false);
        }
    }
}
