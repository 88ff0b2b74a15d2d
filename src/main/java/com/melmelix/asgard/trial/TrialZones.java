package com.melmelix.asgard.trial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cerberus's elemental floor: the ring around the arena centre is split into
 * three sectors (fire, frost, lightning), the dominant element taking half of
 * it. Each sector is printed in matching blocks and has its own hazard:
 * burning on magma, freezing and ice spikes on frost, arcs at copper plates.
 *
 * Every {@link #RELAY_EVERY} ticks, if the dominant element changed, the old
 * floor is restored and a fresh layout is printed.
 */
public final class TrialZones {

    public static final int RELAY_EVERY = 160;
    public static final int SPIKE_WARN = 24;   // frost leaves you this long to move
    public static final int SPIKE_T = 60;
    public static final int ARC_EVERY = 70;

    public enum Element {
        FIRE, FROST, LIGHTNING
    }

    /** Radius of the zoned floor around the arena centre. */
    public static int ZONE_R = 28;
    public static final float BURN_DAMAGE = 1f;      // per second, in the fire sector
    public static final float SPIKE_DAMAGE = 7f;
    public static final float ARC_DAMAGE = 5f;

    private final CerberusEntity hound;
    private Element dominant = Element.FIRE;
    private boolean laid;
    private int ticks;
    private int lastLaid = -1000;
    private int spikeAt = 80, arcAt = 60;
    private double rot; // angular offset of the sectors
    private final List<BlockPos> plates = new ArrayList<>();
    private final List<BlockPos> frostSpots = new ArrayList<>();
    private final List<double[]> spikesPending = new ArrayList<>(); // x,z,readyAt
    private final List<double[]> spikesUp = new ArrayList<>(); // x,z,downAt
    private Element laidFor;

    TrialZones(CerberusEntity hound) {
        this.hound = hound;
    }

    public Element dominant() {
        return dominant;
    }

    /** Sets the dominant element; the floor follows on the next relay. */
    void dominate(Element e) {
        if (dominant != e) dominant = e;
    }

    /** The element of the sector containing the point (x, z). */
    public Element at(double x, double z) {
        Vec3 c = centre();
        // The angle is measured from the arena centre and shifted by rot, then wrapped into [0,
        // 2π), because Java's % can return a negative value.
        double a = Math.atan2(z - c.z, x - c.x) - rot;
        a = ((a % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
        Element[] order = order();
        // The dominant element takes the first half turn (π). Each of the other two takes a
        // quarter, so the split is 50/25/25.
        if (a < Math.PI) return order[0];
        return a < Math.PI * 1.5 ? order[1] : order[2];
    }

    /** Dominant first, then the other two in declaration order. */
    private Element[] order() {
        Element[] all = Element.values();
        Element[] out = new Element[3];
        out[0] = dominant;
        int k = 1;
        // The other two elements keep enum order. With FROST dominant, for example, the order is
        // FROST, FIRE, LIGHTNING.
        for (Element e : all) if (e != dominant) out[k++] = e;
        return out;
    }

    private Vec3 centre() {
        // centred on the arena, not on the hound
        return TrialArena.centre();
    }

    void tick(ServerLevel level) {
        ticks++;
        // The floor is relaid only when more than RELAY_EVERY ticks have passed and the dominant
        // element has changed since the last lay. A change made sooner waits for the interval to
        // run out.
        if (!laid || (ticks - lastLaid > RELAY_EVERY && laidFor != dominant)) lay(level);

        if (ticks % 10 == 0) effects(level);

        // frost spikes: telegraphed at random frost spots, raised after SPIKE_WARN ticks
        if (ticks >= spikeAt && !frostSpots.isEmpty()) {
            // Three spikes are queued at a time. The same frost spot may be picked more than once.
            for (int i = 0; i < 3; i++) {
                BlockPos s = frostSpots.get(level.random.nextInt(frostSpots.size()));
                spikesPending.add(new double[]{s.getX() + 0.5, s.getZ() + 0.5, ticks + SPIKE_WARN});
            }
            // Spike volleys come 110 to 169 ticks apart, and the first one comes at tick 80.
            spikeAt = ticks + 110 + level.random.nextInt(60);
        }
        for (int i = 0; i < spikesPending.size(); i++) {
            double[] s = spikesPending.get(i);
            Vec3 at = new Vec3(s[0], centre().y, s[1]);
            // When the warning ends, the spike rises and its entry is removed. Stepping i back
            // keeps the loop on the entry that slid into this slot.
            if (ticks >= s[2]) {
                spike(level, at);
                spikesPending.remove(i);
                i--;
            } else if (ticks % 2 == 0) {
                SpiritPegasusEntity.ring(level, at.add(0, 0.1, 0), 1.3, 10,
                        new DustParticleOptions(new org.joml.Vector3f(0.6f, 0.85f, 1f), 1.0f));
                level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.3, at.z, 2, 0.4, 0.2, 0.4, 0.02);
            }
        }
        for (int i = 0; i < spikesUp.size(); i++) { // spike melts back down
            double[] s = spikesUp.get(i);
            if (ticks < s[2]) continue;
            // The spike column starts at the floor level (centre y), which is one layer above
            // where the sector blocks are printed.
            int x = (int) Math.floor(s[0]), z = (int) Math.floor(s[1]), y = (int) Math.floor(centre().y);
            for (int dy = 0; dy < 3; dy++) {
                BlockPos pos = new BlockPos(x, y + dy, z); // restore what was there
                // Each block is put back to what the scratch ledger recorded for it, not to air,
                // so whatever stood there before returns.
                TrialArena.SCRATCH.set(level, pos, TrialArena.SCRATCH.original(pos));
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, s[0], y + 1, s[1], 20, 0.5, 1.0, 0.5, 0.05);
            spikesUp.remove(i);
            i--;
        }

        // lightning arcs at a random copper plate, at jittered intervals
        if (ticks >= arcAt && !plates.isEmpty()) {
            BlockPos p = plates.get(level.random.nextInt(plates.size()));
            Vec3 at = Vec3.atCenterOf(p).add(0, 0.5, 0);
            arc(level, at);
            // After the first arc at tick 60, arcs come every 35 to 104 ticks.
            arcAt = ticks + 35 + level.random.nextInt(70);
        }

        // element ambience
        if (ticks % 4 == 0) ambience(level);
    }

    /** Restores the old floor and prints the sector blocks for the current
     *  dominant element, through the arena's scratch ledger. */
    private void lay(ServerLevel level) {
        // The old layout is restored before the new one is printed. clear also drops the plates,
        // frost spots and spikes that belonged to the previous layout.
        clear(level);
        // rot is set only on the first lay, so later relays keep the same sector boundaries and
        // only the elements change places.
        if (!laid) rot = Math.toRadians(hound.getYRot()) + Math.PI / 2; // first lay aligns to the hound's facing
        laid = true;
        laidFor = dominant;
        lastLaid = ticks;
        Vec3 c = centre();
        int y = (int) Math.floor(c.y) - 1; // the block layer under the floor
        int r = ZONE_R;
        // The seed comes from the hound's id and the current tick, so each relay scatters its
        // blackstone, ice and frost spots differently.
        java.util.Random rnd = new java.util.Random(hound.getId() * 31L + ticks);
        for (int x = (int) c.x - r; x <= (int) c.x + r; x++)
            for (int z = (int) c.z - r; z <= (int) c.z + r; z++) {
                double dx = x + 0.5 - c.x, dz = z + 0.5 - c.z, d = Math.sqrt(dx * dx + dz * dz);
                // The inner ring of radius 4.5 is never printed, which matches the safe zone in
                // effects.
                if (d > r || d < 4.5) continue; // the inner ring stays untouched
                BlockPos pos = new BlockPos(x, y, z);
                // Holes are skipped here just as in scorch, so air is never filled.
                if (level.getBlockState(pos).isAir()) continue;
                Element e = at(x + 0.5, z + 0.5);
                net.minecraft.world.level.block.state.BlockState put = null;
                double ang = Math.atan2(dz, dx);
                switch (e) {
                    case FIRE -> {
                        // magma cracks: wavy radial veins plus wavy rings,
                        // with scattered blackstone between
                        double k = Math.abs(Math.IEEEremainder(ang * 7.0 + Math.sin(d * 0.9) * 0.6, Math.PI * 2));
                        boolean crack = k < 0.18 // the radial veins
                                || Math.abs(Math.IEEEremainder(d + Math.sin(ang * 4.0) * 1.5, 7.0)) < 0.5;
                        if (crack) put = net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState();
                        else if (rnd.nextInt(14) == 0) put = net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState();
                    }
                    case FROST -> {
                        if (rnd.nextInt(5) != 0) // mostly ice, some blue
                            put = (rnd.nextInt(6) == 0
                                    ? net.minecraft.world.level.block.Blocks.BLUE_ICE
                                    : net.minecraft.world.level.block.Blocks.PACKED_ICE).defaultBlockState();
                        if (rnd.nextInt(40) == 0) frostSpots.add(pos); // these raise spikes later
                    }
                    default -> { // copper plates with channels between
                        // The plates are 2x2 squares on a 6-block grid. Only the corner block with
                        // x and z both ≡ 0 (mod 6) is recorded as an arc source.
                        boolean plate = Math.floorMod(x, 6) < 2 && Math.floorMod(z, 6) < 2;
                        if (plate) {
                            put = net.minecraft.world.level.block.Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
                            if (Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 0) plates.add(pos);
                        } else if (rnd.nextInt(10) == 0) {
                            put = net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                        }
                    }
                }
                if (put != null) TrialArena.SCRATCH.set(level, pos, put);
            }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 3f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 0.4f);
        for (net.minecraft.server.level.ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 60 * 60) com.melmelix.cinema.ScreenFx.shake(p, 14, 0.5f);
    }

    /** Restores every block the zone changed and forgets its tracked spots. */
    void clear(ServerLevel level) {
        // restore, never wipe: the scratch ledger holds the original blocks
        Vec3 c = centre();
        int y = (int) Math.floor(c.y) - 1;
        int r = ZONE_R;
        for (int x = (int) c.x - r; x <= (int) c.x + r; x++)
            for (int z = (int) c.z - r; z <= (int) c.z + r; z++)
                for (int dy = 0; dy < 4; dy++) {
                    BlockPos pos = new BlockPos(x, y + dy, z);
                    if (!TrialArena.SCRATCH.changed(pos)) continue;
                    net.minecraft.world.level.block.state.BlockState o = TrialArena.SCRATCH.original(pos);
                    // Blocks that already match their original are skipped, so restoring does not
                    // rewrite the world for no reason.
                    if (level.getBlockState(pos).equals(o)) continue;
                    TrialArena.SCRATCH.set(level, pos, o);
                }
        plates.clear();
        frostSpots.clear();
        spikesPending.clear();
        spikesUp.clear();
    }

    /** The zone's touch: burning in the fire sector, freeze buildup in the
     *  frost sector. The inner ring is exempt. */
    private void effects(ServerLevel level) {
        Vec3 c = centre();
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(ZONE_R, 3, ZONE_R), hound::foe)) {
            // effects runs every 10 ticks. Fire tops the burn up to at least 30 ticks, which
            // bridges the gap between calls, and deals damage only on ticks divisible by 20.
            if (v.getY() > c.y + 1.5) continue; // above the floor
            if (Math.hypot(v.getX() - c.x, v.getZ() - c.z) < 4.5) continue; // inner ring is safe
            switch (at(v.getX(), v.getZ())) {
                case FIRE -> {
                    v.setRemainingFireTicks(Math.max(v.getRemainingFireTicks(), 30));
                    if (ticks % 20 == 0) v.hurt(hound.damageSources().onFire(), BURN_DAMAGE);
                }
                // Frost adds 25 frozen ticks every 10 ticks, capped at 180.
                case FROST -> v.setTicksFrozen(Math.min(v.getTicksFrozen() + 25, 180));
                default -> { }
            }
        }
    }

    private void spike(ServerLevel level, Vec3 at) {
        int x = (int) Math.floor(at.x), z = (int) Math.floor(at.z), y = (int) Math.floor(at.y);
        for (int dy = 0; dy < 3; dy++) // a column of ice growing up out of the floor
            TrialArena.SCRATCH.set(level, new BlockPos(x, y + dy, z),
                    net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState());
        // The spike stays up for SPIKE_T ticks.
        spikesUp.add(new double[]{at.x, at.z, ticks + SPIKE_T});
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.6f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 1.5, at.z, 30, 0.6, 1.5, 0.6, 0.08);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(1.6, 3.0, 1.6), hound::foe)) {
            v.hurt(hound.damageSources().freeze(), SPIKE_DAMAGE);
            // Setting hurtMarked after the push sends the upward knock to the player's client.
            v.push(0, 0.8, 0);
            v.hurtMarked = true;
        }
    }

    private void arc(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.5, at.z, 25, 1.5, 1.0, 1.5, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.2f, 1.6f);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.0, 2.5, 3.0), hound::foe)) {
            v.hurt(hound.damageSources().lightningBolt(), ARC_DAMAGE);
            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 2));
            // a visible particle chain from the strike to whatever it caught
            for (int i = 0; i < 8; i++) {
                // The 8 points run from the strike toward the target's chest (position + 1),
                // stopping one step short of it.
                Vec3 q = at.add(v.position().add(0, 1, 0).subtract(at).scale(i / 8.0));
                level.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.75f, 0.4f, 1f), 1.2f),
                        q.x, q.y, q.z, 1, 0.1, 0.1, 0.1, 0);
            }
        }
    }

    /** The zone alive but not lethal: drifting embers/snow/crackles so you can
     *  read the threat from the far side of the floor. */
    private void ambience(ServerLevel level) {
        Vec3 c = centre();
        int n = 3;
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 5 + level.random.nextDouble() * (ZONE_R - 5);
            double x = c.x + Math.cos(a) * r, z = c.z + Math.sin(a) * r;
            switch (at(x, z)) {
                case FIRE -> {
                    level.sendParticles(ParticleTypes.LAVA, x, c.y + 0.2, z, 1, 0.3, 0.1, 0.3, 0);
                    level.sendParticles(ParticleTypes.SMOKE, x, c.y + 0.5, z, 1, 0.3, 0.3, 0.3, 0.01);
                }
                case FROST ->
                        level.sendParticles(ParticleTypes.SNOWFLAKE, x, c.y + 2, z, 1, 0.5, 1.0, 0.5, 0.01);
                default ->
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, c.y + 0.4, z, 1, 0.5, 0.2, 0.5, 0.02);
            }
        }
    }
}
