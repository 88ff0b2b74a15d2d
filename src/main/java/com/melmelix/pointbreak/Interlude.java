/*
 * Runs a three-job interlude near the crater for players whose story flags mark it active, then a
 * timed sky omen that closes it. Once a second, the server tick spawns one shared prop set through
 * ensure while a qualifying player is within 160 blocks on both axes, and it clears that set after
 * about a minute with nobody near. Clicks on those props go to the jobs, which store progress as
 * ChapterProgress bits through jobDone, while in-memory sets track talk, carrying and crank counts
 * per player. jobDone starts the omen once all three job bits are set, and omenTick then moves
 * each running omen forward one step per server tick until OMEN_T.
 */
package com.melmelix.pointbreak;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.npc.Dialogue;
import com.melmelix.quest.StoryMode;
import com.melmelix.space.fuel.Oil;
import com.melmelix.story.ChapterProgress;
import com.melmelix.waypoint.Waypoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Pointbreak interlude around the crater.
 *
 * Three jobs, one mark at a time: carry the oil can to the generator, crank
 * the dish, and tend the wounded agent. Once all three are done the omen
 * plays in the sky. The props (two actors, item and block displays, and
 * interaction spots) are spawned while an active player is near the crater
 * and cleared once nobody has been around for a while.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Interlude {
    private Interlude() {}

    static final String TAG = "melmelix_pb_interlude";
    static final String LEAD = "the lead agent";
    static final String A = "dialogue.melmelix.pointbreak.agent.";
    static final String WP = "pb_interlude";

    /**
     * True only when bit 0x200 of the second flag word is set and none of the bits in 0x201400 are
     * set. The omen end marks 0x220000, whose 0x200000 bit makes this false from then on.
     */
    static boolean active(ServerPlayer p) {
        long f = ChapterProgress.flags2(p);
        return p != null && PointbreakStory.open(p)
                && (f & 0x200L) != 0
                && (f & 0x201400L) == 0;
    }

    /**
     * Like active, but it also stays true through a running omen, and it holds only while the
     * player is in the Overworld.
     */
    static boolean guest(ServerPlayer p) {
        return p != null
                && p.level().dimension() == Level.OVERWORLD
                && (active(p) || OMENS.containsKey(p.getUUID()));
    }

    /**
     * Widens guest by one more case, BifrostGate.falling, still limited to the Overworld.
     */
    static boolean storming(ServerPlayer p) {
        return p != null
                && p.level().dimension() == Level.OVERWORLD
                && (active(p) || OMENS.containsKey(p.getUUID()) || BifrostGate.falling(p));
    }

    static boolean omen(ServerPlayer p) {
        return OMENS.containsKey(p.getUUID());
    }

    /** Starts the omen sequence, once per player. */
    static void startOmen(ServerPlayer p) {
        // The 0x200000 bit is set when an omen ends, so a finished omen never runs again; an entry
        // already in OMENS blocks a restart while it runs.
        if (OMENS.containsKey(p.getUUID()) || ChapterProgress.has2(p, 0x200000L)) return;
        // The counter starts at 0 and omenTick adds one before reading it, so the first step sees
        // k = 1.
        OMENS.put(p.getUUID(), 0);
        p.playNotifySound(PointbreakSounds.OMEN.get(), SoundSource.MASTER, 1f, 1f);
        p.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.omen")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    static void begin(ServerPlayer p) {
        if (!active(p)) return;
        // Sixty seconds (20 * 60 ticks) of level-one Weakness, with ambient and visible both
        // false; the server tick tops it up only once it has worn off.
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 60, 0, false, false));
        p.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.interlude")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        nextMark(p);
    }

    /**
     * Points the waypoint at the next step, in job order: the lead agent,
     * the can (or the generator while carrying it), the dish, the wounded
     * agent. Clears it when nothing is left or the interlude is not active.
     */
    static void nextMark(ServerPlayer p) {
        // The target is worked out afresh from the flags and the in-memory sets on every call, so
        // it can be called after any change in progress.
        BlockPos c = CraterHammer.centre(p.server);
        if (c == null || !active(p)) {
            Waypoints.clear(p, WP);
            return;
        }
        long f = ChapterProgress.flags2(p);
        double[] at;
        String label;
        // The lead is the target only before the first talk and before any job bit in 0x1c0000
        // (the generator, dish and wounded bits together) is set. If TALKED has been emptied but a
        // job is already done, this step is skipped.
        if (!TALKED.contains(p.getUUID()) && (f & 0x1c0000L) == 0) {
            at = LEAD_AT;
            label = "waypoint.melmelix.pointbreak.agent";
        } else if ((f & 0x40000L) == 0) {
            at = CARRYING.contains(p.getUUID()) ? GENERATOR : CAN;
            label = CARRYING.contains(p.getUUID())
                    ? "waypoint.melmelix.pointbreak.generator"
                    : "waypoint.melmelix.pointbreak.can";
        } else if ((f & 0x80000L) == 0) {
            at = DISH;
            label = "waypoint.melmelix.pointbreak.dish";
        } else if ((f & 0x100000L) != 0) {
            Waypoints.clear(p, WP);
            return;
        } else {
            at = WOUNDED;
            label = "waypoint.melmelix.pointbreak.wounded";
        }
        // Y is the centre's y plus 2, not the ground at the offset, unlike the props placed by
        // pad.
        Waypoints.set(p, WP, Level.OVERWORLD,
                new Vec3(c.getX() + at[0], c.getY() + 2, c.getZ() + at[1]),
                label);
    }

    // ---- offsets (x, z) from the crater centre ----

    static final double[] CAN = {20.5, -8.5};
    static final double[] GENERATOR = {2.5, -29.5};
    static final double[] DISH = {-20.5, 9.5};
    static final double[] WOUNDED = {-25.5, 19.5};
    static final double[] LEAD_AT = {2.5, 30.5};

    // ---- per-player job state ----
    private static final Set<UUID> TALKED = new HashSet<>();
    /**
     * Players who have picked up the can and not yet delivered it. Delivery, logout or forget
     * removes them, so after a relog the can must be picked up again.
     */
    private static final Set<UUID> CARRYING = new HashSet<>();
    /**
     * Dish clicks so far, per player; the entry is reset on the third click.
     */
    private static final Map<UUID, Integer> CRANKS = new HashMap<>();
    // Length of the omen sequence in ticks.
    static final int OMEN_T = 200;
    // Ticks elapsed in the omen, per player.
    private static final Map<UUID, Integer> OMENS = new HashMap<>();

    /**
     * Every prop entity this run has spawned, shared by all players; ensure builds them as one set
     * and clearProps discards them together.
     */
    private static final List<Entity> PROPS = new ArrayList<>();
    /**
     * UUIDs of props spawned by this run. onJoin refuses any tagged entity that is not in here,
     * such as one reloaded from a saved chunk.
     */
    private static final Set<UUID> LIVE = new HashSet<>();
    /**
     * Handles that onInteract compares the clicked entity against by identity; they are null while
     * no props exist.
     */
    private static Interaction canSpot;
    private static Interaction genSpot;
    private static Interaction dishSpot;
    private static Entity canShown;
    private static CastEntity lead;
    private static CastEntity wounded;
    /**
     * Counts the once-a-second checks in a row that found no qualifying player near; it is reset
     * whenever one is found.
     */
    private static int idle;

    /**
     * Tags and registers a prop so onJoin lets it in and clearProps can later discard it; returns
     * the same entity for chaining.
     */
    private static <T extends Entity> T keep(T e) {
        e.addTag(TAG);
        LIVE.add(e.getUUID());
        PROPS.add(e);
        return e;
    }

    /**
     * Floors the offset to a block column for the height lookup, but keeps the fractional x and z
     * in the returned position.
     */
    private static Vec3 pad(ServerLevel level, BlockPos c, double[] at) {
        int x = (int) Math.floor(c.getX() + at[0]);
        int z = (int) Math.floor(c.getZ() + at[1]);
        // Fall back to the crater's level when the surface here is far off it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // For example, with the centre at y 64 the expected floor is 65. A surface at 70 differs
        // by 5, so y falls back to 65, while a surface at 68 is kept.
        if (Math.abs(y - (c.getY() + 1)) > 4) y = c.getY() + 1;
        return new Vec3(c.getX() + at[0], y, c.getZ() + at[1]);
    }

    /**
     * False when no props exist or when any one has been removed, so a single lost prop makes
     * ensure rebuild the whole set.
     */
    private static boolean propsUp() {
        return !PROPS.isEmpty() && PROPS.stream().allMatch(e -> !e.isRemoved());
    }

    private static void ensure(ServerLevel level, BlockPos c) {
        // Spawns nothing while the centre is not in an entity-ticking chunk; the next second tries
        // again.
        if (propsUp() || !level.isPositionEntityTicking(c)) return;
        clearProps(); // start from a clean set

        // The lead agent.
        Vec3 l = pad(level, c, LEAD_AT);
        CastEntity a = CastEntity.spawn(level, CastRole.AGENT, 1, l.x, l.y, l.z, 180f);
        a.setActor(true);
        a.setCustomName(Component.translatable("entity.melmelix.pointbreak.lead_agent"));
        a.setInvulnerable(true);
        // LIVE and the tag are set before addFreshEntity because onJoin cancels any tagged entity
        // whose UUID is not yet in LIVE.
        LIVE.add(a.getUUID());
        a.addTag(TAG);
        level.addFreshEntity(a);
        PROPS.add(a);
        lead = a;

        // The wounded agent, seated.
        Vec3 w = pad(level, c, WOUNDED);
        CastEntity b = CastEntity.spawn(level, CastRole.AGENT, 3, w.x, w.y, w.z, 90f);
        b.setActor(true);
        b.setPoseKey("sit");
        b.setCustomName(Component.translatable("entity.melmelix.pointbreak.wounded_agent"));
        b.setInvulnerable(true);
        LIVE.add(b.getUUID());
        b.addTag(TAG);
        level.addFreshEntity(b);
        PROPS.add(b);
        wounded = b;

        // The oil can display and its pick-up spot.
        Vec3 can = pad(level, c, CAN);
        // The can display floats 0.35 above the pad, while its interaction spot stays at ground
        // height.
        canShown = keep(Props.item(level, can.add(0, 0.35, 0),
                new ItemStack(Oil.OIL_CANISTER.get()),
                0.8f, 30, false, null));
        canSpot = keep(Props.spot(level, can, 0.9f, 1.0f, null));

        // The generator: a blast furnace topped with a lightning rod.
        Vec3 g = pad(level, c, GENERATOR);
        keep(Props.block(level, g, Blocks.BLAST_FURNACE.defaultBlockState(), 0.9f, 0.9f, 0.9f, false, null));
        keep(Props.block(level, g.add(0, 0.9, 0), Blocks.LIGHTNING_ROD.defaultBlockState(), 0.4f, 0.6f, 0.4f, false, null));
        genSpot = keep(Props.spot(level, g, 1.2f, 1.4f, null));

        // The dish crank spot.
        Vec3 d = pad(level, c, DISH);
        dishSpot = keep(Props.spot(level, d, 1.2f, 2f, null));
    }

    /**
     * Each UUID is dropped from LIVE before its entity is discarded. The handles are nulled so
     * onInteract and omenTick stop matching or addressing the old entities.
     */
    private static void clearProps() {
        for (Entity e : PROPS) {
            LIVE.remove(e.getUUID());
            if (!e.isRemoved()) e.discard();
        }
        PROPS.clear();
        wounded = null;
        lead = null;
        dishSpot = null;
        genSpot = null;
        canSpot = null;
        canShown = null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The omen runs every tick; everything below runs once a second, on ticks whose count is
        // 13 modulo 20.
        if (!OMENS.isEmpty()) omenTick(server);
        if (server.getTickCount() % 20 != 13) return;
        BlockPos c = CraterHammer.centre(server);
        // With no crater centre, or with story mode off, the props are removed at once instead of
        // after the idle delay.
        if (c == null || StoryMode.off(server)) {
            if (!PROPS.isEmpty()) clearProps();
            return;
        }
        ServerLevel level = server.overworld();

        boolean wanted = false;
        for (ServerPlayer p : level.players()) {
            // Players for whom PbScene.of returns a value are skipped entirely, including the
            // weakness top-up and the waypoint refresh.
            if (!active(p) || PbScene.of(p) != null) continue;
            // The area is a square reaching 160 blocks each way on x and z, not a circle.
            if (Math.abs(p.getX() - c.getX()) < 160.0
                    && Math.abs(p.getZ() - c.getZ()) < 160.0) {
                wanted = true;
                if (!p.hasEffect(MobEffects.WEAKNESS)) {
                    p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30 * 20, 0, false, false));
                }
            }
            // Re-point at the current step every five seconds.
            if (server.getTickCount() % (20 * 5) == 13) nextMark(p);
        }

        if (wanted) {
            idle = 0;
            // ensure returns at once while the props are up, so calling it every second only
            // rebuilds after a loss.
            ensure(level, c);
            // An occasional particle over the wounded agent.
            if (wounded != null && !wounded.isRemoved() && server.getTickCount() % 160 == 13) {
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        wounded.getX(), wounded.getY() + 1, wounded.getZ(), 1, 0.1, 0.1, 0.1, 0);
            }
        } else if (!PROPS.isEmpty() && ++idle > 20 * 3) {
            clearProps();
        }
    }

    // ---- interaction: the three jobs ----

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Entity e = event.getTarget();
        // Only clicks on tagged props are handled; any other entity keeps vanilla behaviour.
        if (!e.getTags().contains(TAG)) return;
        if (event.getLevel().isClientSide()) {
            // Only the actors take the vanilla interaction on the client.
            if (!(e instanceof CastEntity)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The event fires once per hand, so acting only on the main hand keeps one click from
        // counting twice, which matters for the crank count.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // An actor already talking with this player keeps its own handling, and the event is not
        // cancelled.
        if (e instanceof CastEntity c && CastTalk.talkingTo(p, c)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Inactive players get only a brush-off line from the lead; clicks on every other prop do
        // nothing.
        if (!active(p)) {
            if (e == lead) CastTalk.play(p, lead, List.of(CastTalk.Line.key(A + "busy")), null);
            return;
        }
        long f = ChapterProgress.flags2(p);
        if (e == lead) {
            talk(p, f);
        } else if (e == wounded) {
            // Before the first talk, and while the generator has not run, the wounded agent only
            // says an early line.
            if (!TALKED.contains(p.getUUID()) && (f & 0x40000L) == 0) {
                CastTalk.play(p, wounded,
                        List.of(CastTalk.Line.key(A + "wounded.early")), null);
            } else if ((f & 0x100000L) == 0) {
                Vec3 at = wounded.position().add(0, 0.8, 0);
                p.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0);
                p.serverLevel().playSound(null, at.x, at.y, at.z,
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                        SoundSource.PLAYERS, 1f, 1f);
                // The wounded bit is set only in the conversation's completion callback.
                CastTalk.play(p, wounded, List.of(
                        CastTalk.Line.key(A + "wounded.1"),
                        CastTalk.Line.key(A + "wounded.2")),
                        () -> jobDone(p, 0x100000L));
            } else {
                CastTalk.play(p, wounded,
                        List.of(CastTalk.Line.key(A + "wounded.after")), null);
            }
        } else if (e == canSpot) {
            // A second pick-up, whether while carrying or after delivery, is ignored.
            if ((f & 0x40000L) != 0 || CARRYING.contains(p.getUUID())) return;
            CARRYING.add(p.getUUID());
            p.playNotifySound(SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 1f, 0.8f);
            p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.job.can"), true);
            nextMark(p);
        } else if (e == genSpot) {
            if ((f & 0x40000L) != 0) return;
            if (!CARRYING.contains(p.getUUID())) {
                p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.job.need_can"), true);
                return;
            }
            CARRYING.remove(p.getUUID());
            Vec3 at = genSpot.position();
            ServerLevel level = p.serverLevel();
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 1f, 1.2f);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 1.5f, 0.6f);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.6f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.2, at.z, 10, 0.2, 0.3, 0.2, 0.02);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.8, at.z, 20, 0.4, 0.4, 0.4, 0.1);
            jobDone(p, 0x40000L);
        } else if (e == dishSpot) {
            if ((f & 0x80000L) != 0) return;
            if ((f & 0x40000L) == 0) {
                // The generator has to run first.
                p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.job.not_yet"), true);
                return;
            }
            // merge returns the new count, so the first click gives n = 1. The grindstone pitch
            // rises 0.75, 0.9, 1.05 over the three clicks.
            int n = CRANKS.merge(p.getUUID(), 1, Integer::sum);
            Vec3 at = dishSpot.position();
            p.serverLevel().playSound(null, at.x, at.y, at.z,
                    SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1f, 0.6f + n * 0.15f);
            p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.job.crank", n, 3), true);
            if (n >= 3) {
                CRANKS.remove(p.getUUID());
                p.serverLevel().playSound(null, at.x, at.y, at.z,
                        SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 1f, 1.6f);
                jobDone(p, 0x80000L);
            }
        }
    }

    private static void talk(ServerPlayer p, long f) {
        // any becomes true once one of the generator, dish or wounded bits (together 0x1c0000) is
        // set.
        boolean any = (f & 0x1c0000L) != 0;
        if (!TALKED.contains(p.getUUID()) && !any) {
            List<CastTalk.Line> lines = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                lines.add(CastTalk.Line.key(A + "meet." + i));
            }
            // TALKED is added in the completion callback, after the five meeting lines.
            CastTalk.play(p, lead, lines, () -> {
                TALKED.add(p.getUUID());
                nextMark(p);
            });
        } else {
            // A player who reaches here with a job bit set but no TALKED entry is now recorded as
            // talked.
            TALKED.add(p.getUUID());
            // The reminder follows the first missing job: generator first, then dish, otherwise
            // the third line.
            String k = (f & 0x40000L) == 0 ? "remind.1"
                    : (f & 0x80000L) == 0 ? "remind.2" : "remind.3";
            CastTalk.play(p, lead, List.of(CastTalk.Line.key(A + k)),
                    () -> nextMark(p));
        }
    }

    private static void jobDone(ServerPlayer p, long job) {
        // The flags are reread after marking, so done counts this job too; with two jobs already
        // set, done is 3.
        ChapterProgress.mark2(p, job);
        long f = ChapterProgress.flags2(p);
        int done = Long.bitCount(f & 0x1c0000L);
        // The radio key ends in done, so radio.1, radio.2 and radio.3 play in the order jobs
        // finish, whichever job that is. The chime pitch rises 1.0, 1.1, 1.2.
        Dialogue.line(p, Component.translatable("message.melmelix.shield.loudspeaker"),
                Component.translatable(A + "radio." + done));
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 0.9f + done * 0.1f);
        if (done >= 3) {
            // All three jobs done: the interlude ends and the omen begins.
            ChapterProgress.mark2(p, 0x20000L);
            Waypoints.clear(p, WP);
            startOmen(p);
        } else {
            nextMark(p);
        }
    }

    private static void omenTick(MinecraftServer server) {
        // The loop runs over a copy of the keys because entries are removed inside it.
        for (UUID id : List.copyOf(OMENS.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // A player no longer online is dropped without any flag being marked.
            if (p == null) {
                OMENS.remove(id);
                continue;
            }
            int k = OMENS.merge(id, 1, Integer::sum);
            ServerLevel level = p.serverLevel();
            BlockPos c = CraterHammer.centre(server);
            // Effects centre on the crater's bottom centre, or on the player when no crater centre
            // is known.
            Vec3 o = c == null ? p.position() : Vec3.atBottomCenterOf(c);

            // A turning ring of clouds overhead, with coloured flashes.
            if (k % 4 == 0 && k < 160) {
                // Eight clouds 45 degrees apart sit 58 blocks up. The ring turns 0.2 radians per
                // step (every 4 ticks), and its radius wobbles between 20 and 32.
                double a = k * 0.05;
                for (int i = 0; i < 8; i++) {
                    double b = a + i * Math.PI / 4;
                    double r = 26 + 6 * Math.sin(k * 0.03 + i);
                    PbFx.far(p, ParticleTypes.CLOUD, o.add(Math.cos(b) * r, 58, Math.sin(b) * r), 3, 2.0, 0.02);
                }
                // Flashes fall on k = 24, 48 and so on up to 144, picking the RAINBOW colour by k
                // / 24, so the first uses index 1 modulo its length.
                if (k % 24 == 0) {
                    Vec3 lit = o.add(p.getRandom().nextGaussian() * 18, 60, p.getRandom().nextGaussian() * 18);
                    PbFx.far(p, PbFx.dust(PbFx.RAINBOW[k / 24 % PbFx.RAINBOW.length], 4f), lit, 40, 4.0, 0);
                    PbFx.far(p, ParticleTypes.FLASH, lit, 1, 0, 0);
                }
            }

            // Lightning strikes in a ring around the crater.
            if (k % 30 == 15 && k < 150 && c != null) {
                // Strikes land at k = 15, 45, 75, 105 and 135, each at a random angle 40 to 80
                // blocks out, on the surface there.
                double a = p.getRandom().nextDouble() * Math.PI * 2;
                double r = 40 + p.getRandom().nextDouble() * 40;
                int x = c.getX() + (int) (Math.cos(a) * r);
                int z = c.getZ() + (int) (Math.sin(a) * r);
                PbFx.bolt(level,
                        new Vec3(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5));
            }

            // lead is the shared prop, so the line is skipped while the props are cleared.
            if (k == 40 && lead != null) {
                CastTalk.play(p, lead, List.of(CastTalk.Line.key(A + "omen.1")), null);
            }

            // Something falls from the sky in the distance and hits the ground.
            Vec3 far = o.add(150, 0, -120);
            // For the 22 ticks from k 90 to 111, f0 runs from 0 to 21/22 along the line from 170
            // blocks up down to the target. The dust trails 0.04 behind and is held at 0 at the
            // start.
            if (k >= 90 && k < 112) {
                double f0 = (k - 90) / 22.0;
                Vec3 sky = far.add(-30, 170, 20);
                PbFx.far(p, ParticleTypes.END_ROD, sky.lerp(far, f0), 8, 0.6, 0.01);
                PbFx.far(p, PbFx.dust(PbFx.PALE, 3f), sky.lerp(far, Math.max(0, f0 - 0.04)), 6, 0.8, 0);
            }
            // The impact lands at k = 112, one tick after the last fall step; the sound and the
            // shake follow at 150.
            if (k == 112) {
                PbFx.far(p, ParticleTypes.FLASH, far.add(0, 4, 0), 1, 0, 0);
                PbFx.far(p, ParticleTypes.EXPLOSION_EMITTER, far.add(0, 2, 0), 1, 0, 0);
                ScreenFx.flash(p, 0xFFF0D8, 8);
            }
            if (k == 150) {
                p.playNotifySound(PointbreakSounds.IMPACT.get(), SoundSource.MASTER, 0.6f, 0.6f);
                ScreenFx.shake(p, 26, 0.35f);
                if (lead != null) {
                    CastTalk.play(p, lead, List.of(CastTalk.Line.key(A + "omen.2")), null);
                }
            }

            // At 200 ticks the omen ends. Marking 0x220000 sets the bit that startOmen checks and
            // turns active off.
            if (k >= OMEN_T) {
                OMENS.remove(id);
                ChapterProgress.mark2(p, 0x220000L);
                p.removeEffect(MobEffects.WEAKNESS);
                TitleCard.show(p, Component.translatable("message.melmelix.pointbreak.omen.title"),
                        Component.translatable("message.melmelix.pointbreak.omen.sub"), 80);
                PointbreakStory.destroyer(p);
            }
        }
    }

    /**
     * Unlike logout, this also drops TALKED and removes a running omen without marking it.
     */
    static void forget(UUID who) {
        TALKED.remove(who);
        CARRYING.remove(who);
        CRANKS.remove(who);
        OMENS.remove(who);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Tagged entities are let in only if this run registered them in LIVE; ensure adds them
        // there before spawning.
        if (event.getEntity().getTags().contains(TAG) && !LIVE.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // TALKED survives logout, so a returning player skips the meeting talk, while the can and
        // the cranks reset.
        CARRYING.remove(id);
        CRANKS.remove(id);
        if (OMENS.remove(id) != null && event.getEntity() instanceof ServerPlayer p) {
            // An omen cut short by logging out still counts as seen.
            ChapterProgress.mark2(p, 0x220000L);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The props are discarded and all in-memory state is emptied, so the next server start
        // spawns a fresh set.
        clearProps();
        LIVE.clear();
        TALKED.clear();
        CARRYING.clear();
        CRANKS.clear();
        OMENS.clear();
        idle = 0;
    }


}
