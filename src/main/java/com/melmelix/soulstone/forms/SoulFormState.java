package com.melmelix.soulstone.forms;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossNames;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.soulstone.HarmBudget;
import com.melmelix.soulstone.SoulStoneEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * State shared by every soul form.
 */
public final class SoulFormState {

    /** Players further than this from the form's home do not count as its fighters. */
    public static final double REACH = 112.0;

    private final LivingEntity owner;
    private final SoulForm form;
    private UUID worm;
    private Vec3 home;
    private int missing;
    private boolean done;

    /** Everything this form has conjured, by UUID. */
    private final List<UUID> minions = new ArrayList<>();

    public final SoulBlocks blocks = new SoulBlocks();

    public final ServerBossEvent bar;

    public static final float HIT_CAP = 25.0f;
    public static final float SECOND_CAP = 18.0f;

    private final HarmBudget harm = new HarmBudget(HIT_CAP, SECOND_CAP);

    public SoulFormState(LivingEntity owner, SoulForms.Form f) {
        this.owner = owner;
        // Every owner must also implement SoulForm, or this cast throws.
        this.form = (SoulForm) owner;
        this.bar = new TintedBossEvent(
                Component.translatable(f.barKey()),
                BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.NOTCHED_10)
                .palette(BossNames.P_SOUL_STONE);
        this.bar.setVisible(false); // hidden until the form shows it
        // Darkening applies only while the bar is visible and shown to a player.
        this.bar.setDarkenScreen(true);
    }

    /* ---- identity ------------------------------------------------------ */

    void bind(SoulStoneEntity w, Vec3 at) {
        // Only the UUID is kept, so a stone that unloads or is removed is simply looked up as
        // missing.
        this.worm = w == null ? null : w.getUUID();
        this.home = at;
    }

    /** Limit a drop in health through the harm budget. */
    public float limit(float now, float health) {
        // Without a level there is no clock for the budget, so the drop passes unlimited.
        if (owner.level() == null) return health;
        return harm.limit(owner.level().getGameTime(), now, health,
                BossFights.groupHealth(owner));
    }

    public Vec3 home() {
        // Falls back to the current position until bind sets a home.
        return this.home != null ? this.home : owner.position();
    }

    public SoulStoneEntity worm() {
        if (worm == null || !(owner.level() instanceof ServerLevel level)) return null;
        return level.getEntity(worm) instanceof SoulStoneEntity w && !w.isRemoved() ? w : null;
    }

    /** The fight this form is keyed to: its own, or its stone's. */
    public BossFights.Fight fight() {
        BossFights.Fight f = BossFights.of(owner);
        if (f == null) {
            SoulStoneEntity w = worm();
            f = w == null ? null : BossFights.of(w);
        }
        return f;
    }

    /** Living, non-exempt players within REACH of home; when there is a fight, only
     *  its fighters. */
    public List<ServerPlayer> fighters() {
        if (!(owner.level() instanceof ServerLevel level)) return List.of();
        // A form with no fight counts every nearby player; with one, only its fighters.
        BossFights.Fight f = fight(); // captured once; null when there is no fight
        Vec3 c = home();
        return level.getPlayers(p -> p.isAlive()
                && !BossFights.exempt(p)
                && (f == null || f.isFighter(p))
                && p.position().distanceToSqr(c) < REACH * REACH);
    }

