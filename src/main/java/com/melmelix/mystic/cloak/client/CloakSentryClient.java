package com.melmelix.mystic.cloak.client;

import com.melmelix.client.LowPerf;
import com.melmelix.mystic.cloak.CloakConfig;
import com.melmelix.mystic.cloak.CloakSentry;
import com.melmelix.mystic.cloak.CloakSentryEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client glue: which sims belong to which sentry right now, and
 * the per-tick push of state into them. */
public final class CloakSentryClient {
    /** One loose free simulation bound to one sentry. */
    static final class Loose {
        /**
         * Each sentry entity has one Loose, keyed by entity id in LOOSE.
         */
        final CloakLoose c = new CloakLoose();
        /** Follow origin this tick and last, and the sentry's
         * position last tick. */
        net.minecraft.world.phys.Vec3 origin, originO, lastPos;
        /** Entity id the origin follows (-1 = none, MIN = unseen). */
        int follow = Integer.MIN_VALUE;
        /** Owner entity id of the sentry. */
        int owner = -1;
        /** Last horizontal heading of travel, in degrees. */
        float travelYaw;
        /** Set on first tick, when a worn cloak's sim is taken over. */
        boolean started;
        /** since + state the home capture below is keyed to. */
        long homeSince = Long.MIN_VALUE;
        int homeState = -1;
        /** Home path shape from the entity, and the offset from the
         * sim to the path that fades out along it. */
        final double[] hp0 = new double[3];
        final double[] hc = new double[6];
        final double[] corr = new double[3];
        double hs0;
        /** Last point on the home path. */
        double lx, ly, lz;
        /** Landing particles spawned. */
        boolean landed;
    }

    private static final Map<Integer, Loose> LOOSE = new HashMap<>();

    private CloakSentryClient() {
    }

    static Loose get(Entity e) {
        return LOOSE.get(e.getId());
    }

    static void clear() {
        LOOSE.clear();
    }

