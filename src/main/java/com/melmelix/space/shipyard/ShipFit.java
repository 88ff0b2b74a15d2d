package com.melmelix.space.shipyard;

import com.melmelix.space.ship.ShipTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The ship's final stats: the loadout is compiled into the normal {@link ShipTier}
 * value-sets (flight, defence, energy, weapons), plus the extras a tier
 * cannot express (installed weapons, cargo size, turrets, reactor
 * derating, the rating "Lv N").
 *
 * <p>When the reactor cannot cover the modules' draw, the powered stats scale
 * with {@code supply / demand}.</p>
 */
public final class ShipFit {

    /** One installed weapon and its computed stats. */
    public record Hardpoint(int slot, ShipFrames.Mount mount, int nth, WeaponKind kind,
                            int tier, Vec3 muzzle, float damage, int cooldown, double boltSpeed) {}

    private final ShipTier frame;
    private final ShipLoadout loadout;
    private final ShipTier.Flight flight;
    private final ShipTier.Defence defence;
    private final ShipTier.Energy energy;
    private final ShipTier.Weapons weapons;
    private final java.util.List<Hardpoint> hardpoints;
    private final int rating, reactorTier, platingTier, jumpTier, cargoSlots, turrets,
            turretCooldown, miningTier, flares, missingEngines;
    private final float armour, pressureRating, powerOut, powerDraw, derate, turretDamage, jumpCost;
    private final double radarRange;

