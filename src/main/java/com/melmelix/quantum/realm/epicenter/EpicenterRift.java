package com.melmelix.quantum.realm.epicenter;

import com.melmelix.cinema.TitleCard;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.quantum.resize.ResizeNet;
import com.melmelix.quantum.story.GearReturn;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.Stranding;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.skybeast.SkyBeast;
import com.melmelix.rider.skybeast.SkyBeastQuest;
import com.melmelix.rider.steed.SteedRegistry;
import com.melmelix.story.ChapterProgress;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The epicenter rift: the exit out of the quantum realm.
 *
 * A cylinder of radius 40 around (0.5, 560, 0.5). A player riding a quantum
 * leviathan who reaches it starts a crossing and, when it ends, leaves the
 * realm. Above the ceiling a weighing field pushes players not on a
 * leviathan, and other living entities, back down.
 */
@EventBusSubscriber(modid = "melmelix")
public final class EpicenterRift {

    private EpicenterRift() {}

    public static final double X = 0.5, Z = 0.5;
    /** Altitude of the rift centre. */
    public static final double Y = 560.0;
    public static final double RADIUS = 40.0;
    /** Vertical reach of the rift below and above its centre. */
    private static final double BELOW = 6, ABOVE = 24;
    /** Height from which anything not on a leviathan is weighed back down. */
    public static final double CEILING = 500.0;

    public static Vec3 centre() {
        return new Vec3(X, Y, Z);
    }

    // Players already told about the weight.
    private static final Set<UUID> WEIGHED = ConcurrentHashMap.newKeySet();
    // Tick of the last rejection message per player.
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();
    // Crossings in progress: player → ticks left.
    private static final Map<UUID, Integer> LEAVING = new ConcurrentHashMap<>();
    // Server tick at which the questline-complete card is due. Runtime-only;
    // the login handler marks players who left before it fired.
    private static final Map<UUID, Integer> COMPLETE_DUE = new ConcurrentHashMap<>();
    /**
     * Chapter mark name; set both by questlineComplete and by the login backstop.
     */
    static final String COMPLETE_SHOWN = "hx.complete";

    // ── The weighing field ──

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Integer due = COMPLETE_DUE.get(p.getUUID());
        // Checked before the crossing branch so a due card fires even on ticks that return early.
        if (due != null && p.server.getTickCount() >= due) {
            COMPLETE_DUE.remove(p.getUUID());
            questlineComplete(p);
        }
        Integer left = LEAVING.get(p.getUUID());
        // While crossing, the rest of the tick is skipped, so the field and the rejection checks
        // cannot interrupt it.
        if (left != null) { crossing(p, left); return; }
        if (p.isSpectator() || !QuantumRealm.isLevel(p.level())) return;
        // Carried players are exempt from both the field and the rift.
        if (QuantumRealm.carrying(p)) return;
        // The field check runs before the cylinder test; with CEILING at 500 and the rift reaching
        // down to 554, a player in the rift who is not on a leviathan or in creative is pushed
        // down before it can test them.
        if (weigh(p)) return;
        // Only inside the rift's cylinder.
        double eye = p.getY() + p.getBbHeight() * 0.5;
        // The eye is taken at mid-height of the bounding box. The rift spans Y 554 to 584.
        if (eye < Y - BELOW || eye > Y + ABOVE) return;
        double dx = p.getX() - X, dz = p.getZ() - Z;
        // Squared distances avoid a square root.
        if (dx * dx + dz * dz > RADIUS * RADIUS) return;

