package com.melmelix.world;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.bureau.Bureau;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.flashback.Flashback;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.latveria.Earth828;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoryErase;
import com.melmelix.quest.StoryMode;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Guards travel between dimensions. Each of the mod's sealed realms only lets entities in or out
 * through its own carrying, by command, or through the mod's own code; other entries into the
 * mod's dimensions are checked against per-player locks. A refusal to a player is explained on
 * the action bar.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RealmGuard {

    /** The {@code PlayerPersisted} flag recording that Asgard has been reached. */
    public static final String REACHED_ASGARD = "melmelix_reached_asgard";

    /**
     * Vanilla copies this compound across respawn, which is why the Asgard flag is kept under it.
     */
    private static final String PERSISTED = "PlayerPersisted";

    /**
     * Entities whose move was ordered by a command, with the server tick it was noted on; an
     * entry only counts during that same tick.
     */
    private static final java.util.Map<java.util.UUID, Integer> COMMAND = new java.util.concurrent.ConcurrentHashMap<>();
    /** Entities let through past the other handlers; their cancel is lifted in {@link #onTravelLast}. */
    private static final java.util.Set<java.util.UUID> LETTING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** How deep this thread is inside {@link #authorized}. */
    private static final ThreadLocal<int[]> OWN = ThreadLocal.withInitial(() -> new int[]{0});
    /**
     * Prefix for stack frames of this class, so its own frames do not count as mod code.
     */
    private static final String SELF = RealmGuard.class.getName();

    private RealmGuard() {
    }

    /** Runs a move that the mod itself sanctions. */
    public static void authorized(Runnable move) {
        // A depth counter instead of a flag so nested authorized calls stay allowed until the
        // outermost ends.
        OWN.get()[0]++;
        try {
            move.run();
        } finally {
            // Decrement in finally so an exception in the move cannot leave the thread authorized.
            OWN.get()[0]--;
        }
    }

    static void noteCommand(Entity e) {
        // Stamped with the current tick; byCommand only honours it during that same tick.
        if (e.getServer() != null) COMMAND.put(e.getUUID(), e.getServer().getTickCount());
    }

    private static boolean byCommand(Entity e) {
        Integer t = COMMAND.get(e.getUUID());
        // A mark from an earlier tick is ignored even if the tick-end clear has not yet run.
        return t != null && e.getServer() != null && t.intValue() == e.getServer().getTickCount();
    }

    /** Whether the dimension belongs to this mod. */
    public static boolean modDimension(ResourceKey<Level> key) {
        return key != null && "melmelix".equals(key.location().getNamespace());
    }

    private static boolean is(ResourceKey<Level> key, String id) {
        return key.location().equals(MelmeLixMod.id(id));
    }

    /**
     * Was this move started by the mod's own code? True inside {@link #authorized}, or when a mod
     * class other than this one is on the stack. If the stack can't be walked, the move passes.
     */
    private static boolean fromMod() {
        // Fast path: inside authorized() no stack walk is needed.
        if (OWN.get()[0] > 0) return true;
        try {
            return WALKER.walk(s -> s.anyMatch(f -> {
                String c = f.getClassName();
                return c.startsWith("com.melmelix.") && !c.startsWith(SELF);
            }));
        } catch (RuntimeException e) {
            // A walk that fails lets the move pass instead of blocking it.
            return true;
        }
    }

    private static final StackWalker WALKER = StackWalker.getInstance();

    /** The message key for why a player may not enter {@code to}, or null if they may. */
    public static String lockedFor(ServerPlayer p, ResourceKey<Level> to) {
        // Creative and spectator players are never locked out of a realm.
        if (p.isCreative() || p.isSpectator()) return null;
        if (is(to, "asgard") && !reachedAsgard(p)
                && StoryMode.on(p.server) && !Worthiness.atLeast(p, Gate.BIFROST)) {
            return "message.melmelix.realm_locked.asgard";
        }
        if (Helicarrier.isLevel(to)) return "message.melmelix.realm_locked.helicarrier";
        if (SoulRealm.isSoulRealm(to.location())) return "message.melmelix.realm_locked.soul";
        if (com.melmelix.world.wakanda.Wakanda.isLevel(to)
                && !com.melmelix.world.wakanda.WakandaAccess.canEnter(p)) {
            return "message.melmelix.realm_locked.wakanda";
        }
        return null;
    }

    /** Dimensions that an entity with no player aboard may not be sent into. */
    private static boolean lockedForThings(net.minecraft.server.MinecraftServer server,
                                           ResourceKey<Level> to) {
        // && binds tighter than ||, so the Knowhere test only applies while its gate is shut and
        // story mode is on.
        return is(to, "chambers")
                || is(to, "westview")
                || com.melmelix.power.SoulRealm.isSoulRealm(to.location())
                // Knowhere is closed until its gate opens, and only in story mode.
                || com.melmelix.quest.StoneQuests.isKnowhere(to)
                    && !com.melmelix.tesseract.KnowhereGate.open(server)
                    && com.melmelix.quest.StoryMode.on(server);
    }

    /** Kept under {@code PlayerPersisted}, so the flag survives death. */
    private static boolean reachedAsgard(ServerPlayer p) {
        // getCompound yields an empty tag when absent, so a missing flag reads as false.
        return p.getPersistentData().getCompound(PERSISTED).getBoolean(REACHED_ASGARD);
    }

    /**
     * Highest priority so these refusals are decided before other mods' handlers see the move.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();
        // Already cancelled moves, client-side entities and entities without a server are left
        // alone.
        if (event.isCanceled() || e.level().isClientSide() || e.getServer() == null) return;

        ResourceKey<Level> to = event.getDimension();
        ResourceKey<Level> from = e.level().dimension();

        // Entities being evacuated always pass.
        if (StoryErase.evacuating(e)) return;

        // An erased realm takes nobody.
        if (!to.equals(from) && com.melmelix.quest.StoryErase.erased(e.getServer(), to)) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.story_erase.gone")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // Earth 10005 is entered or left only through its own carrying; leaving by command
        // also passes.
        boolean intoBw = Earth10005.isLevel(to);
        // Leaving may pass by command; entering never does, even by command.
        if ((intoBw || Earth10005.isLevel(from))
                && !to.equals(from)
                && !Earth10005.carrying(e)
                && (intoBw || !byCommand(e))) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                // Entering and leaving are refused with different messages.
                sp.displayClientMessage(net.minecraft.network.chat.Component
                                .translatable(intoBw
                                        ? "message.melmelix.realm_locked.earth_10005"
                                        : "message.melmelix.earth_10005.sealed")
                                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // Earth 828: the same rule, refused without a message.
        boolean into828 = Earth828.isLevel(to);
        // Same rule as Earth 10005: commands may leave but not enter.
        if ((into828 || Earth828.isLevel(from))
                && !to.equals(from)
                && !Earth828.carrying(e)
                && (into828 || !byCommand(e))) {
            event.setCanceled(true);
            return;
        }

        // Flashback: only its own carrying or a command moves anyone in or out.
        boolean intoFb = Flashback.isLevel(to);
        // Unlike the two earths, a command moves an entity both in and out.
        if ((intoFb || Flashback.isLevel(from))
                && !to.equals(from)
                && !Flashback.carrying(e)
                && !byCommand(e)) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.realm_locked.flashback")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // Kolkata: the same rule.
        boolean intoKo = Kolkata.isLevel(to);
        if ((intoKo || Kolkata.isLevel(from))
                && !to.equals(from)
                && !Kolkata.carrying(e)
                && !byCommand(e)) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.realm_locked.kolkata")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // The Bureau: the same rule, and creatives moved by the mod's own code also pass.
        boolean intoTb = Bureau.isLevel(to);
        if ((intoTb || Bureau.isLevel(from))
                && !to.equals(from)
                && !Bureau.carrying(e)
                && !byCommand(e)
                && !(e instanceof ServerPlayer cp && cp.isCreative() && fromMod())) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.realm_locked.temporal_bureau")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // The Quantum Realm: the same rule.
        boolean intoQr = QuantumRealm.isLevel(to);
        if ((intoQr || QuantumRealm.isLevel(from))
                && !to.equals(from)
                && !QuantumRealm.carrying(e)
                && !byCommand(e)) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.realm_locked.quantum_realm")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // Boss test levels are entered only from inside authorized(); such moves pass unchecked.
        if (com.melmelix.bossfight.BossTest.isTestLevel(to) && !to.equals(from)) {
            // Outside authorized() the move is refused; inside it, it returns without further
            // checks.
            if (OWN.get()[0] == 0) {
                event.setCanceled(true);
                if (e instanceof ServerPlayer sp) {
                    sp.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("message.melmelix.realm_locked.boss_test")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                }
            }
            // Returns in both cases, so test-level moves never reach the later lock checks.
            return;
        }

        // A command move touching a mod dimension, or a forced scene break, is held here and
        // let through at the end of the event chain.
        if (byCommand(e) && (SceneBreak.forced(e)
                || modDimension(to) || modDimension(from))) {
            // Cancelled now so lower-priority handlers skip it; onTravelLast lifts the cancel
            // later the same tick.
            LETTING.add(e.getUUID());
            event.setCanceled(true);
            return;
        }

        // The pocket dimension is entered only through its own move.
        if (PocketDimension.isPocket(to) && !to.equals(from) && !PocketDimension.moving()) {
            event.setCanceled(true);
            if (e instanceof ServerPlayer sp) {
                sp.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.melmelix.realm_locked.pocket")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // Any other entry into a mod dimension not started by the mod is checked against the
        // players' locks.
        if (!to.equals(from) && modDimension(to) && !fromMod()) {
            if (e instanceof ServerPlayer sp) {
                // Returning from the End to the respawn dimension is never refused.
                if (from.equals(Level.END) && to.equals(sp.getRespawnDimension())) return;
                String why = lockedFor(sp, to);
                if (why != null) {
                    event.setCanceled(true);
                    sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(why)
                            .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                }
                return;
            }
            // A vehicle answers for every player riding it, at any depth.
            boolean carriesPlayer = false;
            // Includes riders of riders; the first locked player refuses the whole vehicle.
            for (Entity rider : e.getIndirectPassengers()) {
                if (rider instanceof ServerPlayer sp) {
                    carriesPlayer = true;
                    String why = lockedFor(sp, to);
                    if (why != null) {
                        event.setCanceled(true);
                        sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(why)
                                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                        return;
                    }
                }
            }
            // With no player aboard, some realms are closed outright.
            if (!carriesPlayer && lockedForThings(e.getServer(), to)) {
                event.setCanceled(true);
            }
        }
    }

    /** Lifts the cancel on moves let through in {@link #onTravel}, unless the target is erased. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTravelLast(EntityTravelToDimensionEvent event) {
        // remove both tests and consumes the permit, so it works once per move.
        if (LETTING.remove(event.getEntity().getUUID()) && (event.getEntity().getServer() == null
                || !StoryErase.erased(event.getEntity().getServer(), event.getDimension()))) {
            event.setCanceled(false);
        }
    }

    /** Marks Asgard as reached, unless the player is in a story scene. */
    public static void asgardEntered(ServerPlayer p) {
        // Same record as onChangedDimension, for entries the mod makes on its own.
        if (!reachedAsgard(p) && !PointbreakStory.inStoryScene(p)) {
            CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
            persisted.putBoolean(REACHED_ASGARD, true);
            // Put back in case getCompound returned a new empty tag not yet attached to the data.
            p.getPersistentData().put(PERSISTED, persisted);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp
                && is(event.getTo(), "asgard") && !reachedAsgard(sp)
                && !PointbreakStory.inStoryScene(sp)) {
            CompoundTag persisted = sp.getPersistentData().getCompound(PERSISTED);
            persisted.putBoolean(REACHED_ASGARD, true);
            sp.getPersistentData().put(PERSISTED, persisted);
        }
    }

    /** Command marks and pending permits last a single tick. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Clearing each tick keeps a command mark or permit from outliving the tick it was made
        // in.
        if (!COMMAND.isEmpty()) COMMAND.clear();
        LETTING.clear();
    }

    /** Clear both tables when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears static tables so entries from one server run do not reach the next.
        COMMAND.clear();
        LETTING.clear();
    }
}
