/*
 * Routes each SbNet.Ev to the caster's shield or Ikonn effect, chosen by the event kind. Start
 * kinds 1 and 10 retire any effect already registered for the caster, then register the new one
 * both in its per-caster map (ArtsFx.SHIELDS or IkonnFx.ALL) and in ArtsFx.EFFECTS. Other kinds
 * look up the current effect and forward to it, doing nothing to it when none exists. Hand and
 * body visuals need the caster's Player to resolve and the start not to be late.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.arts.SbNet;
import com.melmelix.mystic.arts.ShieldArt;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client sink for shield and Ikonn events: keeps one {@link ShieldFx} and one
 * {@link IkonnFx} per caster. A start event replaces any stale effect; later
 * events update the current one.
 */
public final class SbFx {

    private SbFx() {}

    /**
     * Without a loaded level nothing is done. A null player still gets its effects created; only
     * the cast animation and gesture visuals are skipped.
     */
    public static void event(SbNet.Ev m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Player p = ArtsFx.player(m.caster());
        float now = ArtsFx.now();
        if (p != null) CastAnim.watch(p);

        switch (m.kind()) {
            case 1 -> {
                ShieldFx old = ArtsFx.SHIELDS.remove(m.caster()); // replace a stale shield
                if (old != null) old.dead = true;
                // Here b packs bit 0 as late, bits 1-2 as a two-bit value and bit 3 as a flag:
                // b=11 (binary 1011) gives late, (11>>1)&3 = 1, and bit 3 set. The position is
                // passed only for tier 3.
                boolean late = (m.b() & 1) != 0;
                ShieldFx s = new ShieldFx(m.caster(), now, m.seed(), late,
                        m.a(), m.a() == 3 ? m.pos() : null, (m.b() >> 1) & 3, (m.b() & 8) != 0);
                ArtsFx.SHIELDS.put(m.caster(), s);
                ArtsFx.EFFECTS.add(s);
                if (p != null && !late) {
                    CastAnim.release(p, 3);
                    // a burst and flash between the hands
                    Vec3 at = HandAnchors.between(p, 0.0F);
                    ArtsFx.burst(at, 16, 0.24F, 0.14F, 0);
                    ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, at, 0.9F, 5.0F));
                    Vec3 right = ShieldArt.rightOf(p.getYRot());
                    // sparks sprayed out to the right and to the left
                    ArtsFx.spray(at, right.scale(0.22), 10, 0.5F, 8.0F, 0.07F, 1.0F);
                    ArtsFx.spray(at, right.scale(-0.22), 10, 0.5F, 8.0F, 0.07F, 1.0F);
                }
            }
            case 4 -> {
                ShieldFx s = ArtsFx.SHIELDS.get(m.caster());
                if (s != null) s.end(now, m.a());
            }
            case 5 -> {
                ShieldFx s = ArtsFx.SHIELDS.get(m.caster());
                boolean sphere = (m.b() & 4) != 0;
                // keep a live shield that already matches tier and shape; otherwise replace it
                if (s == null || s.dead || s.endAt >= 0
                        || s.tier != m.a() || s.sphere != sphere) {
                    if (s != null) s.dead = true;
                    ShieldFx k = new ShieldFx(m.caster(), now, m.seed(), true,
                            m.a(), m.a() == 3 ? m.pos() : null, m.b() & 3, sphere);
                    ArtsFx.SHIELDS.put(m.caster(), k);
                    ArtsFx.EFFECTS.add(k);
                }
            }
            case 2 -> {
                ShieldFx s = ArtsFx.SHIELDS.get(m.caster());
                // b is in tenths: b=25 passes 2.5.
                if (s != null) s.hit(now, m.a(), m.pos(), m.b() / 10F);
            }
            case 3 -> {
                ShieldFx s = ArtsFx.SHIELDS.get(m.caster());
                if (s != null) s.shatter(now, m.a());
            }

            case 10 -> {
                IkonnFx old = IkonnFx.ALL.remove(m.caster());
                if (old != null) old.dead = true;
                // a packs bits 0-3, bits 4-11 and bit 12 as late: a=0x1234 gives 4, 0x23 and late
                // set. dx above 0.5 becomes a boolean, and dy is truncated to an int.
                boolean late = ((m.a() >> 12) & 1) != 0;
                IkonnFx f = new IkonnFx(m.caster(), now, m.b(), m.a() & 0xF,
                        (m.a() >> 4) & 0xFF, m.seed(), late, m.dx() > 0.5F, (int) m.dy(), m.dz());
                IkonnFx.ALL.put(m.caster(), f);
                ArtsFx.EFFECTS.add(f);
                if (p != null && !late) {
                    // a burst and flash at the caster's body
                    CastAnim.release(p, 20);
                    Vec3 at = p.position().add(0, p.getBbHeight() * 0.60, 0);
                    ArtsFx.burst(at, 12, 0.20F, 0.12F, 0);
                    ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, at, 1.1F, 6));
                }
            }
            case 11 -> {
                IkonnFx f = IkonnFx.ALL.get(m.caster());
                if (f != null) f.end(now, m.a());
            }
            case 12 -> {
                IkonnFx f = IkonnFx.ALL.get(m.caster());
                if (f != null) f.volley(now, m.a());
                // a small burst and flash at the volley's position
                ArtsFx.burst(m.pos(), 8, 0.18F, 0.12F, 0);
                ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, m.pos(), 0.7F, 4));
            }
            case 13 -> {
                IkonnFx f = IkonnFx.ALL.get(m.caster());
                // Only b equal to -2 sets the flag.
                if (f != null) f.pop(now, m.a(), m.b() == -2);
            }
            // Unknown kinds are ignored.
            default -> {}
        }
    }
}