    private ShipFit(ShipLoadout l) {
        this.loadout = l;
        this.frame = l.frame();
        ShipTier f = frame;

        // ── reactor & power budget ──
        ShipModule rx = l.first(ModuleType.REACTOR);
        this.reactorTier = rx == null ? 0 : rx.tier();
        float supply = rx == null ? 0 : ModuleTables.POWER_OUT[reactorTier];
        float demand = 0f;
        for (ShipModule m : l.modules().values()) demand += ModuleTables.draw(m);
        this.powerOut = supply;
        this.powerDraw = demand;
        // With no draw the derate is 1 if any reactor is fitted and 0 otherwise; otherwise it is
        // supply over demand, capped at 1. Supply 6 against demand 8 gives 0.75.
        this.derate = demand <= 0 ? (supply > 0 ? 1f : 0f) : Math.min(1f, supply / demand);
        float dk = derate;

        // ── propulsion: fitted engines vs stock, scaled by mount coverage + derating
        List<ShipModule> engines = l.of(ShipFrames.Mount.ENGINE);
        // Floored at 1 so the coverage ratio below never divides by zero on a frame without engine
        // slots.
        int engineSlots = Math.max(1, ShipFrames.count(f, ShipFrames.Mount.ENGINE));
        // Counts the frame's actual engine slots minus the fitted engines, so a frame with no
        // engine slots reports none missing.
        this.missingEngines = ShipFrames.count(f, ShipFrames.Mount.ENGINE) - engines.size();
        int stockEng = ShipFrames.stockTier(f, ModuleType.ENGINE);
        ShipTier.Flight st = f.flight();
        // A derate of 0 stops the ship like a missing engine does, which keeps the powered terms
        // below from collapsing to zero on only some axes.
        if (engines.isEmpty() || dk <= 0f) {
            // no engines or no power → no thrust, half turn rate
            flight = new ShipTier.Flight(0, 0, 0, 0, 0, st.turn() * 0.5f, st.boostTicks(), st.boostRefillTicks());
        } else {
            double cov = (double) engines.size() / engineSlots;
            // Coverage weighs 40 % and power 50 %. Two of three engines at derate 0.5 gives (0.6 +
            // 0.4 × 0.667) × 0.75 ≈ 0.65.
            double health = (0.6 + 0.4 * cov) * (0.5 + 0.5 * dk);
            // Mean engine tier, used only for the turn-rate bonus of 5 % per tier above the stock
            // tier.
            double tk = 0; for (ShipModule m : engines) tk += m.tier(); tk /= engines.size();
            flight = new ShipTier.Flight(
                    st.airMax() * mean(engines, ModuleTables.ENG_AIR) / ModuleTables.ENG_AIR[stockEng] * health,
                    st.airBoostMax() * mean(engines, ModuleTables.ENG_AIR_BOOST) / ModuleTables.ENG_AIR_BOOST[stockEng] * health,
                    st.spaceMax() * mean(engines, ModuleTables.ENG_SPACE) / ModuleTables.ENG_SPACE[stockEng] * health,
                    st.spaceBoostMax() * mean(engines, ModuleTables.ENG_SPACE_BOOST) / ModuleTables.ENG_SPACE_BOOST[stockEng] * health,
                    st.accel() * mean(engines, ModuleTables.ENG_ACCEL) / ModuleTables.ENG_ACCEL[stockEng] * cov * dk,
                    (float) Math.max(0.3, st.turn() * (1.0 + 0.05f * (tk - stockEng))),
                    (int) Math.round((double) st.boostTicks() * mean(engines, ModuleTables.ENG_BOOST_TICKS) / ModuleTables.ENG_BOOST_TICKS[stockEng]),
                    (int) Math.round((double) st.boostRefillTicks() * mean(engines, ModuleTables.ENG_BOOST_REFILL) / ModuleTables.ENG_BOOST_REFILL[stockEng]));
        }

        // ── plating: hull + armour + pressure
        ShipTier.Defence sd = f.defence();
        ShipModule plate = l.first(ModuleType.PLATING);
        this.platingTier = plate == null ? 0 : plate.tier();
        int stockPlate = ShipFrames.stockTier(f, ModuleType.PLATING);
        // Without plating the hull keeps 40 % of a tier-1 plate's share, relative to the stock
        // plate.
        double hullF = plate == null ? 0.4 * ModuleTables.PLATE_HULL[1] / ModuleTables.PLATE_HULL[stockPlate]
                : ModuleTables.PLATE_HULL[platingTier] / ModuleTables.PLATE_HULL[stockPlate];
        this.armour = plate == null ? 0f : ModuleTables.PLATE_ARMOUR[platingTier];
        this.pressureRating = plate == null ? 0f : ModuleTables.PLATE_RATING[platingTier];

        // ── shields
        List<ShipModule> shields = l.of(ShipFrames.Mount.SHIELD);
        int shieldSlots = Math.max(1, ShipFrames.count(f, ShipFrames.Mount.SHIELD));
        // stock shield capacity: the tier's own, or a T2-scaled value
        // when the frame has no stock shield
        double stockCap = sd.shield();
        int refTier = ShipFrames.stockTier(f, ModuleType.SHIELD);
        // When the frame has no stock shield, the reference is T2's shield-to-hull ratio scaled to
        // this hull, taken as tier 2. This also keeps SHIELD_CAP from being indexed at the stock
        // tier 0.
        if (stockCap <= 0 || refTier == 0) { stockCap = ShipTier.T2.defence().shield() * sd.hull() / ShipTier.T2.defence().hull(); refTier = 2; }
        double cap = 0, rate = 0; int bestShLvl = 0;
        for (ShipModule s : shields) {
            // Each generator adds an equal share of stock capacity, scaled by its own tier against
            // the reference tier. The stock fit therefore lands exactly on the frame's own shield.
            double c = stockCap / shieldSlots * ModuleTables.SHIELD_CAP[s.tier()] / ModuleTables.SHIELD_CAP[refTier];
            // Regen is weighted by each generator's capacity; recharge delay follows the best
            // generator's tier.
            cap += c; rate += c * ModuleTables.SHIELD_RATE[s.tier()]; bestShLvl = Math.max(bestShLvl, s.tier());
        }
        this.defence = new ShipTier.Defence(
                (float) Math.max(10, sd.hull() * hullF),
                (float) cap,
                bestShLvl == 0 ? 0 : ModuleTables.SHIELD_DELAY[bestShLvl],
                (float) (rate * dk),
                (float) (sd.mend() * hullF));

        // ── energy / fuel — the reactor tier sets the fuel it runs on,
        // its tank and its burn
        ShipTier.Energy se = f.energy();
        int stockRx = ShipFrames.stockTier(f, ModuleType.REACTOR);
        if (rx == null) {
            // no reactor: stock fuel type with an empty tank
            this.energy = new ShipTier.Energy(se.fuel(), 0f, se.burn());
        } else {
            // Tiers up to 3 burn oil, tier 4 runs on battery and higher tiers on URU.
            ShipTier.Fuel fuel = reactorTier <= 3 ? ShipTier.Fuel.OIL
                    : (reactorTier == 4 ? ShipTier.Fuel.BATTERY : ShipTier.Fuel.URU);
            this.energy = new ShipTier.Energy(fuel,
                    (float) (se.tank() * ModuleTables.REACTOR_TANK[reactorTier] / ModuleTables.REACTOR_TANK[stockRx]),
                    (float) (se.burn() * ModuleTables.REACTOR_BURN[reactorTier] / ModuleTables.REACTOR_BURN[stockRx]));
        }

        // ── weapons: every hardpoint, plus the averaged weapon stats
        List<Hardpoint> hp = new ArrayList<>();
        int nGun = 0, mReserve = 0, podTier = 0, nTurret = 0, gunTier = 0, miningT = 0;
        int tCd = 0; float tDmg = 0, gDmg = 0; double gCd = 0, gBolt = 0;
        // Cooldowns are divided by this factor, so at the floor they run four times longer rather
        // than growing without bound as the derate nears 0.
        float conf = Math.max(0.25f, dk); // derating slows the weapons' cycle, floored at 25 %
        // Walks slots in global index order, so hardpoints come out in slot order.
        for (ShipFrames.Slot s : ShipFrames.slots(f)) {
            ShipModule m = l.get(s.index());
            if (m == null || m.type() != ModuleType.WEAPON) continue;
            int t = m.tier();
            switch (m.kind()) {
                case LASER, CANNON -> {
                    boolean cannon = m.kind() == WeaponKind.CANNON;
                    float dmg = ModuleTables.LASER_DMG[t] * (cannon ? 1.8f : 1f);
                    int cd = (int) Math.ceil(ModuleTables.LASER_CD[t] * (cannon ? 2 : 1) / conf);
                    double bolt = ModuleTables.LASER_SPEED[t] * (cannon ? 0.8f : 1.0f);
                    hp.add(new Hardpoint(s.index(), s.mount(), s.nth(), m.kind(), t, s.offset(), dmg, cd, bolt));
                    nGun++; gDmg += dmg; gCd += cd; gBolt += bolt; gunTier = Math.max(gunTier, t);
                }
                case MISSILE -> {
                    hp.add(new Hardpoint(s.index(), s.mount(), s.nth(), m.kind(), t, s.offset(),
                            ModuleTables.MISSILE_DMG[t], (int) Math.ceil(ModuleTables.MISSILE_RELOAD[t] / conf), 2.2));
                    mReserve += ModuleTables.MISSILE_MAG[t]; podTier = Math.max(podTier, t);
                }
                case TURRET -> {
                    int cd = (int) Math.ceil(ModuleTables.TURRET_CD[t] / conf);
                    hp.add(new Hardpoint(s.index(), s.mount(), s.nth(), m.kind(), t, s.offset(),
                            3f + t, cd, ModuleTables.LASER_SPEED[t]));
                    nTurret++; tDmg += 3f + t; tCd += cd;
                }
                case MINING -> {
                    hp.add(new Hardpoint(s.index(), s.mount(), s.nth(), m.kind(), t, s.offset(),
                            1f, (int) Math.ceil(4 / conf), 0));
                    miningT = Math.max(miningT, t);
                }
                default -> {
                }
            }
        }
        this.hardpoints = Collections.unmodifiableList(hp);
        // Turrets and mining lasers do not count here; a fit with only those reports Weapons.NONE.
        this.weapons = (nGun == 0 && mReserve == 0) ? ShipTier.Weapons.NONE : new ShipTier.Weapons(
                nGun,
                nGun == 0 ? 0 : gDmg / nGun,
                nGun == 0 ? 0 : (int) Math.round(gCd / nGun),
                nGun == 0 ? 0 : gBolt / nGun,
                mReserve,
                podTier == 0 ? 0 : ModuleTables.MISSILE_DMG[podTier],
                podTier == 0 ? 0 : ModuleTables.MISSILE_LOCK[podTier],
                podTier == 0 ? 0 : ModuleTables.MISSILE_RANGE[podTier],
                podTier == 0 ? 0 : ModuleTables.MISSILE_CONE[podTier],
                podTier == 0 ? 0 : (int) Math.ceil(ModuleTables.MISSILE_RELOAD[podTier] / conf),
                ModuleTables.AIM_ASSIST[gunTier]);
        this.turrets = nTurret;
        this.turretDamage = nTurret == 0 ? 0 : tDmg / nTurret;
        // Falls back to 14 ticks when no turret is fitted.
        this.turretCooldown = nTurret == 0 ? 14 : tCd / nTurret;
        this.miningTier = miningT;

        // ── cargo: hold size scaled by the fitted racks, snapped to rows of 9 (9..54)
        List<ShipModule> racks = l.of(ShipFrames.Mount.CARGO);
        int cargoSlotsN = Math.max(1, ShipFrames.count(f, ShipFrames.Mount.CARGO));
        int stockCargo = ShipFrames.stockTier(f, ModuleType.CARGO);
        double space = 0;
        for (ShipModule m : racks) space += f.storageSlots() / (double) cargoSlotsN
                * ModuleTables.CARGO[m.tier()] / ModuleTables.CARGO[stockCargo];
        // The small epsilon stops a sum like 17.999999 from flooring a full row away. For example,
        // 26.4 slots becomes 18.
        int rounded = (int) Math.floor(space / 9 + 1e-6) * 9;
        // Any fitted rack gives at least one row of 9 and at most 6 rows; no racks gives no hold.
        this.cargoSlots = racks.isEmpty() ? 0 : Math.min(54, Math.max(9, rounded));

        // ── jump drive
        ShipModule jd = l.first(ModuleType.JUMP_DRIVE);
        this.jumpTier = jd == null ? 0 : jd.tier();
        this.jumpCost = jd == null ? 1.0f : ModuleTables.JUMP_COST[jumpTier];

        // ── rating ("Lv N"): weighted mean of the module levels, capped by
        //    the frame
        double w = 2.0 * reactorTier + 1.5 * (engines.isEmpty() ? 0 : mean(engines))
                + 1.5 * platingTier + (shields.isEmpty() ? 0 : mean(shields));
        List<ShipModule> arms = new ArrayList<>(l.of(ShipFrames.Mount.GUN));
        arms.addAll(l.of(ShipFrames.Mount.POD));
        w += arms.isEmpty() ? 0 : mean(arms);
        // The weights sum to 7, so w / 7 is a weighted mean tier, rounded half up and clamped to
        // 1..cap. Reactor 4, engines 3, plating 3, shields 2 and arms 3 gives 23.5 / 7 ≈ 3.36,
        // which is 3.
        this.rating = Math.max(1, Math.min(ShipFrames.cap(f), (int) Math.floor(w / 7.0 + 0.5)));

        // ── sensors + decoys: a higher rating sees farther and carries more flares
        this.radarRange = 256 + 32 * rating;
        this.flares = 2 + rating / 2;
    }

