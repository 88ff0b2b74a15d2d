package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;
import com.melmelix.ironman.hulkbuster.anim.HbMoveSetPoses;
import com.melmelix.worthy.PowerProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * VERONICA RESUPPLY.
 * <pre>
 *   TAP        calls the selected drop:
 *                replacement   full repair of suit and pilot, on its own cooldown
 *                containment   reinforced plating: attackers are slowed and weakened,
 *                              knockback is cut
 *                shielding     a shell that absorbs part of each incoming hit
 *   SHIFT+TAP  cycles the selected module.
 *
 *   Containment and shielding spend a charge from a recharging bank; a drop
 *   that never locks refunds it. Damage taken while piloting is tracked as
 *   wear in seven buckets, and a replacement drop restores the worn ones.
 * </pre>
 */
@EventBusSubscriber(modid = "melmelix")
public final class VeronicaResupply extends HulkbusterMove {

    public static final int REPLACEMENT = 0;
    public static final int CONTAINMENT = 1;
    public static final int SHIELDING = 2;
    public static final int MODULES = 3;

    private static final String TAG = "ib_hb_resupply";

    /** The seven wear buckets (0 head · 1 torso · 2 back · 3 r-arm · 4 l-arm · 5 r-leg · 6 l-leg). */
    public static final int HELMET = 0, TORSO = 1, BACK = 2, R_ARM = 3, L_ARM = 4, R_LEG = 5, L_LEG = 6;
    public static final int PARTS = 7;

    /**
     * Each bucket's seat, body-relative: {forward, height, right} in units of
     * a 4.44-block-tall rig, scaled per pilot by his bounding box height.
     */
    private static final double[][] PART_AT = {
            { 0.05, 4.05, 0.0 },    // helmet
            { -0.10, 3.10, 0.0 },   // torso
            { -0.68, 3.18, 0.0 },   // back
            { -0.22, 2.82, +1.42 }, // r-arm
            { -0.22, 2.82, -1.42 }, // l-arm
            { 0.0, 1.27, +0.59 },   // r-leg
            { 0.0, 1.27, -0.59 },   // l-leg
    };

    public static final long REPAIR_COOLDOWN = 20L * 600;
    /** A bucket at or past this share of the full wear budget counts as critical. */
    public static final float CRITICAL = 0.04F;

    // -- choreography ---------------------------------------------------------

    /** Ticks between successive part clamps during a repair. */
    private static final int PART_GAP = 3;

    private static final int CALL_LEN = HbMoveSetPoses.ticks(HulkbusterAction.RESUPPLY_CALL.seconds);
    private static final int EJECT_LEN = HbMoveSetPoses.ticks(HulkbusterAction.RESUPPLY_EJECT.seconds);
    /** Tick within the eject stage at which the pods burst. */
    private static final int EJECT_POP = HbMoveSetPoses.ticks(0.15F);
    /** Tick within the lock stage at which the first clamp lands. */
    private static final int LOCK = HbMoveSetPoses.ticks(0.45F);
    /** One clamp per beat. */
    private static final int CLAMP_GAP = HbMoveSetPoses.ticks(0.10F);

    private static final int LOCK_LEN = HbMoveSetPoses.ticks(HulkbusterAction.RESUPPLY_LOCK.seconds);
    /**
     * The tick, counted from the start of the call stage, at which the first clamp lands: the rest
     * of the call stage after the pod launch at stageAge 4, all of the eject stage, then LOCK into
     * the lock stage. The pod effects use it as their arrival time.
     */
    private static final int INBOUND = CALL_LEN - 4 + EJECT_LEN + LOCK;
    private static final int CALL = 0, EJECT = 1, LOCKING = 2;

    public VeronicaResupply() {
        super(GemAbility.HB_VERONICA);
    }

