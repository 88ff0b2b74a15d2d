package com.melmelix.space.combat.client;

import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.combat.CombatSounds;
import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.HostileShipEntity;
import com.melmelix.space.combat.Sectors;
import com.melmelix.space.combat.ShipStats;
import com.melmelix.space.flight.Docking;
import com.melmelix.space.ship.ShipMissileEntity;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything the cockpit needs to know about the fight around it,
 * gathered once per client tick.
 */
public final class CombatScope {
    private CombatScope() {}

    // the kind of each contact
    public static final int HOSTILE = 0, SHIP = 1, MISSILE = 2, POD = 3;
    public record Contact(Entity entity, int type, boolean onUs) {}

    /** The ship this cockpit is driving, if we're flying one. */
    public static SpaceshipEntity ship;
    /** Everything within radar range, with what it is. */
    public static final List<Contact> CONTACTS = new ArrayList<>();
    public static int inbound;        // missiles targeting us
    public static int lockers;        // hostiles targeting us with a lock
    public static int hunters;        // hostiles targeting us
    public static int hostiles;       // total hostiles in radar range
    public static double inboundDist = -1;
    public static double range = 320;
    public static Docking.Port port;
    public static boolean harbour;
    public static float threat;
    public static Faction faction = Faction.PIRATE;
    /** Adventure sites within radar range. */
    public static final List<AdSites.Site> SITES = new ArrayList<>();

    private static int beep, tone;
    private static boolean hadHostiles;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Counters and the contact list are rebuilt from scratch every tick, so consumers never
        // see values from a previous tick.
        CONTACTS.clear();
        hostiles = hunters = lockers = inbound = 0;
        inboundDist = -1;
        SpaceshipEntity s = (p != null && p.getVehicle() instanceof SpaceshipEntity v) ? v : null;
        ship = s;
        if (s == null || mc.level == null) {
            // With no piloted ship the cached port, sites and threat are cleared, and resetting
            // hadHostiles lets the contact sting sound again on re-entry.
            port = null; SITES.clear(); harbour = false; threat = 0; hadHostiles = false;
            return;
        }
        range = ShipStats.radarRange(s);
        Vec3 at = s.position();
        int me = s.getId(), self = p.getId();
        // The query box is a cube, so squared distance trims its corners back to a true sphere.
        double r2 = range * range;
        // sort everything alive in radar range into contacts, counting
        // what is aimed at us (the ship or its pilot)
        for (Entity e : mc.level.getEntities(s, new AABB(at, at).inflate(range),
                candidate -> candidate.isAlive())) {
            double d = e.distanceToSqr(at);
            if (d > r2) continue;
            if (e instanceof HostileShipEntity h) {
                // A hostile counts as targeting us if it is aimed at either the ship or the pilot
                // riding it.
                boolean on = h.targetId() == me || h.targetId() == self;
                // Dying hostiles still appear as contacts but are left out of every count.
                if (!h.dying()) {
                    hostiles++;
                    if (on) {
                        hunters++;
                        if (h.flag(4)) lockers++;
                    }
                }
                CONTACTS.add(new Contact(e, HOSTILE, on));
            } else if (e instanceof SpaceshipEntity) {
                CONTACTS.add(new Contact(e, SHIP, false));
            } else if (e instanceof ShipMissileEntity m) {
                boolean on = m.targetId() == me || m.targetId() == self;
                if (on) {
                    inbound++;
                    double dist = Math.sqrt(d);
                    // inboundDist starts at -1 as "none yet" and ends as the distance to the
                    // closest missile aimed at us.
                    inboundDist = inboundDist < 0 ? dist : Math.min(inboundDist, dist);
                }
                CONTACTS.add(new Contact(e, MISSILE, on));
            } else if (e instanceof ItemEntity item && item.isCurrentlyGlowing() && item.isNoGravity()) {
                // pods: glowing items without gravity
                CONTACTS.add(new Contact(e, POD, false));
            }
        }
        // port every 10 ticks (5 while none is known), sites every 40
        // (10 while empty), harbour, threat and faction every 20
        if (s.tickCount % 10 == 0 || (port == null && s.tickCount % 5 == 0))
            port = s.inSpace() ? Docking.nearest(mc.level, at, mc.level.getGameTime(), 2500) : null;
        if (s.tickCount % 40 == 0 || (SITES.isEmpty() && s.tickCount % 10 == 0)) {
            SITES.clear();
            if (s.inSpace()) AdSites.near(at.x, at.z, range, SITES);
        }
        if (s.tickCount % 20 == 0) {
            harbour = s.inSpace() && Docking.inHarbour(mc.level, at);
            threat = Sectors.threat(mc.level, at);
            faction = Sectors.faction(at.x, at.z);
        }
        if (inbound > 0) {
            // the warning beeps faster as the nearest missile closes
            int every = (int) Math.max(3, Math.min(12, inboundDist / 12));
            if (++beep >= every) {
                beep = 0;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(CombatSounds.MISSILE_WARNING.get(), 1, 0.7f));
            }
        } else {
            // Lock tones are muted while missiles are inbound; the missile warning takes priority.
            beep = 100; // next inbound missile sounds immediately
            if (lockers > 0) {
                // The lock tone repeats every 16 ticks; resetting to 100 makes it sound on the
                // first tick of a new lock.
                if (++tone >= 16) {
                    tone = 0;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(CombatSounds.LOCK_WARNING.get(), 1, 0.55f));
                }
            } else tone = 100;
        }
        // contact sting when hostiles first appear in radar range
        if (hostiles > 0 && !hadHostiles) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(CombatSounds.CONTACT.get(), 1, 0.6f));
        }
        hadHostiles = hostiles > 0;
    }
}