    private static double mean(List<ShipModule> ms, double[] table) {
        double s = 0; for (ShipModule m : ms) s += table[m.tier()]; return s / ms.size();
    }

    private static double mean(List<ShipModule> ms) {
        double s = 0; for (ShipModule m : ms) s += m.tier(); return s / ms.size();
    }

    /** The single entry point: any loadout (stock ships included) → its final stats. */
    public static ShipFit of(ShipLoadout loadout) { return new ShipFit(loadout); }

    public ShipTier frame() { return frame; }
    public ShipLoadout loadout() { return loadout; }
    public ShipTier.Flight flight() { return flight; }
    public ShipTier.Defence defence() { return defence; }
    public ShipTier.Energy energy() { return energy; }
    public ShipTier.Fuel fuel() { return energy.fuel(); }
    public float tank() { return energy.tank(); }
    public ShipTier.Weapons weapons() { return weapons; }
    public java.util.List<Hardpoint> hardpoints() { return hardpoints; }
    public int rating() { return rating; }
    public int reactorTier() { return reactorTier; }
    public int platingTier() { return platingTier; }
    public float armour() { return armour; }
    /** Pressure rating of the fitted plating; 0 without plating. */
    public float pressureRating() { return pressureRating; }
    /** Jump-drive tier, 0 = not fitted. */
    public int jumpTier() { return jumpTier; }
    /** Jump cost of the fitted drive; 1 without one. */
    public float jumpCost() { return jumpCost; }
    /** Can the hull jump at all: a drive AND a reactor of tier 4 or higher. */
    public boolean jumpCapable() { return jumpTier > 0 && reactorTier >= 4; }
    /** The lang key explaining why the hull cannot jump — null when capable. */
    public String jumpBlock() {
        // The missing drive is reported before the reactor, so a hull lacking both shows the drive
        // reason.
        if (jumpTier == 0) return "gui.melmelix.shipyard.jump.no_drive";
        if (reactorTier < 4) return "gui.melmelix.shipyard.jump.reactor";
        return null;
    }
    public float powerOut() { return powerOut; }
    public float powerDraw() { return powerDraw; }
    /** 0..1 — the fraction every powered module is running at. */
    public float derate() { return derate; }
    /** How many of the frame's engine slots sit empty. */
    public int missingEngines() { return missingEngines; }
    public int cargoSlots() { return cargoSlots; }
    public int turrets() { return turrets; }
    public float turretDamage() { return turretDamage; }
    public int turretCooldown() { return turretCooldown; }
    public int miningTier() { return miningTier; }
    public double radarRange() { return radarRange; }
    public int flares() { return flares; }
    /**
     * Needs both a reactor and non-zero space thrust; a fitted reactor with no engines is not
     * flightworthy.
     */
    public boolean flightworthy() { return reactorTier > 0 && flight.spaceMax() > 0; }
}