    public ServerPlayer nearest() {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : fighters()) {
            double d = p.distanceToSqr(owner);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /**
     * Called first by every form's server tick. Calls the form off once its stone has
     * been missing for longer than the grace period. Returns whether the form should
     * act this tick.
     */
    public boolean tick() {
        if (done || !(owner.level() instanceof ServerLevel level)) return false;
        SoulStoneEntity w = worm();
        // Counts only when a stone was bound and is now gone; with no stone bound the form acts
        // freely.
        if (worm != null && w == null) {
            // With a grace of 40, the form is called off on the 41st tick in a row without its
            // stone.
            if (++missing > SoulForms.WORM_GRACE) { callOff(); return false; }
        } else {
            missing = 0;
            if (w != null && BossFights.of(owner) == null) {
                // join the stone's fight
                SoulForms.register(owner, w);
            }
        }
        // put back raised blocks whose time is up
        blocks.tick(level, level.getServer().getTickCount());
        // forget minions that are dead or gone
        minions.removeIf(id -> {
            Entity found = level.getEntity(id);
            return !(found instanceof Entity e) || !e.isAlive();
        });
        // Adds new fighters every tick; players who leave range stay on the bar until unseen.
        for (ServerPlayer p : fighters()) bar.addPlayer(p);
        return true;
    }

    /**
     * Track something this form made, so it is cleared away with the form.
     */
    public void minion(Object o) {
        // Anything other than an Entity is ignored and not tracked.
        if (o instanceof Entity e) {
            SoulMarks.mark(e);
            minions.add(e.getUUID());
            BossFights.Fight f = fight();
            if (f != null) f.minion(e);
            if (e instanceof Mob m) {
                // a conjured mob never despawns on its own
                m.setPersistenceRequired();
            }
        }
    }

    public int minionCount(Class<?> kind) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        int n = 0;
        for (UUID id : minions) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive() && kind.isInstance(e)) n++;
        }
        return n;
    }

    /** Everything conjured that is still alive. */
    public List<Entity> minions() {
        List<Entity> out = new ArrayList<>();
        if (!(owner.level() instanceof ServerLevel level)) return out;
        for (UUID id : minions) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive()) out.add(e);
        }
        return out;
    }

    /**
     * Put back everything this form touched: its minions are discarded and the
     * blocks it placed are restored.
     */
    public void cleanUp() {
        if (!(owner.level() instanceof ServerLevel level)) return;
        Iterator<UUID> it = minions.iterator();
        while (it.hasNext()) {
            Entity e = level.getEntity(it.next());
            // Removed from the list before discard, so every id is dropped even for entities no
            // longer found.
            it.remove();
            if (e != null && !e.isRemoved()) {
                level.sendParticles(SoulTint.dust(1.6f),
                        e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                        20, e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0);
                // Discarding drops no loot and fires no death handling.
                e.discard(); // discarded, not killed
            }
        }
        blocks.restoreAll(level);
        // Blocks are restored before the form releases what it holds.
        form.releaseAll();
    }

    /**
     * End the form without a defeat: clean up and vanish.
     */
    public void callOff() {
        // done guards all three endings, so cleanup and the stone's notice happen at most once.
        if (done) return;
        done = true;
        cleanUp();
        bar.removeAllPlayers();
        bar.setVisible(false);
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(SoulTint.dust(2.2f),
                    owner.getX(), owner.getY() + form.sphereHeight(), owner.getZ(),
                    60, form.sphereRadius() * 0.4, form.sphereRadius() * 0.4,
                    form.sphereRadius() * 0.4, 0.05);
        }
        owner.discard();
    }

    /**
     * Beaten: clean up, tell the stone, and vanish.
     */
    public void defeated() {
        if (done) return;
        done = true;
        cleanUp();
        bar.removeAllPlayers();
        bar.setVisible(false);
        SoulStoneEntity w = worm();
        // Tells the stone only while it is still present; a missing stone gets no notice.
        if (w != null) w.formDefeated(form.soulForm());
        owner.discard();
    }

    /** Died outright: clean up and tell the stone, leaving the body to die. */
    public void killed() {
        if (done) return;
        done = true;
        cleanUp();
        bar.removeAllPlayers();
        bar.setVisible(false);
        SoulStoneEntity w = worm();
        if (w != null) w.formDefeated(form.soulForm());
    }

    public boolean done() { return done; }

    public void removed() {
        // A form that already ended has cleaned up; this covers unloads and other removals.
        if (!done) {
            // removed before the form finished — put the world back
            cleanUp();
            bar.removeAllPlayers();
        }
    }

    /* ---- bar plumbing ---------------------------------------------------- */

    public void bar(boolean show, String key, float progress) {
        bar.setVisible(show);
        if (key != null) bar.setName(Component.translatable(key));
        // Progress is clamped to 0 to 1 because health ratios can drift past either end.
        bar.setProgress(Math.max(0f, Math.min(1f, progress)));
    }

    public void seenBy(ServerPlayer p, ServerBossEvent theirs) {
        // the soul bar replaces whatever the shared bar would have shown
        if (theirs != null) theirs.removePlayer(p);
        bar.addPlayer(p);
    }

    public void unseenBy(ServerPlayer p) {
        bar.removePlayer(p);
    }
}
