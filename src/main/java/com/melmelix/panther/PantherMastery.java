package com.melmelix.panther;

import com.melmelix.bossfight.Slayable;
import com.melmelix.gauntlet.GemAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Panther Mastery leveling system — XP earned while the suit is worn.
 *
 * <p>The meter is {@value #MAX} XP and the <em>level</em> is {@code xp / MAX}
 * (0..1). Damage, resistance, armour, speed and the {@link PantherUnlock}
 * thresholds are all read from that level.
 *
 * <p>XP comes from time in the suit, sprinting, melee hits on enemies and
 * kills. Everything but boss kills is soft-capped in a rolling window:
 * time and sprinting share one allowance, fighting has its own.
 *
 * <p>XP is stored in the player's {@code XP} data attachment and pushed to the
 * client with {@link PantherNet.MasteryXp}. Chat lines tell the player when an
 * unlock is crossed.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherMastery {

    private PantherMastery() {}

    // ── Tuning ─────────────────────────────────────────────────────
    /** Full mastery. The meter's scale; {@code xp / MAX} is the level 0..1. */
    public static final float MAX = 10_000f;

    /** Rolling window for the anti-farm gain caps, in ticks (60 s). */
    private static final int WINDOW = 1200;
    /** Claw damage at no mastery and at full mastery. */
    public static final float CLAW = 18f, CLAW_TOP = 42f;
    /** Most XP per window from time and sprinting, and from everything else but bosses. */
    public static final float MOVE_CAP = 40f;
    public static final float FIGHT_CAP = 90f;

    // ── Live state (server side, per player) ───────────────────────
    /** Rolling anti-farm allowance per player:
     *  {@code [moveWindowStart, moveWindowGain, fightWindowStart, fightWindowGain]}. */
    private static final Map<UUID, float[]> WINDOWS = new HashMap<>();
    /** Running distance per player:
     *  {@code [sprintDistance, lastX, lastZ]}. */
    private static final Map<UUID, double[]> RUN = new HashMap<>();
    /** Last XP value synced per player, so the client is only poked on a change. */
    private static final Map<UUID, Float> SENT = new HashMap<>();

    // ── Reads ──────────────────────────────────────────────────────

    /** Current XP ({@code 0..MAX}). Creative players and Tchaka always read {@link #MAX}. */
    public static float xp(Player p) {
        if (p == null) return 0f;
        // Creative players and Tchaka read full mastery whatever their stored XP is, so every
        // unlock is open to them.
        if (p.isCreative() || Panther.tchaka(p)) return MAX;
        Float v = p.getData(PantherRegistry.XP);
        return v == null ? 0f : Mth.clamp(v, 0f, MAX);
    }

    /** Mastery level 0..1 — the common currency every curve is read from. */
    public static float level(Player p) { return xp(p) / MAX; }

    // ── Unlock gates ───────────────────────────────────────────────

    /** True when {@code p} has reached {@code u}'s threshold, or {@code u} is {@code null}. */
    public static boolean unlocked(Player p, PantherUnlock u) {
        // The 0.0001 slack lets float rounding at a threshold still count, so 0.49999 passes a 0.5
        // threshold.
        return u == null || level(p) + 0.0001f >= u.threshold;
    }

    /** True when the mastery unlock for {@code a} has not been reached yet. */
    public static boolean locks(Player p, GemAbility a) {
        return !unlocked(p, PantherUnlock.of(a));
    }

    // ── Bands ──────────────────────────────────────────────────────

    /** Damage multiplier — {@code 1× → 2.333×} over the bar. */
    public static float damageMul(Player p) { return 1f + 1.3333333f * level(p); }

    /** Bare-handed claw damage at the current level. */
    public static float claw(Player p) { return CLAW * damageMul(p); }

    /** Weapon multiplier — {@code 1.2× → 1.5×} over the bar. */
    public static float weaponMul(Player p) { return 1.2f + 0.3f * level(p); }

    /** Fraction of incoming damage that still connects — {@code 0.55 → 0.26} over the bar. */
    public static float damageTaken(Player p) { return Mth.lerp(level(p), 0.55f, 0.26f); }

    /** Share of each incoming hit taken into absorption — {@code 25 % → 45 %}. */
    public static float absorbShare(Player p) { return 0.25f + 0.20f * level(p); }

    /** Movement-speed multiplier — {@code 0.9× → 1.1×} over the bar. */
    public static float speedMul(Player p) { return 0.9f + 0.2f * level(p); }

    /** Fraction of incoming fall damage removed — {@code 60 % → 90 %} over the bar. */
    public static float fallCut(Player p) { return 0.6f + 0.3f * level(p); }

    /** The panther kit's armour points at the current level — {@code 6..14},
     *  rounded to half points. */
    public static double armour(Player p) { return Math.round((6.0 + 8.0 * level(p)) * 2.0) / 2.0; }

    /** The panther kit's armour toughness at the current level, same scheme.
     *  {@code 4..12}. */
    public static double toughness(Player p) { return Math.round((4.0 + 8.0 * level(p)) * 2.0) / 2.0; }

    // ── XP gain ────────────────────────────────────────────────────

    /**
     * The single award chokepoint. Nothing is awarded to spectators, creative
     * players, Tchaka, without the suit, or at full mastery.
     *
     * @param source {@code "time"} and {@code "sprint"} share the movement
     *               allowance ({@link #MOVE_CAP}); {@code "boss"} is uncapped;
     *               anything else draws on the fight allowance ({@link #FIGHT_CAP}).
     */
    public static void award(ServerPlayer p, float xp, String source) {
        if (p == null || xp <= 0f) return;
        if (p.isSpectator() || p.isCreative() || !Panther.worn(p)) return;
        if (Panther.tchaka(p)) return;
        float before = xp(p);
        if (before >= MAX) return;

        // Movement and fighting each draw on their own rolling soft-cap; bosses bypass both.
        boolean fight = !"time".equals(source) && !"sprint".equals(source);
        float[] w = null;
        int slot = fight ? 2 : 0;
        if (!"boss".equals(source)) {
            // Windows start at -WINDOW so the first award of each kind opens a new window at tick
            // now.
            w = WINDOWS.computeIfAbsent(p.getUUID(), k -> new float[]{ -WINDOW, 0f, -WINDOW, 0f });
            int now = p.server.getTickCount();
            // A window restarts after 1200 ticks, or when the tick count is below its start, as
            // after a server restart.
            if (now - w[slot] >= WINDOW || now < w[slot]) { w[slot] = now; w[slot + 1] = 0f; }
            // Only the rest of the allowance is granted: with 85 of 90 used, an award of 20 gives
            // 5.
            xp = Math.min(xp, (fight ? FIGHT_CAP : MOVE_CAP) - w[slot + 1]);
            if (xp <= 0f) return;                     // this window is spent — wait it out
        }

        float after = Math.min(MAX, before + xp);
        // Only the XP actually added counts, so an award clipped at MAX does not use up the
        // allowance.
        if (w != null) w[slot + 1] += after - before; // credit what actually got through
        set(p, after, true);
    }

    // ── Storage + sync ─────────────────────────────────────────────

    /** Writes {@code xp} (clamped) to the player's data, announces any unlock
     *  crossed, and syncs the client when it needs a redraw. */
    public static void set(ServerPlayer p, float xp, boolean announce) {
        // Uses the stored value, not xp(), so crossings are judged on real XP even for creative
        // players.
        float before = p.getData(PantherRegistry.XP);
        float after = Mth.clamp(xp, 0f, MAX);
        p.setData(PantherRegistry.XP, after);

        PantherUnlock crossed = null;
        if (announce && !p.isCreative()) {
            for (PantherUnlock u : PantherUnlock.values()) {
                // Unlocks with threshold 0 are never announced; several may be crossed in one set,
                // and each gets a message, but sync names only the last one.
                if (u.threshold > 0f && before / MAX + 0.0001f < u.threshold
                        && after / MAX + 0.0001f >= u.threshold) {
                    crossed = u;
                    p.displayClientMessage(Component.translatable(u.passive()
                            ? "message.melmelix.panther_mastery.unlocked_passive"
                            : "message.melmelix.panther_mastery.unlocked", u.displayName())
                            .withColor(0x9B5CFF), false);
                }
            }
            if (crossed != null) p.serverLevel().playSound(null, p.getX(), p.getY(),
                    p.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 0.9f);
        }

        // Sync on a crossing, a 10 % milestone, or a silent set.
        boolean milestone = Mth.floor(before / MAX * 10) != Mth.floor(after / MAX * 10);
        // A silent set always syncs; an announced set without a crossing or milestone is left to
        // the once-a-second drift check.
        if (crossed != null || milestone || !announce) sync(p, crossed != null ? crossed.ordinal() : -1);
    }

    /** Pushes the current XP to the client. {@code newlyUnlocked} ≥0 names the
     *  unlock just crossed, -1 for none. */
    public static void sync(ServerPlayer p, int newlyUnlocked) {
        float v = p.getData(PantherRegistry.XP);
        SENT.put(p.getUUID(), v);
        PacketDistributor.sendToPlayer(p, new PantherNet.MasteryXp(v, newlyUnlocked));
    }

    // ── Drivers ────────────────────────────────────────────────────

    /** Awards time in the suit and sprint distance while worn, and re-syncs
     *  the client when its value has drifted. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Panther.worn(p) || !p.isAlive() || p.isSpectator()) {
            // Dropping the run state means sprint distance starts again from the current position
            // once the suit is back on.
            RUN.remove(p.getUUID());
            return;
        }

        // Time in the full suit: 1 XP every 3 s.
        if (Panther.suited(p) && p.tickCount % 60 == 0) award(p, 1f, "time");

        // Sprint distance: 1 XP per 30 blocks; jumps of 8 or more blocks in a tick don't count.
        double[] run = RUN.computeIfAbsent(p.getUUID(),
                k -> new double[]{ 0d, p.getX(), p.getZ() });
        // Last position is updated every tick, sprinting or not, so walking does not add to a
        // later sprint.
        double dx = p.getX() - run[1], dz = p.getZ() - run[2];
        run[1] = p.getX();
        run[2] = p.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // A step of 8 blocks or more in one tick is skipped but still moves the last position, so
        // it is never counted.
        if (p.isSprinting() && d < 8d /* no teleports */) {
            run[0] += d;
            if (run[0] >= 30.0) {
                // Only 30 is taken off, so the rest carries over, and one award at most is given
                // per tick.
                run[0] -= 30.0;
                award(p, 1f, "sprint");
            }
        }

        // Once a second, re-sync if the client's value is off by a point or more.
        if (p.tickCount % 20 == 0) {
            Float sent = SENT.get(p.getUUID());
            float now = p.getData(PantherRegistry.XP);
            // Smaller changes wait for a milestone or a crossing; SENT empty after logout forces a
            // sync.
            if (sent == null || Math.abs(sent - now) >= 1f) sync(p, -1);
        }
    }

    /** Kill rewards for a suited killer: bosses, players, and other mobs by max health. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide) return;
        // Self-kills and kills not credited to a player give nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p) || p == dead) return;
        if (!Panther.worn(p)) return;

        // Slayable is checked before the boss tag, so an entity that is both gives 400 once.
        if (dead instanceof Slayable) award(p, 400f, "boss");
        else if (dead.getType().is(Tags.EntityTypes.BOSSES)) award(p, 250f, "boss");
        else if (dead instanceof Player) award(p, 20f, "kill");
        else if (dead instanceof Mob) award(p,
                Math.min(70f, 2f + dead.getMaxHealth() / 8f),
                "kill");
    }

    /** Sync on login, respawn and dimension change. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1);
    }

    /** Drop per-player run/window state on logout (the persisted XP stays). */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().getUUID();
        WINDOWS.remove(id);
        RUN.remove(id);
        SENT.remove(id);
    }

}
