package com.melmelix.mystic.portal;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.MysticRegistry;
import com.melmelix.mystic.MysticServer;
import com.melmelix.mystic.net.MysticFx;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.spell.SpellCastingManager;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.npc.StoryAnchor;
import com.melmelix.travel.TravelMenus;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.seamless.Seamless;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server authority for Sling Portal sessions.
 *
 * <p>One open pair per caster: requesting the spell again while a pair is
 * open closes it. Crossing is decided by the plane-crossing geometry in
 * {@link SlingPortalEntity}, or by the client's own report when it is near
 * a portal.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PortalManager {
    private record Cast(Destination dest, long start, ResourceKey<Level> level,
                        Vec3 base, float facing, long seed, Vec3 casterAt, float cost) {}

    private record Pair(UUID source, ResourceKey<Level> sourceLevel,
                        UUID exit, ResourceKey<Level> exitLevel,
                        Vec3 sourceAt, Vec3 exitAt) {}

    private static final Map<UUID, Cast> CASTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Pair> PAIRS = new ConcurrentHashMap<>();
    /** player → tick deadline to pick a destination. */
    private static final Map<UUID, Integer> PICKING = new ConcurrentHashMap<>();
    /** entity uuid → tick it may transport again (bounce guard). */
    private static final Map<UUID, Integer> GRACE = new ConcurrentHashMap<>();
    /** player → tick until which their client reported being near a portal. */
    private static final Map<UUID, Integer> STEPPERS = new ConcurrentHashMap<>();
    /** player → crossing deferred while waiting for the client's own report. */
    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();
    private static final int HOLD_TICKS = 4;

    private static final int PICK_WINDOW = 1_200;

    private record Held(UUID portal, int until) {}

    private PortalManager() {}

    public static boolean casting(UUID player) {
        return CASTS.containsKey(player);
    }

    // --- destinations ----------------------------------------------------

    /** Saved destinations, minus those in hidden dimensions. */
    public static List<Destination> destinations(Player p) {
        var all = Mystic.data(p).destinations();
        // Hands back the stored list unfiltered when nothing is hidden.
        if (all.stream().noneMatch(d -> TravelMenus.hidden(d.dim()))) return all;
        return all.stream()
                .filter(d -> !TravelMenus.hidden(d.dim()))
                .toList();
    }

    public static void sendDestinations(ServerPlayer p, int mode) {
        PacketDistributor.sendToPlayer(p, new MysticPayloads.Destinations(
                destinations(p), mode, PortalSafety.maySaveHere(p)));
    }

    public static void destAction(ServerPlayer p, MysticPayloads.DestAction msg) {
        // A mutable copy, because the list from destinations may be unmodifiable.
        var list = new ArrayList<>(destinations(p));
        int i = msg.index();
        boolean valid = i >= 0 && i < list.size();
        switch (msg.action()) {
            // 0 open, 1 add, 2 rename, 3 delete, 4 move up, 5 cast to, 6 cancel pick
            case 0 -> sendDestinations(p, 1);
            case 1 -> {
                if (!Mystic.ring(p)) return;
                if (list.size() >= MysticConfig.get(MysticConfig.MAX_DESTINATIONS)) {
                    tell(p, "message.melmelix.mystic.dest_full"); return;
                }
                // A destination is saved only in a permitted, visible dimension with no teleport
                // lock and a safe spot nearby; otherwise spot stays null.
                Vec3 spot = PortalSafety.dimensionPermitted(p.server, p.level().dimension())
                        && !TravelMenus.hidden(p.level()) && !TeleportLock.locked(p)
                        ? PortalSafety.safeNear(p.serverLevel(), p.position(), false) : null;
                if (spot == null) { tell(p, "message.melmelix.mystic.dest_unsafe"); return; }
                String name = Destination.clean(msg.name());
                list.add(new Destination(name, p.level().dimension().location(),
                        spot.x, spot.y, spot.z, Mth.wrapDegrees(p.getYRot())));
                save(p, list);
                tell(p, "message.melmelix.mystic.dest_saved", name);
                sendDestinations(p, 0);
            }
            case 2 -> {
                if (valid) { list.set(i, list.get(i).renamed(msg.name())); save(p, list);
                    sendDestinations(p, 0); }
            }
            case 3 -> {
                if (valid) { list.remove(i); save(p, list);
                    sendDestinations(p, 0); }
            }
            case 4 -> {
                // Swaps with the entry above; index 0 cannot move up.
                if (valid && i > 0) { var d = list.remove(i); list.add(i - 1, d); save(p, list);
                    sendDestinations(p, 0); }
            }
            case 5 -> {
                Integer until = PICKING.remove(p.getUUID());
                // The pick is used only once and only before its deadline, so an old menu cannot
                // start a cast.
                if (valid && until != null && p.server.getTickCount() <= until) beginCast(p, list.get(i));
            }
            case 6 -> PICKING.remove(p.getUUID());
            default -> {}
        }
    }

    private static void save(ServerPlayer p, List<Destination> list) {
        Mystic.data(p, Mystic.data(p).withDestinations(list));
    }

    private static void tell(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD), true);
    }

    // --- cast ------------------------------------------------------------

    /** Closes the caster's open pair if there is one; otherwise opens the
     * pick menu when there is somewhere to go, or fizzles with the reason. */
    public static void requestPicker(ServerPlayer p, SpellDef def) {
        // A second request while a pair is open closes it rather than casting.
        if (PAIRS.containsKey(p.getUUID())) { closePair(p.server, p.getUUID()); return; }
        if (Mystic.cooldownLeft(p, def.id()) > 0) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.cooldown"); return;
        }
        if (!Mystic.has(p, def.energyCost())) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.energy"); return;
        }
        if (!PortalSafety.dimensionPermitted(p.server, p.level().dimension()) || TeleportLock.locked(p)) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.portal_sealed"); return;
        }
        if (destinations(p).isEmpty()) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.no_destinations"); return;
        }
        PICKING.put(p.getUUID(), p.server.getTickCount() + PICK_WINDOW);
        sendDestinations(p, 2);
    }

    private static void beginCast(ServerPlayer p, Destination dest) {
        SpellDef def = SpellRegistry.get("sling_portal");
        if (def == null || !Mystic.ring(p) || !Mystic.knows(p, def.id())
                || !SpellCastingManager.statePermits(p)) return;
        if (CASTS.containsKey(p.getUUID()) || PAIRS.containsKey(p.getUUID())
                || Mystic.cooldownLeft(p, def.id()) > 0) return;
        MinecraftServer server = p.server;
        boolean cross = !dest.dimKey().equals(p.level().dimension());
        if (!PortalSafety.dimensionPermitted(server, p.level().dimension())
                || !PortalSafety.dimensionPermitted(server, dest.dimKey())
                || TravelMenus.hidden(dest.dimKey())
                || (cross && !MysticConfig.get(MysticConfig.PORTAL_CROSS_DIMENSION))
                || TeleportLock.locked(p)) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.portal_sealed"); return;
        }
        ServerLevel there = server.getLevel(dest.dimKey());
        if (there == null || PortalSafety.safeNear(there, dest.pos(), true) == null) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.dest_unsafe"); return;
        }
        float cost = def.energyCost();
        if (!Mystic.spend(p, cost)) {
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.energy"); return;
        }
        // The door faces back toward the caster, a half turn from the caster's yaw.
        float facing = Mth.wrapDegrees(p.getYRot() + 180);
        Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
        // The 0.05 lift keeps the door's base just above the ground surface; the exit door uses
        // the same offset.
        Vec3 base = p.position().add(fwd.scale(MysticConfig.get(MysticConfig.PORTAL_DISTANCE))).add(0, 0.05, 0);
        long seed = p.getRandom().nextLong();
        int castTicks = MysticConfig.get(MysticConfig.PORTAL_CAST_TICKS);
        CASTS.put(p.getUUID(), new Cast(dest, server.getTickCount(), p.level().dimension(),
                base, facing, seed, p.position(), cost));
        double h = MysticConfig.get(MysticConfig.PORTAL_HEIGHT);
        MysticFx.all(p, 6,
                0, def.id(), seed, base.add(0, h * 0.5, 0), facing, castTicks);
        p.level().playSound(null, base.x, base.y + 1.5, base.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.7f, 1.6f);
        MysticServer.dirty(p);
    }

    public static void cancelCast(UUID player) { CASTS.remove(player); }

    private static void refund(ServerPlayer p, Cast c) {
        Mystic.setEnergy(p, Mystic.energy(p) + c.cost());
        MysticServer.dirty(p);
    }

    private static void finishCast(MinecraftServer server, UUID id, Cast c) {
        CASTS.remove(id);
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return;
        SpellDef def = SpellRegistry.get("sling_portal");
        ServerLevel here = server.getLevel(c.level());
        ServerLevel there = server.getLevel(c.dest().dimKey());
        Vec3 spot = there == null ? null : PortalSafety.safeNear(there, c.dest().pos(), true);
        // The cast is cancelled if the caster changed level or the destination is no longer safe,
        // and the energy is refunded.
        if (here == null || spot == null || p.level() != here) {
            refund(p, c);
            SpellCastingManager.fizzle(p, def, "message.melmelix.mystic.dest_unsafe");
            return;
        }
        PortalSafety.hold(here, c.base());
        float w = (float) MysticConfig.get(MysticConfig.PORTAL_WIDTH);
        float h = (float) MysticConfig.get(MysticConfig.PORTAL_HEIGHT);
        int life = MysticConfig.get(MysticConfig.PORTAL_DURATION_SEC) * 20;
        float destFacing = c.dest().yaw();
        SlingPortalEntity a = MysticRegistry.SLING_PORTAL.get().create(here);
        SlingPortalEntity b = MysticRegistry.SLING_PORTAL.get().create(there);
        // Energy was already spent in beginCast, so a failed entity creation gives it back.
        if (a == null || b == null) { refund(p, c); return; }
        Vec3 exitBase = spot.add(0, 0.05, 0);
        a.moveTo(c.base().x, c.base().y, c.base().z, c.facing(), 0);
        b.moveTo(exitBase.x, exitBase.y, exitBase.z, destFacing, 0);
        a.setup(id, p.getId(), c.facing(), w, h, life, c.seed(), there.dimension(), exitBase, destFacing, false);
        // The exit door's seed is the caster seed XOR a constant, so the two doors get distinct
        // seeds derived from one value.
        b.setup(id, p.getId(), destFacing, w, h, life, c.seed() ^ 0x5DEECE66DL, here.dimension(), c.base(), c.facing(), true);
        // The pair is stored before the doors are added, so the first door tick already finds it.
        PAIRS.put(id, new Pair(a.getUUID(), here.dimension(), b.getUUID(), there.dimension(), c.base(), exitBase));
        here.addFreshEntity(a);
        there.addFreshEntity(b);
        // The far door's chunk must be live to find the partner next tick.
        Seamless.warm(here, c.base(), 3);
        Seamless.warm(there, exitBase, 4);
        here.playSound(null, c.base().x, c.base().y + h / 2, c.base().z,
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1, 0.6f);
        there.playSound(null, exitBase.x, exitBase.y + h / 2, exitBase.z,
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1, 0.6f);
        MysticFx.all(p, 5,
                0, def == null ? "sling_portal" : def.id(), c.seed(), c.base(), c.facing(), life);
        MysticServer.dirty(p);
    }

    // --- passage ---------------------------------------------------------

    /**
     * Entity tick: partner lookup + the plane-crossing scan + arrival hold.
     * Returns false when this door has no live pair or partner.
     */
    static boolean tickPortal(SlingPortalEntity portal) {
        UUID owner = portal.ownerUuid();
        Pair pair = owner == null ? null : PAIRS.get(owner);
        if (pair == null) return false;
        boolean isSource = portal.getUUID().equals(pair.source());
        if (!isSource && !portal.getUUID().equals(pair.exit())) return false;
        MinecraftServer server = portal.getServer();
        if (server == null) return false;
        SlingPortalEntity other = find(server,
                isSource ? pair.exitLevel() : pair.sourceLevel(),
                isSource ? pair.exit() : pair.source());
        if (other == null) return false;
        // Every 100 ticks, about five seconds at 20 ticks per second.
        if (portal.tickCount % 100 == 0) {
            // Keep this door's chunk loaded so its partner keeps finding it.
            PortalSafety.hold(portal.serverLevel(), portal.position());
            Seamless.warm(portal.serverLevel(), portal.position(), 4);
        }
        // A closed door still reports a live pair but clears sides, so no crossing is measured
        // across the gap while it is shut.
        if (!portal.isOpen() || !other.isOpen()) { portal.lastSide.clear(); return true; }

        int now = server.getTickCount();
        Set<UUID> seen = new HashSet<>();
        for (Entity e : portal.nearby()) {
            if (!carries(e)) continue;
            UUID id = e.getUUID();
            seen.add(id);
            Vec3 l = portal.local(e.getBoundingBox().getCenter());
            Double before = portal.lastSide.put(id, l.z);
            Held held = HELD.get(id);
            if (held != null && held.portal().equals(portal.getUUID())) {
                if (now >= held.until()) {
                    HELD.remove(id);
                    // The client never reported the held crossing: transport
                    // now if the entity is still near the plane inside the ring.
                    if (now - held.until() <= 3
                            && before != null && Math.signum(before) == Math.signum(l.z)
                            && Math.abs(l.z) < 2.5
                            && portal.insideRing(new Vec3(l.x, l.y, 0.0))
                            && GRACE.getOrDefault(id, -1) <= now
                            && !(e instanceof ServerPlayer sp0 && TeleportLock.deny(sp0))) {
                        portal.lastSide.remove(id);
                        transport(e, portal, other, l, now);
                        continue;
                    }
                }
            }
            // Skips the first sighting, no side change, and landing exactly on the plane; a later
            // tick with a clear sign decides.
            if (before == null || Math.signum(before) == Math.signum(l.z) || l.z == 0) continue;
            if (held != null && held.portal().equals(portal.getUUID())) {
                HELD.remove(id);                  // walked back to the way they came
                continue;
            }
            // Crossed between last tick and now, per server positions.
            double t = before / (before - l.z);
            Vec3 lPrev = new Vec3(l.x, l.y, before);
            Vec3 cross = lPrev.lerp(l, t);
            if (!portal.insideRing(cross)) continue;
            if (GRACE.getOrDefault(id, -1) > now) continue;
            if (e instanceof ServerPlayer sp && TeleportLock.deny(sp)) continue;
            // A player whose client is near a portal reports the crossing
            // itself: hold the entry and wait for that report.
            if (e instanceof ServerPlayer && STEPPERS.getOrDefault(id, -1) > now) {
                HELD.put(id, new Held(portal.getUUID(), now + HOLD_TICKS));
                continue;
            }
            portal.lastSide.remove(id);
            transport(e, portal, other, l, now);
        }
        // Forget entities not seen this tick so a returning entity starts with no side and cannot
        // trigger a false crossing.
        portal.lastSide.keySet().retainAll(seen);
        return true;
    }

    /** The client reports it crossed this portal: check the report against
     * the server's own position of the player, then transport. */
    public static void clientCrossed(ServerPlayer p, int portalEntityId) {
        Held held = HELD.remove(p.getUUID());
        Entity e = p.serverLevel().getEntity(portalEntityId);
        if (!(e instanceof SlingPortalEntity portal) || portal.isRemoved()
                || !portal.isOpen() || !carries(p)) return;
        UUID owner = portal.ownerUuid();
        Pair pair = owner == null ? null : PAIRS.get(owner);
        MinecraftServer server = p.server;
        if (pair == null) return;
        boolean isSource = portal.getUUID().equals(pair.source());
        if (!isSource && !portal.getUUID().equals(pair.exit())) return;
        SlingPortalEntity other = find(server, isSource ? pair.exitLevel() : pair.sourceLevel(),
                isSource ? pair.exit() : pair.source());
        int now = server.getTickCount();
        if (other == null || !other.isOpen() || GRACE.getOrDefault(p.getUUID(), -1) > now) return;
        Vec3 l = portal.local(p.getBoundingBox().getCenter());
        // Slack for a client that crossed ahead of the server, within the ring.
        if (Math.abs(l.z) > 1.25 || !portal.insideRing(new Vec3(l.x, l.y, 0))
                || TeleportLock.deny(p)) return;
        Double before = portal.lastSide.remove(p.getUUID());
        // While a held crossing waits, the stored side is already the far side.
        if (before != null && held != null && held.portal().equals(portal.getUUID())) before = -before;
        // The side the player came from decides the direction; the depth past
        // the plane is clamped close to it.
        double from = (before != null && before != 0) ? before : l.z;
        if (from == 0) return;
        // Depth is clamped to 0.05..0.4 and placed on the side opposite the origin, so transport
        // mirrors it onto the far side of the exit.
        Vec3 crossed = new Vec3(l.x, l.y, -Math.signum(from)
                * Math.max(0.05, Math.min(0.4, Math.abs(l.z))));
        transport(p, portal, other, crossed, now);
    }

    /** The client moved itself through the portal to (x, y, z). Accept the
     * claim if it is close to the mirrored position and the body fits there;
     * otherwise fall back to a normal crossing or put the player back. */
    public static void clientStepped(ServerPlayer p, int portalEntityId,
                                     double x, double y, double z) {
        Held held = HELD.remove(p.getUUID());
        Entity e = p.serverLevel().getEntity(portalEntityId);
        SlingPortalEntity portal = e instanceof SlingPortalEntity s ? s : null;
        SlingPortalEntity other = null;
        MinecraftServer server = p.server;
        int now = server.getTickCount();
        if (portal != null && !portal.isRemoved() && portal.isOpen() && carries(p)) {
            UUID owner = portal.ownerUuid();
            Pair pair = owner == null ? null : PAIRS.get(owner);
            if (pair != null) {
                boolean isSource = portal.getUUID().equals(pair.source());
                if (isSource || portal.getUUID().equals(pair.exit())) {
                    other = find(server, isSource ? pair.exitLevel() : pair.sourceLevel(),
                            isSource ? pair.exit() : pair.source());
                }
            }
        }
        boolean finite = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        if (other == null || !other.isOpen() || !finite
                || GRACE.getOrDefault(p.getUUID(), -1) > now || TeleportLock.deny(p)) {
            putBack(p); return;
        }
        // A claimed step between dimensions cannot be checked with a single collision test here,
        // so it falls back to the plain crossing report.
        // A held crossing is handed on with it, so the stored far side is read as such there.
        if (other.level() != p.level()) {
            if (held != null) HELD.put(p.getUUID(), held);
            clientCrossed(p, portalEntityId); return;
        }
        Vec3 l = portal.local(p.position());
        Vec3 body = portal.local(p.getBoundingBox().getCenter());
        // The claim must lie within 2.5 blocks of the mirrored feet position.
        Vec3 mapped = other.world(new Vec3(-l.x, l.y, -l.z));
        Vec3 claim = new Vec3(x, y, z);
        // 6.25 is 2.5 squared, so the claim must lie within 2.5 blocks of the mapped feet.
        if (Math.abs(body.z) > 1.75 || !portal.insideRing(new Vec3(body.x, body.y, 0))
                || claim.distanceToSqr(mapped) > 6.25) { putBack(p); return; }
        // The player's body must fit at the claimed position.
        ServerLevel dest = other.serverLevel();
        if (!dest.noCollision(p, p.getBoundingBox().move(claim.subtract(p.position())))) {
            // It does not: cross normally instead, towards the claimed side.
            portal.lastSide.remove(p.getUUID());
            // Which side of the exit plane the claim lies on, measured at mid-body; the sign picks
            // the entry side so transport lands on the claimed side.
            double out = other.local(claim.add(0, p.getBbHeight() * 0.5, 0)).z;
            transport(p, portal, other, new Vec3(body.x, body.y, (out >= 0 ? -1.0 : 1.0) * 0.3), now);
            return;
        }
        // Same yaw turn as transport: the difference of the two door yaws plus a half turn,
        // because the exit faces out of the far door.
        float turn = Mth.wrapDegrees(other.portalYaw() - portal.portalYaw() + 180);
        Vec3 v = portal.localDir(p.getDeltaMovement());
        Vec3 vOut = other.worldDir(new Vec3(-v.x, v.y, -v.z));
        // Commit the exit state (position, facing, head, momentum); the grace
        // window keeps it from immediately re-crossing.
        GRACE.put(p.getUUID(), now + MysticConfig.get(MysticConfig.PORTAL_REENTRY_TICKS));
        portal.lastSide.remove(p.getUUID());
        other.lastSide.remove(p.getUUID());
        Seamless.warm(dest, claim, 3);
        p.absMoveTo(claim.x, claim.y, claim.z, p.getYRot() + turn, p.getXRot());
        p.setYHeadRot(p.getYRot());
        p.setDeltaMovement(vOut);
        p.resetFallDistance();
        // Resyncs the server's notion of the client position so the move is not rejected as too
        // fast.
        p.connection.resetPosition();
        // Updates chunk tracking for the new position, since absMoveTo does not pass through
        // normal movement.
        p.serverLevel().getChunkSource().move(p);
        dest.playSound(null, claim.x, claim.y, claim.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    /** The client reports being near a portal; for the next 30 ticks its
     * crossings are held for the client's own report. */
    public static void clientNear(ServerPlayer p) {
        STEPPERS.put(p.getUUID(), p.server.getTickCount() + 30);
    }

    private static void putBack(ServerPlayer p) {
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }

    /** Mounted, portal-blocked, anchored and boss entities never pass;
     * players always may, other mobs, items and projectiles only if the
     * config allows it. */
    private static boolean carries(Entity e) {
        // Riders and mounts never pass, whatever their type.
        if (e.isPassenger() || e.isVehicle() || !e.canUsePortal(false)) return false;
        // Players always pass, before the anchor and config checks below.
        if (e instanceof Player) return true;
        if (StoryAnchor.anchored(e)) return false;
        if (!MysticConfig.get(MysticConfig.PORTAL_CARRIES_MOBS)) return false;
        if (e.getType().is(Tags.EntityTypes.BOSSES)) return false;
        return e instanceof LivingEntity || e instanceof ItemEntity || e instanceof Projectile;
    }

    /** Mirror the crossing onto the exit door, map velocity and facing
     * through the two portal yaws, and move the entity there. The exit lands
     * at least 0.65 past the exit plane. */
    private static void transport(Entity e, SlingPortalEntity from,
                                  SlingPortalEntity to, Vec3 local, int now) {
        // The exit mirrors x and z and keeps y, so the entity leaves on the far side of the exit
        // plane; depth is at least 0.65 so it lands clear of the plane. Example: local (0.3, 1.0,
        // -0.1) becomes (-0.3, 1.0, 0.65).
        Vec3 l2 = new Vec3(-local.x, local.y, Math.max(0.65, Math.abs(local.z)) * -Math.signum(local.z));
        Vec3 centreOut = to.world(l2);
        Vec3 half = new Vec3(0, e.getBbHeight() * 0.5, 0);
        Vec3 target = centreOut.subtract(half);
        Vec3 v = from.localDir(e.getDeltaMovement());
        Vec3 vOut = to.worldDir(new Vec3(-v.x, v.y, -v.z));
        float yaw = e.getYRot() + (to.portalYaw() - from.portalYaw() + 180);
        ServerLevel dest = to.serverLevel();
        // A door flush to a wall must not relocate anyone into it: fall back
        // to a near-centre landing.
        if (!dest.noCollision(e, e.getBoundingBox().move(target.subtract(e.position())))) {
            // Falls back to a landing near the bottom centre of the exit door, 0.9 out on the exit
            // side; if that is blocked too, the door position is used.
            Vec3 fallback = to.world(new Vec3(0, -to.portalHeight() * 0.5 + 0.05,
                    0.9 * -Math.signum(local.z)));
            target = dest.noCollision(e, e.getBoundingBox().move(fallback.subtract(e.position())))
                    ? fallback : to.position();   // still blocked: dropped at the door
        }
        int grace = MysticConfig.get(MysticConfig.PORTAL_REENTRY_TICKS);
        // Set before moving so any crossing scan on the exit door during the teleport sees the
        // grace and does not bounce the entity back.
        GRACE.put(e.getUUID(), now + grace);          // set BEFORE the commit
        to.lastSide.remove(e.getUUID());

        if (e instanceof ServerPlayer sp) {
            Vec3 to3 = target;
            Seamless.warm(dest, to3, 3);
            // The teleport runs inside Seamless.around with the same yaw turn applied.
            Seamless.around(sp, 1, Mth.wrapDegrees(to.portalYaw() - from.portalYaw() + 180),
                    () -> sp.teleportTo(dest, to3.x, to3.y, to3.z, yaw, sp.getXRot()));
            sp.setDeltaMovement(vOut);
            sp.resetFallDistance();
        } else if (dest == e.level()) {
            e.teleportTo(target.x, target.y, target.z);
            e.setYRot(yaw); e.setYHeadRot(yaw); e.setDeltaMovement(vOut);
            e.hurtMarked = true;
        } else {
            Entity moved = e.changeDimension(new DimensionTransition(dest, target, vOut,
                    yaw, e.getXRot(), DimensionTransition.DO_NOTHING));
            // Changing dimension may give back a new entity, so the grace is written again under
            // whatever UUID it has.
            if (moved != null) GRACE.put(moved.getUUID(), now + grace);
        }
        dest.playSound(null, target.x, target.y, target.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    private static SlingPortalEntity find(MinecraftServer server, ResourceKey<Level> dim, UUID id) {
        ServerLevel level = server.getLevel(dim);
        if (level == null) return null;
        Entity e = level.getEntity(id);
        return e instanceof SlingPortalEntity s && !s.isRemoved() ? s : null;
    }

    public static void closePair(MinecraftServer server, UUID owner) {
        Pair pair = PAIRS.get(owner);
        if (pair == null) return;
        SlingPortalEntity a = find(server, pair.sourceLevel(), pair.source());
        SlingPortalEntity b = find(server, pair.exitLevel(), pair.exit());
        if (a != null) a.close();
        if (b != null) b.close();
        // The cooldown starts only when the pair is actually forgotten, here or in the periodic
        // check.
        if (a == null && b == null) forgetPair(server, owner);
        // else: the map keeps the pair until both doors are gone
    }

    private static void forgetPair(MinecraftServer server, UUID owner) {
        if (PAIRS.remove(owner) == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) Mystic.startCooldown(p, "sling_portal");
    }

    // --- server tick -----------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        int castTicks = MysticConfig.get(MysticConfig.PORTAL_CAST_TICKS);

        for (var en : List.copyOf(CASTS.entrySet())) {
            UUID id = en.getKey();
            Cast c = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // A caster who left drops the cast without refund, since there is no player to credit.
            if (p == null) { CASTS.remove(id); continue; }
            boolean broken = !p.isAlive() || !Mystic.ring(p) || p.level().dimension() != c.level()
                    || p.position().distanceToSqr(c.casterAt()) > 16;
            if (broken) {
                CASTS.remove(id);
                refund(p, c);
                SpellCastingManager.fizzle(p, SpellRegistry.get("sling_portal"), null);
            } else if (now - c.start() >= castTicks) {
                finishCast(server, id, c);
            }
        }

        if (now % 10 == 0) {
            for (UUID owner : List.copyOf(PAIRS.keySet())) {
                Pair pair = PAIRS.get(owner);
                if (pair == null) continue;
                SlingPortalEntity a = find(server, pair.sourceLevel(), pair.source());
                SlingPortalEntity b = find(server, pair.exitLevel(), pair.exit());
                if (a == null && b == null) forgetPair(server, owner);
                else if (a == null || b == null) {   // one door gone: close the other too
                    if (a != null) a.close();
                    if (b != null) b.close();
                }
            }
            // Expired grace and pick entries are pruned every ten ticks.
            GRACE.values().removeIf(t -> t < now);
            PICKING.values().removeIf(t -> t < now);
        }
    }

    // --- cleanup ---------------------------------------------------------

    /** Ring lost: a pending cast is refunded and an open pair closes. */
    public static void ringLost(ServerPlayer p) {
        Cast c = CASTS.remove(p.getUUID());
        if (c != null) refund(p, c);
        if (PAIRS.containsKey(p.getUUID())) closePair(p.server, p.getUUID());
    }

    /** Drops the sling portal whatever stage it is in: a pending cast is
     * refunded and an open pair closes. True if anything was dropped. */
    public static boolean disperse(ServerPlayer p) {
        boolean any = false;
        Cast c = CASTS.remove(p.getUUID());
        if (c != null) { refund(p, c); any = true; }
        if (PAIRS.containsKey(p.getUUID())) { closePair(p.server, p.getUUID()); any = true; }
        return any;
    }

    public static void logout(ServerPlayer p) {
        UUID id = p.getUUID();
        HELD.remove(id);
        STEPPERS.remove(id);
        CASTS.remove(id);
        PICKING.remove(id);
        if (PAIRS.containsKey(id)) closePair(p.server, id);
    }

    public static void clearAll() {
        HELD.clear();
        STEPPERS.clear();
        CASTS.clear();
        PAIRS.clear();
        PICKING.clear();
        GRACE.clear();
    }
}