    /** Drop sims whose entity is no longer a sentry in the level. */
    static void prune() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            LOOSE.clear();
            return;
        }
        // Ids are only ever removed here, in removed, or by clear. Sims for sentries that vanish
        // without removed remain until this pass runs.
        LOOSE.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof CloakSentryEntity));
    }

    /** True when this entity hangs wrapped in a sentry's hold right
     * now; gates the held pose in CloakPose. */
    static boolean wrapped(Entity e) {
        for (Map.Entry<Integer, Loose> en : LOOSE.entrySet()) {
            Loose l = en.getValue();
            // The first three ticks of a hold are skipped. The wrapped pose then holds for the
            // rest of states 3 and 9, and in other holding states only while t is below 6.
            if (l.follow == e.getId() && CloakLoose.holding(l.c.state) && l.c.t > 3) {
                return l.c.state == 3 || l.c.state == 9 || l.c.t < 6;
            }
        }
        return false;
    }

    /** Players, and entities whose renderer uses a humanoid model. */
    private static boolean humanoid(Entity e) {
        if (e instanceof Player) {
            return true;
        }
        EntityRenderer<?> r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
        return r instanceof LivingEntityRenderer<?, ?> lr && lr.getModel() instanceof HumanoidModel;
    }

    /** Mirror a sentry's replicated state into its sim and step it.
     * The sim lives relative to a follow origin: the held entity,
     * the owner while homing, or the sentry itself. */
    static void tick(CloakSentryEntity e) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // owner and clientDetach are refreshed every tick, so the ownership mark stays current
        // even after the entry is rebuilt.
        final Loose l = LOOSE.computeIfAbsent(e.getId(), id -> new Loose());
        l.owner = e.ownerId();
        com.melmelix.mystic.cloak.CloakSentry.clientDetach(e.ownerId(), e.getId());
        final int st = e.state();
        final int t = e.stateTicks();
        final Entity owner = mc.level.getEntity(e.ownerId());
        final Entity target = e.targetId() >= 0 ? mc.level.getEntity(e.targetId()) : null;
        final boolean hold = CloakLoose.holding(st);
        // States 9 and 10 hold the owner, and the other holding states hold the target. Outside a
        // hold, states 6 to 8 follow the owner when it is loaded; otherwise the sentry follows
        // nothing.
        final Entity follow = hold ? (st != 9 && st != 10 ? target : owner) //
                : (st == 6 || st == 7 || st == 8) && owner != null ? owner : null;
        final boolean home = follow != null && !hold;
        final Vec3 o = follow != null ? follow.position() : e.position();
        final int fid = follow == null ? -1 : follow.getId();
        final CloakLoose c = l.c;
        // First tick: start both origins at the current origin, so the first move is zero instead
        // of a jump from null.
        if (l.origin == null) {
            l.originO = o;
            l.origin = o;
            l.lastPos = e.position();
            l.travelYaw = e.getYRot();
            if (home) {
                //  already homing: start from the sentry's real offset
                Vec3 d = e.position().subtract(o);
                c.ox = c.oxO = (float) d.x;
                c.oy = c.oyO = (float) d.y;
                c.oz = c.ozO = (float) d.z;
            }
        }
        //  follow target changed: rebase the sim onto the new origin
        if (fid != l.follow && l.follow != Integer.MIN_VALUE) {
            Vec3 d = l.origin.subtract(o);
            c.rebase((float) d.x, (float) d.y, (float) d.z);
            l.originO = o;
            l.origin = o;
        }
        l.follow = fid;
        final Vec3 move = o.subtract(l.origin);
        l.originO = l.origin;
        l.origin = o;
        //  remember the last real heading of the sentry itself
        final Vec3 mv = e.position().subtract(l.lastPos);
        l.lastPos = e.position();
        double speed = mv.length();
        // Movement under 0.02 blocks per tick keeps the old heading, so jitter does not spin the
        // cloak.
        if (mv.horizontalDistanceSqr() > 0.0004) {
            l.travelYaw = (float) Math.toDegrees(Math.atan2(-mv.x, mv.z));
        }
        float yaw;
        if (hold) {
            //  holds on the owner follow the owner's body
            yaw = st != 9 && st != 10
                    ? e.holdYaw() : owner instanceof LivingEntity le ? le.yBodyRot : e.holdYaw();
        } else if (CloakLoose.flying(st)) {
            //  free flight trails its heading; following the owner it
            //  takes the owner's body yaw
            yaw = l.travelYaw;
            if (follow != null && owner instanceof LivingEntity le) {
                yaw = le.yBodyRot;
            }
        } else if (owner instanceof LivingEntity le) {
            yaw = le.yBodyRot;
        } else {
            yaw = e.getYRot();
        }
        //  measure the held entity's bounds when the hold starts
        final Entity held = hold ? follow : null;
        // Bounds are re-measured at the start of states 3 and 9, and once per hold otherwise;
        // holdSet is cleared when the hold ends.
        if ((held != null && (st == 3 || st == 9) && t <= 1) || //
            held != null && !c.holdSet) {
            float w = held.getBbWidth(), h = held.getBbHeight();
            boolean human = humanoid(held);
            c.holdHuman = human;
            c.holdW = w * 0.5F;
            c.holdH = h;
            //  humanoids are held at the shoulders; low, wide bodies
            //  are held lying along their width
            c.holdShoulder = human ? h * 0.78F : h * 0.85F;
            // Bodies not humanoid and no taller than 1.6 times their width are laid flat. A pig
            // 0.9 wide and 0.9 tall lies; a 0.6 by 1.95 mob does not.
            c.holdLie = !human && h <= w * 1.6F;
            c.holdLong = c.holdLie ? w * 0.75F : w * 0.5F;
            c.holdSet = true;
        }
        if (!hold) {
            c.holdSet = false;
        }
        //  flare grows as the sentry closes within 3 blocks of its target
        float flare = 0;
        if (st == 2 && target != null) {
            double d = e.position().distanceTo(target.position().add(0, target.getBbHeight() * 0.55, 0));
            // Flare rises linearly from 0 at 3 blocks to 1 at contact, aimed at 55% of the
            // target's height.
            flare = d < 3.0 ? (float) (1.0 - d / 3.0) : 0;
        }
        c.path = false;
        if (home) {
            float bodyYaw = owner instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
            double sp = homeTick(mc, e, l, t, o, move);
            speed = sp + 0.25 * move.length();
            //  late on the path the cloak faces with the owner's body
            yaw = c.pathK > 0.6F ? bodyYaw : l.travelYaw;
            //  flares out toward the end of the path
            flare = c.pathK > 0.8F ? 0.6F * (c.pathK - 0.8F) / 0.2F : 0;
        }
        c.inState = st;
        c.inT = t;
        c.mx = (float) move.x;
        c.my = (float) move.y;
        c.mz = (float) move.z;
        c.wantYaw = yaw;
        c.speed = (float) speed;
        c.flare = flare;
        // NaN means "no ground"; a grounded follow origin puts the floor at the origin's height.
        c.ground = follow != null && follow.onGround() ? 0.0F : Float.NaN;
        c.substeps = LowPerf.on() ? 2 : CloakConfig.clothSubsteps();
        c.gravity = (float) CloakConfig.clothGravity();
        c.drag = (float) CloakConfig.clothDrag();
        c.life = (float) CloakConfig.clothLife();
        if (!l.started) {
            l.started = true;
            CloakAnim worn = owner == null ? null : CloakRenderer.worn(owner.getId());
            if (worn != null && !home) {
                //  take over the worn cloak's sim, moved from the owner
                //  into this origin's frame (sim units of 0.9375 / 16 blocks)
                c.yaw = c.yawO = owner instanceof LivingEntity le ? le.yBodyRot : yaw;
                Vec3 d = owner.position().subtract(o);
                // takeOver runs before the copy, so c.sim holds the worn state; it is copied to
                // tmp and then back shifted by d. 0.05859375 is 0.9375 / 16 blocks per sim unit.
                c.takeOver(worn.sim, worn.scale);
                if (c.sim.ready) {
                    CloakSim tmp = new CloakSim();
                    tmp.copyFrom(c.sim, 0.0F, 0.0F, 0.0F);
                    c.sim.copyFrom(tmp, (float) d.x / 0.05859375F, (float) d.y / 0.05859375F,
                            (float) d.z / 0.05859375F);
                }
            } else {
                c.yawO = yaw;
                c.yaw = yaw;
            }
        }
        c.tick();
    }

    /** Evaluate the home path at this tick's eased progress and steer
     * the sim along it, spawning trail and landing particles. The
     * shape is re-captured whenever the entity's since or state
     * changes; the sim's offset from the new path fades out along
     * it. Returns the distance moved along the path this tick. */
    private static double homeTick(Minecraft mc, CloakSentryEntity e, Loose l, int t, Vec3 o, Vec3 move) {
        CloakLoose c = l.c;
        int n = e.homeTicks();
        double[] q = new double[3];
        // t + 1 so that the first tick already moves; ease gets (t + 1) / n, which is 1 at t = n -
        // 1.
        double s = com.melmelix.mystic.cloak.CloakSwoop.ease((t + 1.0) / n);
        // Re-capture whenever since or state changes, not only once, so a server re-plan
        // mid-flight is picked up.
        if (l.homeSince != e.since() || l.homeState != e.state()) {
            l.homeSince = e.since();
            l.homeState = e.state();
            e.homeShape(l.hp0, l.hc);
            //  measure where the sim is against the new path and carry
            //  the difference, fading it out as the path completes
            l.hs0 = Math.min(s, 0.999);
            com.melmelix.mystic.cloak.CloakSwoop.at(l.hp0, l.hc, l.hs0, q);
            l.corr[0] = c.ox - q[0];
            l.corr[1] = c.oy - q[1];
            l.corr[2] = c.oz - q[2];
            l.lx = c.ox;
            l.ly = c.oy;
            l.lz = c.oz;
            l.landed = false;
        }
        com.melmelix.mystic.cloak.CloakSwoop.at(l.hp0, l.hc, s, q);
        // Correction fades linearly from full at hs0 to zero at s = 1. For example, hs0 = 0.5 and
        // s = 0.75 gives fade 0.5.
        double fade = 1.0 - Math.min(1.0, Math.max(0.0, (s - l.hs0) / (1.0 - l.hs0)));
        double x = q[0] + l.corr[0] * fade;
        double y = q[1] + l.corr[1] * fade;
        double z = q[2] + l.corr[2] * fade;
        double dx = x - l.lx, dy = y - l.ly, dz = z - l.lz;
        l.lx = x;
        l.ly = y;
        l.lz = z;
        c.path = true;
        c.px = (float) x;
        c.py = (float) y;
        c.pz = (float) z;
        c.pathK = (float) s;
        if (dx * dx + dz * dz > 0.0004) {
            l.travelYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        double sp = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (mc.level != null) {
            boolean low = LowPerf.on();
            // Seeded by id and game time, so the same sentry draws the same offsets within a tick.
            java.util.Random r = new java.util.Random(e.getId() * 31L + e.level().getGameTime());
            double cx = o.x + x, cy = o.y + y + 1.25, cz = o.z + z;
            if (s < 0.97 && (!low || (t & 1) == 0)) {
                //  sparks trailing behind the cloak; low settings
                //  spawn fewer, every other tick
                int k = low ? 1 : 2;
                double wx = move.x + dx, wy = move.y + dy, wz = move.z + dz;
                for (int i = 0; i < k; i++) {
                    double f = r.nextDouble();
                    mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            cx - wx * f + (r.nextDouble() - 0.5) * 0.5, cy - wy * f + (r.nextDouble() - 0.5) * 0.6,
                            cz - wz * f + (r.nextDouble() - 0.5) * 0.5, -wx * 0.05, -wy * 0.05, -wz * 0.05);
                }
            } else if (s >= 0.97 && !l.landed) {
                //  one ring of sparks on arrival
                l.landed = true;
                for (int i = 0; i < (low ? 3 : 7); i++) {
                    double angle = r.nextDouble() * Math.PI * 2.0;
                    mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, o.x + Math.cos(angle) * 0.45, o.y + 1.35,
                            o.z + Math.sin(angle) * 0.45, move.x * 0.5 + Math.cos(angle) * 0.12, move.y * 0.5 + 0.05,
                            move.z * 0.5 + Math.sin(angle) * 0.12);
                }
            }
        }
        return sp;
    }

    /** True while the cloak flies its home path close around the
     * follow origin (within 0.9 blocks horizontally). */
    static boolean onCamera(Loose l, float partial) {
        CloakLoose c = l.c;
        if (!c.path || !CloakLoose.flying(c.state)) {
            return false;
        }
        float x = c.oxO + (c.ox - c.oxO) * partial;
        float y = c.oyO + (c.oy - c.oyO) * partial;
        float z = c.ozO + (c.oz - c.ozO) * partial;
        // 0.80999994 is 0.9 squared as a float, so this is within 0.9 horizontally, and between
        // -1.6 and 1.4 vertically.
        return x * x + z * z < 0.80999994F && y < 1.4F && y > -1.6F;
    }

    /** Entity going away: retire its sim and give the cloak back to
     * the owner. When the sim ended near the owner at full size, its
     * state is handed to the worn cloak so it continues seamlessly. */
    static void removed(CloakSentryEntity e) {
        // Attach runs before every early return, so the owner gets the cloak back even when the
        // sim is discarded.
        Loose l = LOOSE.remove(e.getId());
        CloakSentry.clientAttach(e.ownerId(), e.getId());
        Minecraft mc = Minecraft.getInstance();
        if (l == null || mc.level == null || l.origin == null) {
            return;
        }
        Entity owner = mc.level.getEntity(e.ownerId());
        // Hand-off only happens within 2.5 blocks of the owner and with size k within 0.15 of 1;
        // otherwise the worn cloak starts fresh.
        if (owner == null || owner.position().distanceTo(l.origin) > 2.5 || Math.abs(l.c.k - 1.0F) > 0.15F) {
            return;
        }
        Vec3 d = l.origin.subtract(owner.position());
        // The offset is in blocks, divided by the sim scale s to convert it into sim units.
        CloakRenderer.reattach(owner.getId(), l.c.sim, (float) d.x / l.c.s, (float) d.y / l.c.s, (float) d.z / l.c.s);
    }
}