        QuantumLeviathanEntity beast = SkyBeast.riding(p);
        boolean held = Stranding.holds(p);
        // A leviathan is required unless the player is held or in creative.
        if (beast == null && !held && !p.isCreative()) {
            reject(p, "message.melmelix.epicenter.need_leviathan");
            return;
        }
        // A held player needs an empowered leviathan.
        if (held && (beast == null || !beast.empowered())) {
            // Held players get the generic rejection message, not the need-leviathan one.
            reject(p);
            return;
        }
        // A creative player with no leviathan starts the crossing with a null beast.
        startCrossing(p, beast);
    }

    /** Length of a crossing in ticks. */
    private static final int CROSSING_TICKS = 80;

    private static void startCrossing(ServerPlayer p, QuantumLeviathanEntity beast) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // Entering LEAVING is what routes later ticks to crossing().
        LEAVING.put(p.getUUID(), CROSSING_TICKS);
        // Slow falling and resistance cover the crossing plus a margin.
        int d = CROSSING_TICKS + 40;
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, d, 0, false, false));
        // Amplifier 4 is Resistance V.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, d, 4, false, false));
        // Mode 2 with the length starts the client effect; mode 0 with length 0 cancels it.
        PacketDistributor.sendToPlayer(p, new ResizeNet.CrossingPayload(2, CROSSING_TICKS));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.AMBIENT, 3.0F, 0.6F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0, at.z, 60, 1.5, 1.0, 1.5, 0.2);
        if (beast != null) // slow the beast down for the crossing
            beast.setDeltaMovement(beast.getDeltaMovement().scale(0.2));
    }

    private static void crossing(ServerPlayer p, int left) {
        // Aborts on death, disconnect or leaving the realm; the client is told to cancel its
        // effect.
        if (!p.isAlive() || p.hasDisconnected() || !QuantumRealm.isLevel(p.level())) {
            LEAVING.remove(p.getUUID());
            PacketDistributor.sendToPlayer(p, new ResizeNet.CrossingPayload(0, 0));
            return;
        }
        // Keeps the fall distance at zero so no fall damage builds up during the crossing.
        p.resetFallDistance();
        // Damp the motion of the player (or their mount) and keep a slight climb.
        if (p.getVehicle() != null)
            p.getVehicle().setDeltaMovement(p.getVehicle().getDeltaMovement()
                    .scale(0.5).add(0, 0.04, 0));
        else {
            p.setDeltaMovement(p.getDeltaMovement().scale(0.5).add(0, 0.04, 0));
            // A player's own motion change reaches the client only when hurtMarked is set; the
            // mount's branch does not set it.
            p.hurtMarked = true;
        }
        // Counts down one per player tick; the escape fires on the tick where left is 1, so a
        // crossing lasts CROSSING_TICKS ticks.
        if (left > 1) { LEAVING.put(p.getUUID(), left - 1); return; }
        LEAVING.remove(p.getUUID());
        // The mount is looked up again, since the one given at the start may be gone.
        escape(p, SkyBeast.riding(p));
    }

    // The weighed notice only re-arms once the player has sunk this far.
    private static final double WEIGH_BELOW = CEILING - 24;

    /** Pushes a player above the ceiling back down. True = the player is
     *  caught in the field; the caller ends there. */
    static boolean weigh(ServerPlayer p) {
        double y = p.getY();
        // A creative player or one riding a leviathan is exempt, but can still clear the notice
        // flag by sinking.
        if (y < CEILING || p.isCreative() || p.getVehicle() instanceof QuantumLeviathanEntity) {
            if (y < WEIGH_BELOW) WEIGHED.remove(p.getUUID());
            return false;
        }
        if (p.isPassenger()) p.stopRiding();
        if (p.isFallFlying()) p.stopFallFlying();
        Vec3 v = p.getDeltaMovement();
        // Halves sideways motion and forces a fall of at least 0.9 per tick; a faster fall is
        // kept.
        p.setDeltaMovement(v.x * 0.5, Math.min(v.y, -0.9), v.z * 0.5);
        p.hurtMarked = true;
        p.resetFallDistance();
        // Anything more than 3 above the ceiling is snapped to one below it.
        if (y > CEILING + 3) p.teleportTo(p.getX(), CEILING - 1, p.getZ());
        // add is true only on the first catch since the notice was re-armed.
        if (WEIGHED.add(p.getUUID())) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.epicenter.weighed").withStyle(ChatFormatting.DARK_PURPLE), true);
            p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.AMBIENT, 1.0F, 0.4F);
        }
        return true;
    }

    // Non-player living entities above the ceiling are pushed back down too,
    // except a ridden leviathan and anything riding one.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every tenth tick.
        if (event.getServer().getTickCount() % 10 != 3) return;
        ServerLevel level = QuantumRealm.level(event.getServer());
        if (level == null) return;
        for (Entity e : level.getAllEntities()) {
            if (!(e instanceof LivingEntity) || e instanceof ServerPlayer) continue;
            // Written as !(y < CEILING) so the field starts at exactly CEILING.
            if (!(e.getY() < CEILING) && e.isAlive()
                    && !(e instanceof QuantumLeviathanEntity l && l.isVehicle())
                    && !(e.getVehicle() instanceof QuantumLeviathanEntity)) {
                Vec3 v = e.getDeltaMovement();
                e.setDeltaMovement(v.x * 0.5, Math.min(v.y, -0.8), v.z * 0.5);
                e.hurtMarked = true;
                // Mobs use a wider band than players: 6 above the ceiling, dropped to 2 below.
                if (e.getY() > CEILING + 6) e.teleportTo(e.getX(), CEILING - 2, e.getZ());
            }
        }
    }

    private static void reject(ServerPlayer p) {
        reject(p, "message.melmelix.epicenter.rejected");
    }

    private static void reject(ServerPlayer p, String key) {
        // Knock the player (or their mount) downward; the message is shown
        // at most once every 60 ticks.
        Vec3 v = p.getDeltaMovement();
        // The push uses the player's motion for the mount's horizontal part.
        if (p.getVehicle() != null)
            p.getVehicle().setDeltaMovement(v.x * 0.5, -1.2, v.z * 0.5);
        else {
            p.setDeltaMovement(v.x * 0.5, -1.6, v.z * 0.5);
            p.hurtMarked = true;
        }
        int now = p.server.getTickCount();
        Integer last = TOLD.get(p.getUUID());
        // Throttles only the message, sound and particles; the knock-down happens every call.
        if (last == null || now - last > 60) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_PURPLE), true);
            p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.AMBIENT, 1.5F, 0.5F);
            p.serverLevel().sendParticles(ParticleTypes.REVERSE_PORTAL, p.getX(), p.getY() + 1.0, p.getZ(),
                    40, 1.0, 0.6, 1.0, 0.2);
        }
    }

    // ── The escape ──

    private static void escape(ServerPlayer p, QuantumLeviathanEntity beast) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // Read before SkyBeastQuest.escaped and the leave call, which run afterwards.
        boolean wasStranded = QuantumQuest.stranded(p);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN,
                SoundSource.AMBIENT, 4.0F, 1.3F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
                SoundSource.AMBIENT, 4.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SteedRegistry.FIRE_ROAR.get(),
                SoundSource.AMBIENT, 4.0F, 0.7F);

        RiderFx.send(level, 1, at, RiderFx.WHITE_HOT, 40.0F);
        RiderFx.send(level, 6, at, new Vec3(0, 1, 0), 3.0F);
        level.sendParticles(ParticleTypes.END_ROD, X, Y, Z, 160, 20, 1.0, 20, 0.3);
        level.sendParticles(ParticleTypes.FLAME, X, Y, Z, 120, 20, 1.0, 20, 0.2);

        // Dismount and let the beast sink away.
        if (p.isPassenger()) p.stopRiding();
        if (beast != null) {
            beast.setDeltaMovement(beast.getDeltaMovement().multiply(0.3, 0.0, 0.3).add(0, -0.4, 0));
        }
        SkyBeastQuest.escaped(p);
        // A stranded player's respawn point in the realm goes back to the overworld.
        if (wasStranded && p.getRespawnDimension() == QuantumRealm.KEY)
            p.setRespawnPosition(Level.OVERWORLD, null, 0, false, false);
        p.removeEffect(MobEffects.SLOW_FALLING);

        // Leave the realm; nothing more if that fails.
        if (!QuantumRealm.leave(p)) return;

        // Schedule the completion card for escaped players who haven't seen it.
        if (!ChapterProgress.hasMark(p, COMPLETE_SHOWN)
                && ChapterProgress.hasMark(p, "hx.escape"))
            COMPLETE_DUE.put(p.getUUID(), p.server.getTickCount() + 150);

        // Fade-in, stay and fade-out in ticks; sent before the text so the timing applies to it.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 40));
        p.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(
                wasStranded
                        ? "title.melmelix.epicenter.out.sub"
                        : "title.melmelix.epicenter.out.sub_free")
                .withStyle(ChatFormatting.GRAY)));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(
                "title.melmelix.epicenter.out").withStyle(ChatFormatting.GOLD)));
        p.playNotifySound(SoundEvents.END_PORTAL_SPAWN, SoundSource.MASTER, 0.6F, 1.4F);

        if (wasStranded) {
            p.displayClientMessage(Component.translatable("message.melmelix.epicenter.free")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        }

        GearReturn.giveBack(p);
    }

    /** Shows the questline-complete card once the player is out of the realm;
     *  the mark makes sure it is shown only once. */
    private static void questlineComplete(ServerPlayer p) {
        // Returns without rescheduling; the entry was already removed, so the card is dropped if
        // the player is back in the realm.
        if (p.hasDisconnected() || QuantumRealm.isLevel(p.level())) return;
        // Proceeds only if setMark returns true, which makes this a show-once guard.
        if (!ChapterProgress.setMark(p, COMPLETE_SHOWN)) return;
        TitleCard.card(p,
                Component.translatable("message.melmelix.hellfire.fin.title.complete"),
                Component.translatable("message.melmelix.hellfire.fin.title.complete_sub"),
                110);
    }

    /** Backstop: an escaped player whose card never fired is marked complete
     *  on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (ChapterProgress.hasMark(p, "hx.escape")
                && !ChapterProgress.hasMark(p, COMPLETE_SHOWN))
            ChapterProgress.setMark(p, COMPLETE_SHOWN);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears every per-player map so a logout leaves nothing behind and a crossing never
        // resumes on login.
        COMPLETE_DUE.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
        LEAVING.remove(event.getEntity().getUUID());
        WEIGHED.remove(event.getEntity().getUUID());
    }
}