    @Override
    public int cooldown() {
        return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.RESUPPLY_COOLDOWN);
    }

    @Override
    public int idleState(ServerPlayer p) {
        long now = p.serverLevel().getGameTime();
        CompoundTag t = tag(p);
        // A live shell or plating selects the EJECT idle pose. Otherwise the pose is CALL.
        boolean spent = t.getLong("shieldUntil") > now || t.getLong("armUntil") > now;
        return spent ? EJECT : CALL;
    }

    // -- charge bank ----------------------------------------------------------

    private static CompoundTag tag(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Created lazily and seeded with a full bank, so a new pilot starts with every charge.
        if (!root.contains(TAG)) {
            CompoundTag t = new CompoundTag();
            t.putInt("charges", HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_CHARGES));
            root.put(TAG, t);
        }
        return root.getCompound(TAG);
    }

    public static int charges(ServerPlayer p) {
        CompoundTag t = tag(p);
        int max = HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_CHARGES);
        // Clamped to max so a lowered RESUPPLY_CHARGES setting takes effect on the next read
        // instead of leaving surplus charges.
        int c = Math.min(max, t.getInt("charges"));
        long now = p.serverLevel().getGameTime();
        long every = HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_RECHARGE) * 20L;
        if (c >= max) {
            t.putLong("next", 0L);
        } else {
            long next = t.getLong("next");
            // A stored next of zero means the clock is idle, set when the bank was full or on a
            // fresh tag. The first read below max starts a full interval from now.
            if (next <= 0L) {
                next = now + every;
            }
            // Catch-up loop: grants every charge whose time has passed since the last read, so the
            // bank refills correctly even when nothing polled it for a long while. With a 30 s
            // recharge (600 ticks) and next = 1000, a read at tick 2300 adds three charges and
            // leaves next at 2800.
            while (c < max && now >= next) {
                c++;
                next += every;
            }
            // The clock is parked at zero whenever the bank is full, so a full bank never banks
            // extra recharge time.
            t.putLong("next", c >= max ? 0L : next);
        }
        t.putInt("charges", c);
        return c;
    }

    private static void spend(ServerPlayer p, int d) {
        // Reading first brings the bank current before the delta is applied, so a pending recharge
        // is never lost or double-counted.
        int c = charges(p);
        tag(p).putInt("charges", Math.max(0, c + d));
        // A second read restarts the clock when the spend took the bank off full, since next was
        // parked at zero. A refund that fills the bank parks it again.
        charges(p); // re-start the bank clock
    }

    // -- module choice + the repaint budget -----------------------------------

    public static int selected(ServerPlayer p) {
        return Math.floorMod(tag(p).getInt("sel"), MODULES);
    }

    /** Ticks until the next FULL repaint is allowed (0 = ready). */
    public static long repairWait(ServerPlayer p) {
        return Math.max(0L, tag(p).getLong("repairAt") - p.serverLevel().getGameTime());
    }

    // -- the wear buckets -----------------------------------------------------

    /** The seven buckets, exactly {@link #PARTS} ints (reset if malformed or the suit is near full durability). */
    public static int[] wear(ServerPlayer p) {
        CompoundTag t = tag(p);
        int[] w = t.getIntArray("wear");
        // Wear is wiped once the suit is back to 99% of its 6000 durability (5940), so buckets
        // never outlive a repair that happened some other way. An array of the wrong length is
        // treated as corrupt and reset.
        if (w.length != PARTS || HulkbusterPilot.durability(p) >= 5940.0F) { // 99% = restored
            w = new int[PARTS];
            t.putIntArray("wear", w);
        }
        return w;
    }

    /** Part indices at critical wear; else every worn part; else all parts. */
    public static List<Integer> critical(ServerPlayer p) {
        int[] w = wear(p);
        List<Integer> out = new ArrayList<>();
        // CRITICAL is a share of the 6000-unit budget, so with 0.04 a bucket is critical at 240
        // units.
        int crit = Math.round(6000.0F * CRITICAL);
        for (int i = 0; i < PARTS; i++) {
            if (w[i] >= crit) {
                out.add(i);
            }
        }
        // These fallbacks only run while the list is still empty, so the result is never empty and
        // a repair always has at least one bucket to clamp.
        for (int i = 0; out.isEmpty() && i < PARTS; i++) {
            if (w[i] > 0) {
                out.add(i);
            }
        }
        for (int i = 0; out.isEmpty() && i < PARTS; i++) {
            out.add(i); // fresh rig: the uplink still goes somewhere
        }
        return out;
    }

    /**
     * The bucket a hit lands in: falls hit a random leg, a hit without a
     * source position hits the torso, otherwise the zone is picked from where
     * the hit came from relative to the pilot's body.
     */
    static int partHit(ServerPlayer p, Vec3 from, boolean fall) {
        if (fall) {
            return p.getRandom().nextBoolean() ? R_LEG : L_LEG;
        }
        if (from == null) {
            return TORSO;
        }
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        // The right vector is the forward vector turned 90° in the horizontal plane. PART_AT's
        // third column and partHit's rt both use it, so both agree on which side is right.
        Vec3 r = new Vec3(-f.z, 0.0, f.x);
        Vec3 rel = from.subtract(p.position());
        double fw = rel.dot(f), rt = rel.dot(r);
        // Height is normalised to the 4.44 rig so the zone bands hold for any bounding box. The
        // floor of 1 keeps a tiny box from blowing the ratio up.
        double up = rel.y * 4.44 / Math.max(1.0, p.getBbHeight()); // brackets are 4.44 m-relative
        // The bands are checked in order: legs below 1.9, helmet above 3.75, then back, arms and
        // torso. A low hit from behind therefore counts as a leg, not the back.
        if (up < 1.9) {
            return rt >= 0.0 ? R_LEG : L_LEG;
        }
        if (up > 3.75) {
            return HELMET;
        }
        if (fw < -0.5 && Math.abs(rt) < 1.1) {
            return BACK;
        }
        if (Math.abs(rt) > 0.95) {
            return rt > 0.0 ? R_ARM : L_ARM;
        }
        return TORSO;
    }

    /** Where on the rig {@code part} sits for this pilot, right now. */
    static Vec3 partAt(ServerPlayer p, int part) {
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 r = new Vec3(-f.z, 0.0, f.x);
        double k = p.getBbHeight() / 4.44;
        double[] a = PART_AT[Math.floorMod(part, PARTS)];
        return p.position().add(f.scale(a[0] * k)).add(r.scale(a[2] * k)).add(0.0, a[1] * k, 0.0);
    }

    /** mm:ss of a tick wait, for the chat readouts. */
    private static String clock(long ticks) {
        // Rounds up to whole seconds, so a wait of 1 to 20 ticks shows as 0:01 and never as 0:00
        // while still blocked. For example, 1201 ticks gives 61 s, shown as 1:01.
        long secs = (ticks + 19L) / 20L;
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
    }

    /** LivingDamageEvent.Post: a piloted suit takes WEAR by zones. */
    @SubscribeEvent
    public static void onWear(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!HulkbusterPilot.piloting(p) || event.getNewDamage() <= 0.0F) {
            return;
        }
        Vec3 from = event.getSource().getSourcePosition();
        Entity src = event.getSource().getDirectEntity();
        // The direct entity's centre takes priority over the source position, so projectiles and
        // melee pick the zone from where they struck. Self-inflicted hits keep the source
        // position.
        if (src != null && src != p) {
            from = src.getBoundingBox().getCenter();
        }
        int part = partHit(p, from, event.getSource().is(DamageTypeTags.IS_FALL));
        int[] w = wear(p);
        // Damage is scaled so the suit's full health equals 6000 wear units. Each landed hit adds
        // at least one unit, and the total is capped at half of int range, so repeated hits cannot
        // overflow.
        float units = event.getNewDamage() * 6000.0F / Math.max(1.0F, PowerProfile.MARK44.health());
        w[part] = (int) Math.min(Integer.MAX_VALUE / 2L, w[part] + Math.max(1L, Math.round(units)));
        tag(p).putIntArray("wear", w);
    }

    // -- the containment reinforcement + shielding ----------------------------

    /** Containment's reinforced plating is active while piloting. */
    public static boolean reinforced(ServerPlayer p) {
        return HulkbusterPilot.piloting(p) && tag(p).getLong("armUntil") > p.serverLevel().getGameTime();
    }

    /** Shielding's remaining pool (0 = no live shell). */
    public static float shield(ServerPlayer p) {
        CompoundTag t = tag(p);
        return t.getLong("shieldUntil") > p.serverLevel().getGameTime() ? t.getFloat("shield") : 0.0F;
    }

    private static Component module(int m) {
        return Component.translatable("message.melmelix.hulkbuster.resupply_module." + m);
    }

    @Override
    public Run start(ServerPlayer p) {
        if (p.isShiftKeyDown()) { // cycle the drop's config
            // Changing the selection is free. It spends no charge, starts no run, and only reports
            // the new module's charges or repair wait.
            int sel = (selected(p) + 1) % MODULES;
            tag(p).putInt("sel", sel);
            long wait = repairWait(p);
            p.displayClientMessage((sel != REPLACEMENT
                    ? Component.translatable("message.melmelix.hulkbuster.resupply_selected",
                            module(sel), charges(p))
                    : wait > 0L
                            ? Component.translatable("message.melmelix.hulkbuster.resupply_repair_wait",
                                    module(sel), clock(wait))
                            : Component.translatable("message.melmelix.hulkbuster.resupply_repair_ready",
                                    module(sel)))
                    .withStyle(ChatFormatting.AQUA), true);
            HbMoveHelpers.sound(p.serverLevel(), p.getEyePosition(), HbMoveSounds.Cue.UPLINK, 0.0F);
            return null;
        }
        if (p.isPassenger() || p.isSleeping()) {
            return null;
        }

        int sel = selected(p);
        if (sel == REPLACEMENT) { // the repaint gate
            long wait = repairWait(p);
            if (wait > 0L) {
                p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.resupply_repair_cooldown",
                        clock(wait)).withStyle(ChatFormatting.GRAY), true);
                return null;
            }
            // A replacement is refused when the suit is at 98% durability (5880) and health is
            // full, so the long repair cooldown is not burned for nothing.
            if (HulkbusterPilot.durability(p) >= 5880.0F && p.getHealth() >= p.getMaxHealth()) {
                refuse(p, "resupply_not_needed");
                return null;
            }
            // A replacement never touches the charge bank. It is gated only by repairAt, which is
            // set when the lock lands.
            return new R(this, p, sel, critical(p));
        }

        if (charges(p) <= 0) { // empty bank: say WHEN
            long next = tag(p).getLong("next");
            // The wait is shown in whole seconds, rounded up and never below 1.
            long secs = Math.max(1L, (next - p.serverLevel().getGameTime() + 19L) / 20L);
            p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.resupply_empty", secs)
                    .withStyle(ChatFormatting.GRAY), true);
            return null;
        }
        // The charge is taken up front. end() refunds it if the drop never locks.
        spend(p, -1);
        return new R(this, p, sel, List.of());
    }

    /**
     * One drop: call, eject and lock stages; the module takes effect when the
     * lock completes.
     */
    static final class R extends Run {
        final int module;
        /** The buckets a repaint will settle. */
        final List<Integer> parts;
        boolean locked;

        R(HulkbusterMove move, ServerPlayer p, int module, List<Integer> parts) {
            super(move, p);
            this.module = module;
            this.parts = parts;
        }

        private float armStrength() {
            return module == CONTAINMENT ? 1.0F : 0.0F;
        }

        /** A replacement drop restores the worn parts one clamp at a time. */
        private boolean restore() {
            return module == REPLACEMENT;
        }

        /** The tick within the lock stage at which the last clamp lands. */
        private int lastLock() {
            // A repair spaces its clamps PART_GAP ticks apart, one per bucket. Other modules
            // always use three clamps, CLAMP_GAP apart. With 7 parts, the last clamp lands at LOCK
            // + 18.
            return LOCK + (restore() ? PART_GAP * Math.max(0, parts.size() - 1) : 2 * CLAMP_GAP);
        }

        @Override
        protected boolean tick() {
            if (!p.isAlive()) {
                return false;
            }
            ServerLevel level = level();
            if (p.onGround()) {
                root();
            } else {
                drive(new Vec3(0.0, Math.max(-0.08, p.getDeltaMovement().y * 0.5), 0.0));
            }
            track(4.0F);

            if (age == 0) { // the uplink opens
                stage(CALL);
                play(HulkbusterAction.RESUPPLY_CALL, 1.0F);
                HbMoveHelpers.sound(level, p.getEyePosition(), HbMoveSounds.Cue.UPLINK, 1.0F);
            }

            switch (stage) {
                case CALL -> {
                    if (stageAge == 4) { // signal out, drop inbound
                        Vec3 palm = HbMoveHelpers.palm(this, HulkbusterAction.RESUPPLY_CALL, actionTicks(), false);
                        HulkbusterMoveFx.fx(level, 31, palm, palm.add(0, 40, 0), 0.35F);
                        HulkbusterMoveFx.fx(level, 23, palm, HulkbusterMoveFx.BLUE, 1.6F);
                        if (restore()) {
                            for (int k = 0; k < parts.size(); k++) { // one pod per bucket (x=pilot id, y=arrival tick, z=slot)
                                int part = parts.get(k);
                                // Pods for the centre-line buckets alternate sides by their index,
                                // so they do not all fall on one line.
                                double side = PART_AT[part][2] != 0.0 ? Math.signum(PART_AT[part][2]) : (k % 2 == 0 ? 1 : -1);
                                Vec3 sky = p.position().add(fwd().scale(-8.0 + 2.0 * k)).add(right().scale(5.0 * side))
                                        .add(0, 50.0 + 4.0 * k, 0);
                                HbMoveHelpers.fx(level, 81, sky, new Vec3(p.getId(), INBOUND + k * PART_GAP, 10 + part), 0.0F);
                            }
                        } else {
                            Vec3 sky = p.position().add(fwd().scale(-8.0)).add(right().scale(5.0)).add(0, 56, 0);
                            HbMoveHelpers.fx(level, 81, sky, new Vec3(p.getId(), INBOUND, module), 0.0F);
                        }
                    }
                    if (stageAge == 6) {
                        HbMoveHelpers.sound(level, p.position().add(0, 12, 0), HbMoveSounds.Cue.INBOUND, 1.0F);
                    }
                    if (stageAge >= CALL_LEN) {
                        stage(EJECT);
                        play(HulkbusterAction.RESUPPLY_EJECT, armStrength());
                    }
                }

                case EJECT -> {
                    if (stageAge == EJECT_POP && restore()) {
                        for (int part : parts) { // all the worn plates burst at once
                            Vec3 at = partAt(p, part);
                            HbMoveHelpers.fx(level, 82, at, new Vec3(p.getId(), 10 + part, 0), 1.0F);
                            HulkbusterMoveFx.fx(level, 20, at, at.subtract(p.position().add(0, at.y - p.getY(), 0))
                                    .normalize().add(0.0, 0.5, 0.0), 0.9F);
                        }
                        Vec3 c = at(0.0, 3.0, 0.0);
                        HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.EJECT, 1.0F);
                        HulkbusterMoveFx.fx(level, 28, c, new Vec3(0, 1, 0), 1.4F);
                        HulkbusterMoveFx.fx(level, 29, c, new Vec3(12.0, 6.0, 0.0), 0.35F);
                    } else if (stageAge == EJECT_POP) { // the casing bursts, the module rolls
                        Vec3 at = module == SHIELDING ? at(0.4, 3.4, 0.0) : at(0.4, 2.9, 1.7);
                        HbMoveHelpers.fx(level, 82, at, new Vec3(p.getId(), module, 0), 1.0F);
                        HbMoveHelpers.sound(level, at, HbMoveSounds.Cue.EJECT, 1.0F);
                        HulkbusterMoveFx.fx(level, 20, at, right().scale(module == SHIELDING ? 0.0 : 1.0).add(0, 0.6, 0), 1.2F);
                        HulkbusterMoveFx.fx(level, 28, at, new Vec3(0, 1, 0), 1.0F);
                        HulkbusterMoveFx.fx(level, 29, at, new Vec3(10.0, 5.0, 0.0), 0.25F);
                    }
                    if (stageAge >= EJECT_LEN) {
                        stage(LOCKING);
                        play(HulkbusterAction.RESUPPLY_LOCK, armStrength());
                    }
                }

                default -> {
                    int t = stageAge;
                    if (restore()) {
                        // k is only meaningful on ticks where the offset is an exact multiple of
                        // PART_GAP. The guard below also stops k from running past the list.
                        int k = (t - LOCK) / PART_GAP; // the part clamping THIS tick
                        if (t >= LOCK && (t - LOCK) % PART_GAP == 0 && k < parts.size()) {
                            Vec3 at = partAt(p, parts.get(k));
                            HbMoveHelpers.sound(level, at, HbMoveSounds.Cue.CLAMP,
                                    (float) k / Math.max(1, parts.size() - 1));
                            HulkbusterMoveFx.fx(level, 20, at, new Vec3(0, 1, 0), 0.6F);
                            HulkbusterMoveFx.fx(level, 23, at, HulkbusterMoveFx.BLUE, 1.4F);
                            if (k == 0) { // the seals mate on the first bucket
                                HbSoundsR243.play(level, at(0, 3.0, 0), 3, 1.2F, 1.0F);
                            }
                        }
                        // The module takes effect only here, so a run that ends before this tick
                        // leaves locked false and counts as lost.
                        if (t == lastLock()) {
                            locked = true;
                            HulkbusterMoveFx.fx(level, 29, at(0, 3.0, 0), new Vec3(10.0, 5.0, 0.0), 0.3F);
                            online(level);
                        }
                        if (t == lastLock() + 6) {
                            HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, 1.1), new Vec3(0, 1, 0), 1.0F);
                            HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, -1.1), new Vec3(0, 1, 0), 1.0F);
                        }
                        // A long repair list stretches the stage past LOCK_LEN so the final
                        // effects after lastLock still play.
                        return t < Math.max(LOCK_LEN, lastLock() + 10);
                    }
                    if (t == LOCK || t == LOCK + CLAMP_GAP || t == LOCK + 2 * CLAMP_GAP) { // contact clamps
                        Vec3 at = module == SHIELDING ? at(0.4, 3.6, 0.0) : at(1.0, 3.0, 1.6);
                        HbMoveHelpers.sound(level, at, HbMoveSounds.Cue.CLAMP, (float) (t - LOCK) / (2 * CLAMP_GAP));
                        HulkbusterMoveFx.fx(level, 20, at, new Vec3(0, 1, 0), 0.5F);
                        if (t == LOCK) {
                            HulkbusterMoveFx.fx(level, 23, at, HulkbusterMoveFx.BLUE, 2.0F);
                            HulkbusterMoveFx.fx(level, 29, at, new Vec3(10.0, 5.0, 0.0), 0.3F);
                        }
                    }
                    if (t == LOCK + 2 * CLAMP_GAP) {
                        locked = true;
                        online(level);
                    }
                    if (t == LOCK + 2 * CLAMP_GAP + 6) {
                        HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, 1.1), new Vec3(0, 1, 0), 1.0F);
                        HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, -1.1), new Vec3(0, 1, 0), 1.0F);
                    }
                    return t < LOCK_LEN;
                }
            }
            return true;
        }

        /** The lock is home: the module takes effect. */
        private void online(ServerLevel level) {
            CompoundTag t = tag(p);
            long now = level.getGameTime();
            int secs = HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_SECONDS);
            switch (module) {
                case REPLACEMENT -> {
                    // Full durability, full health, wear cleared.
                    p.setData(HulkbusterRegistry.PILOT, new HulkbusterPilot.Data(true, 6000.0F));
                    HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
                    p.heal(p.getMaxHealth());
                    t.putIntArray("wear", new int[PARTS]);
                    t.putLong("repairAt", now + REPAIR_COOLDOWN);
                }
                // Containment's duration is stored as an absolute game time. reinforced() compares
                // against it, so it needs no tick handler.
                case CONTAINMENT -> t.putLong("armUntil", now + secs * 20L);
                default -> { // shielding
                    t.putFloat("shield", (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_SHIELD));
                    t.putLong("shieldUntil", now + secs * 20L);
                    HbMoveHelpers.follow(level, 83, p.position(), p, secs * 20, 0.0, 1.0F); // shell effect while it holds
                }
            }
            HbMoveHelpers.sound(level, p.position().add(0, 3.0, 0), HbMoveSounds.Cue.ONLINE, 1.0F);
            HbMoveSet.follow(level, 47, at(0.5, 3.4, 0.0), p, 14, 0.0, 1.4F);
            if (module == REPLACEMENT) {
                p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.resupply_restored",
                        parts.size()).withStyle(ChatFormatting.AQUA), true);
            } else {
                p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.resupply_online",
                        module(module), charges(p)).withStyle(ChatFormatting.AQUA), true);
            }
        }

        @Override
        protected void end(boolean interrupted) {
            if (!locked) {
                // Only bank modules are refunded. Replacement used no charge, and its cooldown is
                // never set unless the lock landed.
                if (module != REPLACEMENT) {
                    spend(p, 1); // the drop was lost: refund the charge
                }
                // Clearing the move cooldown lets a lost drop be called again at once.
                cooldown = 0;
                HbMoveSet.fx(level(), 56, p.position(), new Vec3(p.getId(), 0.0, 0.0), 0.0F);
            }
        }

        @Override
        protected boolean recovering() {
            // Recovery starts 8 ticks after the last clamp. For bank modules that is past the last
            // clamp at LOCK + 2·CLAMP_GAP.
            return stage == LOCKING && stageAge > lastLock() + 8;
        }
    }

    // -- shielding absorbs hits; containment slows attackers ------------------

    /**
     * The shell absorbs a configured share of each incoming hit (except the
     * void) until its pool runs out.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!HulkbusterPilot.piloting(p) || event.getAmount() <= 0.0F
                || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        float pool = shield(p);
        if (pool <= 0.0F) {
            return;
        }
        // The cut never exceeds the remaining pool, so the pool lands at exactly zero instead of
        // going negative.
        float cut = Math.min(pool,
                event.getAmount() * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_SHIELD_CUT));
        event.setAmount(event.getAmount() - cut);
        CompoundTag t = tag(p);
        float left = pool - cut;
        t.putFloat("shield", left);

        ServerLevel level = p.serverLevel();
        Vec3 from = event.getSource().getSourcePosition();
        Vec3 c = p.position().add(0.0, p.getBbHeight() * 0.55, 0);
        Vec3 at = from == null ? c : c.add(from.subtract(c).normalize().scale(p.getBbWidth() * 0.6));
        HbMoveHelpers.fx(level, 87, at, new Vec3(p.getId(), 0.0, 0.0), Math.min(1.0F, cut / 60.0F));
        if (left <= 0.0F) {
            // Zeroing the expiry ends the shell at once, and the EJECT idle pose is dropped with
            // it.
            t.putLong("shieldUntil", 0L);
            HbMoveHelpers.fx(level, 82, c, new Vec3(p.getId(), 2.0, 0.0), 1.0F); // the shell bursts
            HbMoveHelpers.follow(level, 83, p.position(), p, 0, 0.0, 0.0F); // the shell effect ends
            HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.EJECT, 1.0F);
            p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.resupply_shield_down")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** A reinforced pilot's hits slow and weaken the target. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only the attacker's own reinforced state matters, and hitting yourself is ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getEntity() == p || event.getNewDamage() <= 0.0F || !reinforced(p)) {
            return;
        }
        LivingEntity e = event.getEntity();
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false, true));
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false, true));
    }

    /** A reinforced pilot takes only a fifth of the knockback. */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && reinforced(p)) {
            event.setStrength(event.getStrength() * 0.2F);
        }
    }

    public static String status(ServerPlayer p) {
        return charges(p) + "/" + HulkbusterMovesConfig.get(HulkbusterMovesConfig.RESUPPLY_CHARGES);
    }
}
