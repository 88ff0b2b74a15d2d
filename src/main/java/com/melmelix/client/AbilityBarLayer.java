/*
 * Draws the ability bar on the right edge of the HUD once per frame, as a layer of the game's
 * layered GUI drawing. `render` picks the shown bar from `GauntletWheel.bars`, using
 * `ClientState.bar` as a wrapped index and `ClientState.scroll` as the first entry to show. It
 * then draws five slots in turn: a ring, an icon from `drawIcon`, cooldown and uptime overlays,
 * lock curtains and a label from `label`. Above the slots go the badge from `drawBadge`, the
 * meters and the switch pips. A complete draw records its screen span and a timestamp in the
 * static volatile fields, and `shownNow` reads those to tell whether the bar is currently on
 * screen. Shader colour and blending are global render state, so every tinted blit is followed by
 * a reset to opaque white.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.earth10005.StoneSilence;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.panther.Kinetic;
import com.melmelix.power.PurpleStorm;
import com.melmelix.storm.Weapon;
import com.melmelix.time.TimeEffects;
import com.melmelix.xgene.XGene;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The ability bar: five ability slots stacked on the right edge of the
 * screen, scrolled through the shown bar's entries, with the bar's badge
 * above them and pips for switching when several bars are available.
 */
public class AbilityBarLayer implements LayeredDraw.Layer {

    /**
     * Side of one square slot in GUI pixels; with GAP the slot pitch is 26, so five slots span
     * 5*24 + 4*2 = 128.
     */
    private static final int SLOT = 24;
    private static final int GAP = 2;
    private static final int MARGIN = 6;

    /** The on-screen span of the bar and its badge, and when it was
     *  last drawn (read from other threads, hence {@code volatile}). */
    public static volatile int shownLeft, shownTop, shownBottom;
    /**
     * Zero means the bar has never been drawn; `shownNow` treats that as not shown.
     */
    public static volatile long shownAt;

    /**
     * Created lazily on the first MARK1 or SUIT badge draw that needs it, then reused on every
     * later frame.
     */
    private static ItemStack MARK1_ICON;

    /** Whether the bar was drawn within the last quarter-second. */
    public static boolean shownNow() {
        // Example: drawn at 10000 ms, this is true at 10249 and false at 10250. `render` only
        // stamps `shownAt` after a full draw, so hiding the GUI, opening a screen, a cinematic or
        // having no bars makes this turn false within 250 ms.
        return shownAt != 0 && net.minecraft.Util.getMillis() - shownAt < 250;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Returning here skips the timestamp at the end, so `shownNow` lapses while the GUI is
        // hidden or a screen is open.
        if (player == null || mc.options.hideGui || mc.screen != null) return;
        if (ClientCinematic.active()) return;

        List<HeldAbilities.Bar> bars = GauntletWheel.bars(player);
        if (bars.isEmpty()) return;
        // `floorMod` keeps the index in range whatever `ClientState.bar` holds; with 3 bars, -1
        // maps to 2 and 4 maps to 1.
        int barIndex = Math.floorMod(ClientState.bar(), bars.size());
        HeldAbilities.Bar bar = bars.get(barIndex);
        List<GauntletData.Entry> abilities = bar.entries();
        net.minecraft.world.item.ItemStack src = bar.source();
        // Only Stormbreaker bars carry a weapon. A null weapon selects the default colours, trims
        // and icons in `entryColour`, `durationBar` and `drawIcon`, and skips the weapon mastery
        // lock.
        Weapon weapon = bar.kind() == HeldAbilities.Kind.STORMBREAKER
                ? Weapon.of(src) : null;
        // Index of the entry shown in the top slot; slot i shows entry offset + i.
        int offset = ClientState.scroll(abilities.size());
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Offline dims every slot of the bar. That happens for a suit bar the suit hooks report as
        // offline, or for any bar that `StoneSilence` mutes.
        boolean offline = (bar.kind() == HeldAbilities.Kind.SUIT
                && SuitFxHooks.isOffline(player)) || StoneSilence.mutes(player, bar);

        int barH = 5 * SLOT + 4 * GAP;                  // 128px of squares
        // Right-aligned with a 6px margin; a 480-wide GUI gives x = 450.
        int x = g.guiWidth() - MARGIN - SLOT;
        // Vertically centred; a 270-high GUI gives top = (270 - 128) / 2 = 71.
        int top = (g.guiHeight() - barH) / 2;
        // one dark panel behind all five slots
        g.fill(x - 3, top - 3, x + SLOT + 3, top + barH + 3, 0x66000000);

        // Starts at the panel's left edge and moves left with each label drawn, so `shownLeft`
        // covers the widest label.
        int leftmost = x - 3;
        for (int i = 0; i < 5; i++) {
            // Each slot sits 26px below the previous one.
            int y = top + i * (SLOT + GAP);
            int slot = offset + i;
            // Slots past the end of the list stay empty and get the neutral ring and a grey key
            // hint.
            GauntletData.Entry entry = slot < abilities.size()
                    ? abilities.get(slot) : null;
            // Zero means inactive. Any other value is an ability-specific readout that `drawIcon`
            // and `label` interpret.
            int state = entry == null ? 0 : ClientAbilityState.state(entry.ability());

            // white edge = an active ability
            if (state != 0 && entry.ability() != GemAbility.POWER_UP)
                g.fill(x - 1, y - 1, x + SLOT + 1, y + SLOT + 1, 0xFFFFFFFF);
            // entry-coloured edge ring, or neutral for empty slots
            int color;
            // OR-ing in 0xFF000000 forces the entry colour to be fully opaque.
            if (entry == null) color = 0xFF3A3A3A;
            else color = 0xFF000000 | WeaponBarColours.entryColour(weapon,
                    entry.ability(), entry.color());
            // an ability needing another gem shows that gem's colour,
            // with the entry colour on the top and left edges
            GemType combo = entry == null ? null : entry.ability().requires();
            // Only when the ability requires a gem other than the entry's own type.
            if (combo != null && combo != entry.type()) {
                // The whole square takes the required gem's colour first. The two 1px strips that
                // follow repaint the top and left edges in the entry colour.
                g.fill(x, y, x + SLOT, y + SLOT, 0xFF000000 | combo.shownColor());
                g.fill(x, y, x + SLOT - 1, y + 1, color);
                g.fill(x, y, x + 1, y + SLOT - 1, color);
            } else {
                g.fill(x, y, x + SLOT, y + SLOT, color);
            }
            // The near-opaque dark interior is inset by 1px, so only a 1px ring of the colours
            // above stays visible.
            g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0xDD141414);

            if (entry != null) {
                // A 16px icon offset by 4 sits centred in the 24px slot.
                drawIcon(g, mc, entry.ability(), weapon, state, x + 4, y + 4, partial);
                // on a rider bar the Spirit Timer may own this slot's face
                boolean reading = bar.kind() == HeldAbilities.Kind.RIDER
                        && com.melmelix.rider.moves.kit1.client.SpiritTimer
                        .barSlot(g, mc, entry.ability(), x, y, SLOT, partial);
                // recharge sweep: the dark overlay shrinks as the ability
                // comes back; the Spirit Timer replaces both sweep and
                // countdown on its slot
                float cd = reading ? 0
                        : ClientAbilityState.cooldownPercent(entry.ability(), partial);
                if (cd > 0) {
                    // The dark band covers the top rise pixels of the 22px interior; a cooldown of
                    // 0.5 gives 11px.
                    int rise = (int) ((SLOT - 2) * cd);
                    g.fill(x + 1, y + 1, x + SLOT - 1, y + 1 + rise, 0xAA000000);
                }
                // Skipped when the Spirit Timer drew on the slot, since it supplies its own
                // readout.
                if (!reading) countdown(g, mc, entry.ability(), x, y, partial);
                // iron suits: each slot gets its battery readout
                if (bar.kind() == HeldAbilities.Kind.SUIT)
                    com.melmelix.ironman.suitfx.hud.client.HaloBattery.slot(
                            g, mc.font, player, entry.ability(), x, y, SLOT);
                // Draws nothing unless the ability has a running timed toggle.
                durationBar(g, entry.ability(), weapon, x, y, partial);

                // weakened rider moves: a strength bar along the slot's bottom
                if (bar.kind() == HeldAbilities.Kind.RIDER
                        && com.melmelix.rider.moves.RiderUnlocks
                        .weakened(player, entry.ability())) {
                    // The bright part's width is strength times 22px, so a strength of 0.5 fills
                    // 11px.
                    float dim = com.melmelix.rider.moves.RiderUnlocks
                            .strength(player, entry.ability());
                    // A dark 2px track along the slot's bottom edge, with the bright strength part
                    // drawn over it next.
                    g.fill(x + 1, y + SLOT - 3, x + SLOT - 1, y + SLOT - 1,
                            0xAA1A0A08);
                    g.fill(x + 1, y + SLOT - 3,
                            x + 1 + Math.round((SLOT - 2) * dim), y + SLOT - 1,
                            0xFFC0501C);
                }
                // mastery locks per bar kind
                com.melmelix.serum.mastery.SerumUnlock lock =
                        bar.kind() == HeldAbilities.Kind.SERUM
                        && com.melmelix.serum.mastery.SerumMastery
                                .locks(player, entry.ability())
                        ? com.melmelix.serum.mastery.SerumUnlock
                                .of(entry.ability()) : null;
                // Like the serum lock, this applies only on its own bar kind, and holds the unlock
                // whose percent the label shows.
                com.melmelix.gamma.mastery.GammaUnlock gLock =
                        bar.kind() == HeldAbilities.Kind.GAMMA
                        && com.melmelix.gamma.mastery.GammaMastery
                                .locks(player, entry.ability())
                        ? com.melmelix.gamma.mastery.GammaUnlock
                                .of(entry.ability()) : null;
                // Checked only when a weapon is present, that is on Stormbreaker bars.
                com.melmelix.storm.mastery.WeaponUnlock wLock =
                        weapon != null && com.melmelix.storm.mastery
                                .WeaponMastery.locks(player, weapon,
                                        entry.ability())
                        ? com.melmelix.storm.mastery.WeaponUnlock
                                .of(weapon, entry.ability()) : null;
                // The panther lock both mutes the slot and takes first place in the label.
                com.melmelix.panther.PantherUnlock pLock =
                        bar.kind() == HeldAbilities.Kind.PANTHER
                        && com.melmelix.panther.PantherMastery
                                .locks(player, entry.ability())
                        ? com.melmelix.panther.PantherUnlock
                                .of(entry.ability()) : null;
                // Muted gathers every reason an ability can't be used right now; it only dims the
                // slot and greys its label.
                boolean muted = pLock != null
                        || com.melmelix.flashback.FlashbackPowers
                                .forbids(player, entry.ability())
                        || com.melmelix.helicarrier.HubPeace
                                .mutes(player, entry.ability())
                        || com.melmelix.power.suppress.PowerSuppression
                                .blocks(player, bar, entry.ability());
                // an optic ability without a visor: muted, and the slot says so
                boolean noVisor = bar.kind() == HeldAbilities.Kind.XGENE
                        && com.melmelix.xgene.optic.OpticBlast
                                .needsVisor(player, entry.ability());
                // A missing visor also mutes the slot, but it changes the label text as well.
                muted |= noVisor;
                // quantum abilities other than the suit itself need the suit on
                muted |= bar.kind() == HeldAbilities.Kind.QUANTUM
                        && entry.ability() != GemAbility.QUANTUM_SUIT
                        && !com.melmelix.quantum.belt.QuantumBelt
                                .suited(player);
                // A quantum ability the quantum bar reports as locked is muted even while the suit
                // is on.
                muted |= bar.kind() == HeldAbilities.Kind.QUANTUM
                        && com.melmelix.quantum.belt.QuantumBar
                                .locked(player, entry.ability());
                // Rider abilities the rider bar refuses are dimmed the same way.
                muted |= bar.kind() == HeldAbilities.Kind.RIDER
                        && com.melmelix.rider.RiderBar
                                .refuses(player, entry.ability());
                // a dark curtain over the slot: offline, locked or muted
                if (offline || lock != null || gLock != null
                        || wLock != null || muted)
                    g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1,
                            0xAA202428);
                // an open sub-menu owns the slot in place of the name
                if (com.melmelix.client.SubMenuClient.openFor(entry.ability())) {
                    // The sub-menu takes the label's place, so `leftmost` is not widened for this
                    // slot.
                    com.melmelix.client.SubMenuClient.render(
                            g, mc, x, y, SLOT, entry.color(), partial);
                } else {
                    // Label precedence: panther lock, serum lock, gamma lock, weapon lock, missing
                    // visor, then the normal name from `label`. Each lock label carries its unlock
                    // percent.
                    Component name = pLock != null
                            ? Component.translatable("hud.melmelix.serum_mastery.locked",
                                    pLock.percent())
                            : lock != null
                            ? Component.translatable(
                                    "hud.melmelix.serum_mastery.locked",
                                    lock.percent())
                            : gLock != null
                            ? Component.translatable(
                                    "hud.melmelix.gamma_mastery.locked",
                                    gLock.percent())
                            : wLock != null
                            ? Component.translatable(
                                    "hud.melmelix.gamma_mastery.locked",
                                    wLock.percent())
                            : noVisor
                            ? Component.translatable("hud.melmelix.optic.needs_visor")
                            : label(entry.ability(), state);
                    // The label is right-aligned to end 8px left of the slot; with x = 450 and a
                    // 40px label it starts at 402.
                    int w = mc.font.width(name);
                    // Records the leftmost drawn pixel for `shownLeft`.
                    leftmost = Math.min(leftmost, x - GAP - 6 - w);
                    g.drawString(mc.font, name, x - GAP - 6 - w, y + 8,
                            offline || lock != null || gLock != null
                                    || wLock != null || muted
                                    ? 0xFF808890 : 0xFFFFFFFF, true);
                }
            }

            // the key hint — tied to the key, not the ability
            Component key = ModKeys.ABILITY[i].getTranslatedKeyMessage();
            // Push and pop keep the translate and scale from leaking into later draws.
            g.pose().pushPose();
            // The anchor is near the slot's bottom-right corner. Z 200 lifts the text above the
            // item icons drawn in the slot.
            g.pose().translate(x + SLOT - GAP, y + SLOT - 8, 200);
            g.pose().scale(0.75f, 0.75f, 1f);
            // Drawing at minus the text width in scaled space right-aligns the key name on the
            // anchor point.
            g.drawString(mc.font, key, -mc.font.width(key), 0,
                    entry == null ? 0xFF777777 : 0xFFFFFF55, true);
            g.pose().popPose();
        }

        // ---- the bar's badge with its meters, and pips for switching
        //      bars when there are several
        int bannerY = top - (offset > 0 ? 38 : 28);
        // The badge sits 28px above the slots, or 38px when scrolled, so that the up arrow drawn
        // at top - 13 has room. SLOT * 5 / 12 is 10, so the badge panel is 20px wide and centred
        // on cx.
        int cx = x + SLOT / 2;
        g.fill(cx - SLOT * 5 / 12, bannerY - 2, cx + SLOT * 5 / 12,
                bannerY + 18, 0x66000000);
        // cx - 8 centres the 16px badge icon over the slot column.
        drawBadge(g, player, bar, cx - 8, bannerY, partial);
        // The mastery meter runs under the badge across the panel's 20px width (SLOT * 5 / 6).
        com.melmelix.client.BarMeters.drawMastery(
                g, player, bar, cx - SLOT * 5 / 12, bannerY + 17, SLOT * 5 / 6);
        com.melmelix.client.BarMeters.drawCharge(
                g, player, bar, x, top, barH);
        com.melmelix.client.BarMeters.drawCounts(
                g, player, bar, cx + 9, bannerY + 15);
        // The switch arrows and pips appear only when more than one bar is available.
        if (bars.size() > 1) {
            g.drawString(mc.font, "◀", cx - SLOT * 5 / 12 - 9, bannerY + 4,
                    0xFFFFFFFF, true);
            g.drawString(mc.font, "▶", cx + SLOT * 5 / 12 + 3, bannerY + 4,
                    0xFFFFFFFF, true);
            // Each pip is 3px wide with a 1px gap; three bars give 11px, centred on cx.
            int pipsW = bars.size() * 4 - 1;
            for (int p = 0; p < bars.size(); p++) {
                int px = cx - pipsW / 2 + p * 4;
                // The current bar's pip shows that bar's colour at full alpha; the others are
                // translucent white.
                int col = p == barIndex ? 0xFF000000 | barColor(bars.get(p))
                        : 0x88FFFFFF;
                g.fill(px, bannerY + 20, px + 3, bannerY + 22, col);
            }
        }
        // cx - 21 reaches past the left switch arrow at cx - 19, so the span includes it even when
        // no label is wider.
        shownLeft = Math.min(leftmost, cx - 21);
        shownTop = bannerY - 2;
        // 14px below the slots covers the down arrow drawn at top + barH + 5, which is about 9px
        // tall.
        shownBottom = top + barH + 14;
        // Stamped only after the whole bar is drawn, so `shownNow` counts complete draws only.
        shownAt = net.minecraft.Util.getMillis();
        // The up arrow shows when entries are scrolled above the top slot.
        if (offset > 0)
            g.drawCenteredString(mc.font, "▲", x + SLOT / 2, top - GAP - 11,
                    0xFFFFFFFF);
        // The down arrow shows when entries lie past the fifth slot; seven entries at offset 0
        // give 5 < 7, so it shows.
        if (offset + 5 < abilities.size())
            g.drawCenteredString(mc.font, "▼", x + SLOT / 2,
                    top + barH + GAP + 3, 0xFFFFFFFF);

    }

    // Remaining uptime of a timed toggle, drawn as a shrinking bar along
    // the slot's bottom — full when it turns on, draining to empty.
    // The weapon trim (or blue) while plenty remains, orange below 600
    // ticks, and blinking red/white through the last 200 ticks. Abilities
    // without a timed toggle draw nothing here.
    private static void durationBar(GuiGraphics g, GemAbility ability, Weapon weapon,
                                    int x, int y, float partial) {
        // Zero or less means the ability has no timed toggle; left is then 0 and nothing is drawn.
        int total = ClientAbilityState.timedToggle(ability);
        float left = total <= 0 ? 0 : ClientAbilityState.holdTicksLeft(ability, partial);
        if (left <= 0) return;
        // Example: a total of 1200 with 300 left gives frac 0.25 and w = round(22 * 0.25) = 6.
        float frac = Mth.clamp(left / total, 0f, 1f);
        int x0 = x + 1, x1 = x + SLOT - 1, y1 = y + SLOT - 1;
        // Kept to at least 1px while any time remains, so a nearly spent toggle stays visible.
        int w = Math.max(1, Math.round((x1 - x0) * frac));
        int colour;
        // Example: 700 ticks left uses the trim or blue, 400 uses orange, and 150 blinks.
        if (left > 600) {
            // blue by default; a weapon's bar wears that weapon's trim
            colour = 0xFF000000 | (weapon == null ? 0x5AB4FF : WeaponBarColours.trim(weapon));
        } else if (left > 200) colour = 0xFFFFB040;
        else {
            // blink: flip between red and white every 5 ticks
            boolean on = ((int) ((left + partial) / 5f) % 2) == 0;
            // The blink colour depends on the parity of (left + partial) / 5. For 12.5 the
            // quotient floors to 2, which is even, so red; for 7.5 it floors to 1, so white.
            colour = on ? 0xFFFF4040 : 0xFFFFFFFF;
        }
        // A dark 2px track spans the full width, and the coloured remaining part is drawn over it
        // from the left.
        g.fill(x0, y1 - 2, x1, y1, 0xAA000000);
        g.fill(x0, y1 - 2, x0 + w, y1, colour);
    }

    private static String clock(float ticks) {
        // Ticks round up to whole seconds, then format as m:ss; 1830 ticks is 91.5s, which becomes
        // 92 and reads "1:32".
        int secs = Mth.ceil(ticks / 20f);
        return (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
    }

    // The countdown drawn in the slot's corner — a hold's remaining
    // uptime or a spent ability's recovery. Seconds ("38", "9"), or
    // minutes once it's a minute or longer ("2m") so it fits the slot.
    private static void countdown(GuiGraphics g, Minecraft mc, GemAbility ability,
                                  int x, int y, float partial) {
        // A running hold takes precedence; the cooldown is only read when no hold is running.
        float hold = ClientAbilityState.holdTicksLeft(ability, partial);
        float cool = hold > 0 ? 0 : ClientAbilityState.cooldownTicksLeft(ability, partial);
        float ticks = hold > 0 ? hold : cool;
        if (ticks <= 0) return;
        int secs = Mth.ceil(ticks / 20f);
        // Example: 760 ticks gives "38", while 2500 ticks gives 125s, which rounds up to "3m".
        // Minutes round up as well as seconds.
        String text = secs >= 60 ? Mth.ceil(secs / 60f) + "m" : String.valueOf(secs);
        g.pose().pushPose();
        // The countdown goes in the bottom-left corner at z 200, opposite the key hint in the
        // bottom-right.
        g.pose().translate(x + 2, y + SLOT - 8, 200);
        g.pose().scale(0.75f, 0.75f, 1f);
        // pale yellow while held, white while recovering
        g.drawString(mc.font, text, 0, 0, hold > 0 ? 0xFFFFE040 : 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    /** The trim colour of each bar, shown on its pip. */
    private static int barColor(HeldAbilities.Bar bar) {
        // Returns plain RGB; the caller adds the alpha. As a switch expression over the enum with
        // no default, it must name every kind, so adding a kind fails to compile until it gets a
        // colour here.
        return switch (bar.kind()) {
            case STORMBREAKER -> WeaponBarColours.trim(Weapon.of(bar.source()));
            case GAUNTLET -> 0xC48CFF;
            case STONE -> bar.gem().shownColor();
            case COPTER -> 0xFACC26;
            case EYE -> 0x2FD65A;
            case MARK1 -> 0x7FD4FF;
            case SUIT -> 0x62C8FF;
            case SERUM -> 0x2EA6D0;
            case GAMMA -> 0xA6E22E;
            case XGENE -> XGene.color(bar.source());
            case QUANTUM -> 0xD8343A;
            case HULKBUSTER -> 0xE8503A;
            case RIDER -> 0xFF6A1A;
            case MYSTIC -> 0xFFA526;
            case PANTHER -> 0x9B5CFF;
        };
    }

    private static ResourceLocation tex(String n) {
        // Builds the mod-namespaced path textures/gui/ability/<name>.png. `drawBadge` and
        // `drawIcon` also call this per frame for textures not held in fields.
        return MelmeLixMod.id("textures/gui/ability/" + n + ".png");
    }

    private static final ResourceLocation FLOW_GLOW = tex("time_flow_glow");
    private static final ResourceLocation SUN = tex("day_shift_sun");
    private static final ResourceLocation MOON = tex("day_shift_moon");
    private static final ResourceLocation FREEZE_ICE = tex("time_freeze_ice");
    private static final ResourceLocation WEATHER_CLEAR = tex("weather_clear");
    private static final ResourceLocation WEATHER_RAIN = tex("weather_rain");
    private static final ResourceLocation WEATHER_STORM = tex("weather_storm");
    private static final ResourceLocation ACTIVE_GLOW = tex("active_glow");

    private static final ResourceLocation TORNADO = tex("tornado");
    private static final ResourceLocation TSUNAMI = tex("tsunami");

    // the storm's mode sits in the state's thousands; when off, the
    // client's selected mode is used
    private static boolean stormTsunami(int state) {
        // The thousands hold the mode and the rest holds the strength; state 2075 is mode 2
        // (tsunami) at 75%, as `label` prints it.
        int mode = state != 0 ? state / 1000 : PurpleStorm.CLIENT_MODE;
        return mode == 2;
    }

    // Icons are 16×16; halos are 20×20 so they frame the icon by 2px.
    private static final ResourceLocation BAR_GAUNTLET = MelmeLixMod.id("textures/gui/ability/bar_gauntlet.png");
    private static final ResourceLocation BAR_GAUNTLET_HALO = MelmeLixMod.id("textures/gui/ability/bar_gauntlet_halo.png");

    private static final ResourceLocation BAR_STORM = MelmeLixMod.id("textures/gui/ability/bar_stormbreaker.png");
    private static final ResourceLocation BAR_STORM_HALO = MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_halo.png");
    private static final ResourceLocation[] BAR_STORM_BOLTS = {
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_0.png"),
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_1.png"),
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_2.png")};

    // Pixel positions of each gem socket in the 16×16 gauntlet icon.
    private static final int[][][] GAUNTLET_SOCKETS = {
            {{7, 8}, {8, 8}, {7, 9}, {8, 9}},
            {{4, 6}, {5, 6}},
            {{6, 6}, {7, 6}},
            {{8, 6}, {9, 6}},
            {{10, 6}, {11, 6}},
            {{2, 8}, {3, 8}},
    };

    // gem ordinal → its socket in GAUNTLET_SOCKETS
    private static final int[] SOCKET_OF = {
            2, 0, 3, 1, 5, 4};

    /** Blend a colour toward white (k 0–1). */
    private static int lighten(int rgb, float k) {
        // Each channel moves fraction k of its distance to 255, and alpha is dropped. 0x204080 at
        // k 0.5 becomes 0x8F9FBF.
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r += (int) ((255 - r) * k);
        gr += (int) ((255 - gr) * k);
        b += (int) ((255 - b) * k);
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * The shown bar's badge: its icon over a pulsing halo, animated per
     * bar kind and drawn fresh each frame.
     */
    private static void drawBadge(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int y, float partial) {
        // Time in ticks, including the partial tick, so every pulse below animates smoothly
        // between ticks.
        float t = player.tickCount + partial;
        // Blending is on for translucent halos. Each case resets the shader colour to white before
        // leaving, and blending is switched off at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        switch (bar.kind()) {
            case STORMBREAKER -> {
                boolean mj = bar.source().getItem() instanceof com.melmelix.storm.MjolnirItem;
                // The halo's alpha swings between 0.2 and 1.0.
                RenderSystem.setShaderColor(1f, 1f, 1f, 0.6f + 0.4f * Mth.sin(t * 0.3f));
                // Mjolnir and Stormbreaker sources share this case but pick their own halo, icon
                // and bolt textures.
                g.blit(WeaponBarColours.halo(Weapon.of(mj),
                        mj ? tex("bar_mjolnir_halo") : BAR_STORM_HALO), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.blit(mj ? tex("bar_mjolnir") : BAR_STORM, x, y, 0, 0, 16, 16, 16, 16);
                // the bolts animate over three frames, tinted per weapon
                int frame = (int) (t / 3f) % BAR_STORM_BOLTS.length;
                // The frame is floor(t / 3) mod 3, so each bolt frame holds for 3 ticks and the
                // cycle repeats every 9.
                LightningColours.blitBolts(g, mj
                        ? tex("bar_mjolnir_bolts_" + frame) : BAR_STORM_BOLTS[frame],
                        x, y, mj ? LightningColours.mjolnir() : LightningColours.stormbreaker());
            }
            case GAUNTLET -> {
                net.minecraft.world.item.ItemStack g0 = bar.source();
                RenderSystem.setShaderColor(1f, 1f, 1f, 0.6f + 0.4f * Mth.sin(t * 0.12f));
                g.blit(BAR_GAUNTLET_HALO, x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // A burned gauntlet's icon is tinted a dark brown-grey. The reset that follows
                // keeps the gem sockets in their true colours.
                if (GauntletData.isBurned(g0)) RenderSystem.setShaderColor(0.45f, 0.36f, 0.32f, 1f);
                // a burned gauntlet is drawn darkened
                g.blit(GauntletColours.texture(BAR_GAUNTLET), x, y, 0, 0, 16, 16, 16, 16);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // Only gems actually held light their sockets; `SOCKET_OF` maps a gem's ordinal to
                // its pixel group.
                for (GemType gem : GemType.values()) if (GauntletData.hasGem(g0, gem)) {
                    int rgb = gem.shownColor();
                    // Ranges 0 to 1; the phase offset of 1.7 per ordinal keeps the gems from
                    // pulsing together.
                    float breathe = 0.5f + 0.5f * Mth.sin(t * 0.18f + gem.ordinal() * 1.7f);
                    // each socket's first pixel glints toward white
                    int[][] pts = GAUNTLET_SOCKETS[SOCKET_OF[gem.ordinal()]];
                    for (int pi = 0; pi < pts.length; pi++) {
                        // The first pixel of each socket is lifted 35% to 75% toward white as it
                        // breathes; the rest keep the gem colour.
                        int c = pi == 0 ? lighten(rgb, 0.35f + 0.4f * breathe) : rgb;
                        int px = pts[pi][0], py = pts[pi][1];
                        // Lights a single 1×1 pixel at the socket position inside the icon.
                        g.fill(x + px, y + py, x + px + 1, y + py + 1, 0xFF000000 | c);
                    }
                }
            }
            case STONE -> {
                GemType gem = bar.gem();
                RenderSystem.setShaderColor(1f, 1f, 1f,
                        0.6f + 0.4f * Mth.sin(t * 0.15f + gem.ordinal()));
                // The halo and icon texture names come from the gem's id and pass through
                // `StoneTextures.of` with the gem.
                g.blit(StoneTextures.of(gem, tex("bar_" + gem.id() + "_halo")),
                        x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.blit(StoneTextures.of(gem, tex("bar_" + gem.id())),
                        x, y, 0, 0, 16, 16, 16, 16);
                // periodic sparkle
                float sp = (t * 0.04f + gem.ordinal() * 0.37f) % 1f;
                // sp cycles from 0 to 1 every 25 ticks, and the glint shows only in the first
                // quarter, about 6 ticks. Its alpha follows sin from 0 up to 0.8 and back to 0;
                // the ordinal offset staggers the stones.
                if (sp < 0.25f) {
                    RenderSystem.setShaderColor(1f, 1f, 1f,
                            Mth.sin(sp * 4f * Mth.PI) * 0.8f);
                    g.blit(tex("bar_stone_glint"), x, y, 0, 0, 16, 16, 16, 16);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                }
            }
            case EYE -> {
                // A green-tinted halo; the source item itself serves as the icon.
                RenderSystem.setShaderColor(0.6f, 1.0f, 0.7f, 0.6f + 0.4f * Mth.sin(t * 0.12f));
                g.blit(tex("bar_time_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case COPTER -> {
                RenderSystem.setShaderColor(1f, 1f, 1f, 0.6f + 0.4f * Mth.sin(t * 0.2f));
                g.pose().pushPose();
                // Translating to the icon's centre makes the rotation turn about it; the 20px halo
                // is then drawn at -10,-10 and spins 3° per tick.
                g.pose().translate(x + 8, y + 8, 0);
                g.pose().mulPose(com.mojang.math.Axis.ZP.rotationDegrees(t * 3f));
                g.blit(tex("bar_thanoscopter_halo"), -10, -10, 0, 0, 20, 20, 20, 20);
                g.pose().popPose();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.blit(tex("thanoscopter"), x, y, 0, 0, 16, 16, 16, 16);
            }
            case MARK1 -> {
                // a flickering halo in the reactor's tint
                float rp = 0.75f + 0.2f * Mth.sin(t * 0.17f)
                        + 0.05f * Mth.sin(t * 1.3f);
                float[] tint = com.melmelix.ironman.suit
                        .client.ReactorColours.tint();
                // The tint comes from the reactor colours. The alpha flickers around 0.75, between
                // about 0.5 and 1.0.
                RenderSystem.setShaderColor(tint[0], tint[1], tint[2], rp);
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // Needs the registered arc reactor item, so it is built on first use here rather
                // than at class load.
                if (MARK1_ICON == null) MARK1_ICON = new net.minecraft.world.item
                        .ItemStack(com.melmelix.ironman.workshop.Workshop.ARC_REACTOR.get());
                g.renderItem(MARK1_ICON, x, y);
            }
            case SUIT -> {
                // a flickering blue halo
                float hp = 0.8f + 0.15f * Mth.sin(t * 0.17f)
                        + 0.05f * Mth.sin(t * 1.3f);
                RenderSystem.setShaderColor(0.45f, 0.8f, 1.0f, hp);
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // a recall band shows itself; anything else the arc reactor
                if (bar.source().getItem() instanceof
                        com.melmelix.ironman.suitfx.deploy.RecallBandItem) {
                    // A recall band source is drawn as its own item; every other suit source shows
                    // the shared arc reactor stack.
                    g.renderItem(bar.source(), x, y);
                } else {
                    if (MARK1_ICON == null) MARK1_ICON = new net.minecraft.world.item
                            .ItemStack(com.melmelix.ironman.workshop.Workshop.ARC_REACTOR.get());
                    g.renderItem(MARK1_ICON, x, y);
                }
            }
            case SERUM -> {
                // a slow pulsing blue halo
                float sp = 0.65f + 0.3f * Mth.sin(t * 0.12f);
                // The alpha swings between 0.35 and 0.95.
                RenderSystem.setShaderColor(0.25f, 0.7f, 0.9f, sp);
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case GAMMA -> {
                // a throbbing green halo
                float gp = 0.6f + 0.3f * Mth.sin(t * 0.21f)
                        + 0.1f * Mth.sin(t * 0.9f);
                // Two sine terms make an uneven throb between about 0.2 and 1.0.
                RenderSystem.setShaderColor(0.65f, 0.89f, 0.18f, gp);
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case XGENE -> {
                // the halo pulses in the source's own X-gene colour
                int cmp = XGene.color(bar.source());
                float xp = 0.6f + 0.3f * Mth.sin(t * 0.25f)
                        + 0.1f * Mth.sin(t * 1.7f);
                // The source's packed RGB is split into 0–1 channels for the tint. The alpha is
                // clamped because the two sine terms can push it as high as 1.0.
                RenderSystem.setShaderColor((cmp >> 16 & 0xFF) / 255f,
                        (cmp >> 8 & 0xFF) / 255f,
                        (cmp & 0xFF) / 255f, Mth.clamp(xp, 0f, 1f));
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case QUANTUM -> {
                // brighter and quicker while the belt's suit is on,
                // dim and slow otherwise
                boolean charged = com.melmelix.quantum.belt.QuantumBelt
                        .state(bar.source()).suited();
                float vp = (charged ? 0.7f : 0.35f)
                        + 0.2f * Mth.sin(t * (charged ? 0.15f : 0.06f));
                // With the suit on the alpha sits around 0.7 at speed 0.15; otherwise around 0.35
                // at 0.06.
                RenderSystem.setShaderColor(0.85f, 0.2f, 0.23f,
                        Mth.clamp(vp, 0f, 1f));
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case HULKBUSTER -> {
                // a slow red pulse
                float hb = 0.6f + 0.3f * Mth.sin(t * 0.10f);
                // The alpha swings between 0.3 and 0.9.
                RenderSystem.setShaderColor(0.9f, 0.3f, 0.22f, Mth.clamp(hb, 0f, 1f));
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.blit(tex("hulkbuster"), x, y, 0, 0, 16, 16, 16, 16);
            }
            case RIDER -> {
                // an orange halo that flares while the rider's flame is on
                boolean ignited = com.melmelix.rider.Rider.isFlameOn(player);
                float rp = (ignited ? 0.75f : 0.4f)
                        + (ignited ? 0.15f * Mth.sin(t * 0.31f) + 0.1f * Mth.sin(t * 1.9f)
                        : 0.15f * Mth.sin(t * 0.07f));
                // Lit, the halo sits around 0.75 with a fast double flicker; unlit, around 0.4
                // with a slow swell.
                RenderSystem.setShaderColor(1.0f, 0.42f, 0.1f, Mth.clamp(rp, 0f, 1f));
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            case PANTHER -> {
                // brightens and quickens with the stored kinetic charge
                float kc = Mth.clamp(Kinetic.charge(player), 0f, 1f);
                // With no charge the alpha is 0.4 ±0.15 at speed 0.08; at full charge it is 0.85
                // ±0.25 at speed 0.38, clamped to 1.
                float pp = 0.4f + 0.45f * kc + (0.15f + 0.1f * kc) * Mth.sin(t * (0.08f + 0.3f * kc));
                RenderSystem.setShaderColor(0.61f, 0.36f, 1.0f, Mth.clamp(pp, 0f, 1f));
                g.blit(tex("bar_mark1_halo"), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.renderItem(bar.source(), x, y);
            }
            // MYSTIC, the one kind with no case above, draws no badge art.
            default -> {
            }
        }
        RenderSystem.disableBlend();
    }

    // Draws one ability's 16×16 icon; a few abilities show their live
    // state in the icon itself.
    private static void drawIcon(GuiGraphics g, Minecraft mc, GemAbility ability,
                                 Weapon weapon, int state, int x, int y, float partial) {
        // textures carry their own alpha → blit blends
        RenderSystem.enableBlend();
        // Blending stays on for the whole icon draw and is switched off at the end, which `render`
        // relies on between slots.
        RenderSystem.defaultBlendFunc();
        // mc.player is not null here, since `render` returned early without a player.
        float t = mc.player.tickCount + partial;
        switch (ability) {
            case TIME_FLOW -> {
                if (state != 0) {
                    // a pulsing glow behind the icon while active
                    RenderSystem.setShaderColor(1f, 1f, 1f, 0.65f + 0.35f * Mth.sin(t * 0.2f));
                    g.blit(StoneTextures.of(GemType.TIME, FLOW_GLOW),
                            x, y, 0, 0, 16, 16, 16, 16);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                }
                g.blit(StoneTextures.icon(ability), x, y, 0, 0, 16, 16, 16, 16);
            }
            case DAY_SHIFT -> {
                // crossfade sun and moon with the time of day
                float tod = mc.level == null ? 0 : mc.level.getTimeOfDay(partial);
                // The time of day is a fraction of a full cycle. At 0 the cosine term gives 2.1,
                // clamped to a full sun; at 0.5 the value clamps to 0, a full moon; at 0.25 it is
                // 0.5, an even blend. The 1.6 factor keeps the crossfade to a short stretch around
                // the quarter points.
                float dayness = Mth.clamp(0.5f + Mth.cos(tod * Mth.TWO_PI) * 1.6f, 0f, 1f);
                if (dayness < 1f) {
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f - dayness);
                    g.blit(MOON, x, y, 0, 0, 16, 16, 16, 16);
                }
                if (dayness > 0f) {
                    RenderSystem.setShaderColor(1f, 1f, 1f, dayness);
                    g.blit(SUN, x, y, 0, 0, 16, 16, 16, 16);
                }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            case TIME_FREEZE -> {
                // ice over the icon while active
                g.blit(StoneTextures.icon(ability), x, y, 0, 0, 16, 16, 16, 16);
                // The ice overlay is drawn over the normal icon only while the freeze is active.
                if (state != 0) g.blit(FREEZE_ICE, x, y, 0, 0, 16, 16, 16, 16);
            }
            case DUPLICATION -> {
                // the copied item's own icon when there is one; blend is
                // turned off around the item draw
                net.minecraft.world.item.ItemStack copy = ClientFx.copyIcon();
                // With no copied item the plain duplication icon is shown.
                if (copy.isEmpty()) {
                    g.blit(StoneTextures.icon(ability), x, y, 0, 0, 16, 16, 16, 16);
                } else {
                    // Blending is switched back on after the item, because the code after this
                    // switch expects it on.
                    RenderSystem.disableBlend();
                    g.renderItem(copy, x, y);
                    RenderSystem.enableBlend();
                }
            }
            case WEATHER -> {
                // the icon follows the current weather: clear, rain, storm
                net.minecraft.resources.ResourceLocation wx =
                        mc.level == null || !mc.level.isRaining() ? WEATHER_CLEAR
                        : mc.level.isThundering() ? WEATHER_STORM : WEATHER_RAIN;
                // Without a level the icon shows clear weather.
                g.blit(wx, x, y, 0, 0, 16, 16, 16, 16);
            }
            case PURPLE_STORM -> {
                // the icon shows the storm's mode: tornado or tsunami
                g.blit(StoneTextures.of(GemType.POWER,
                                stormTsunami(state) ? TSUNAMI : TORNADO),
                        x, y, 0, 0, 16, 16, 16, 16);
            }
            case POWER_UP -> {
                // the icon with its current level in the corner
                g.blit(StoneTextures.icon(ability), x, y, 0, 0, 16, 16, 16, 16);
                // The state here is the current level, drawn small in the top-left corner at z 200
                // above the icon.
                if (state > 0) {
                    g.pose().pushPose();
                    g.pose().translate(x - 1, y - 1, 200);
                    g.pose().scale(0.75f, 0.75f, 1f);
                    g.drawString(mc.font, String.valueOf(state), 0, 0,
                            0xFFE0B0FF, true);
                    g.pose().popPose();
                }
            }
            default -> {
                // an active toggle gets a soft pulsing glow
                if (state != 0 && !ability.isHold()) {
                    // Hold abilities never get this glow; only active toggles pulse between 0.25
                    // and 0.85 alpha.
                    RenderSystem.setShaderColor(1f, 1f, 1f, 0.55f + 0.3f * Mth.sin(t * 0.2f));
                    g.blit(ACTIVE_GLOW, x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                }
                // weapon abilities use the weapon's icon; gauntlet abilities
                // (except the Thanoscopter) the gauntlet's finish; others
                // their plain icon
                net.minecraft.resources.ResourceLocation skin =
                        weapon != null ? WeaponBarColours.icon(weapon, ability)
                        : GauntletData.GAUNTLET_ABILITIES.contains(ability)
                                && ability != GemAbility.THANOSCOPTER
                        ? GauntletColours.texture(StoneTextures.icon(ability))
                        : StoneTextures.icon(ability);
                // The chosen skin is drawn as the slot's 16px icon.
                g.blit(skin, x, y, 0, 0, 16, 16, 16, 16);
            }
        }
        RenderSystem.disableBlend();
    }

    /** Ability name, plus a percent / level / timer readout once it's on. */
    private static Component label(GemAbility ability, int state) {
        // Every label starts from the ability's display name, and the checks below may replace or
        // extend it.
        Component name = ability.displayName();
        // reality forms and hell tools may supply their own label
        var formName = com.melmelix.ability.stone.reality.client.RealityFormsClient.label(ability, name);
        // Reality forms and hell tools are checked first, so their labels win over everything
        // below, including Purple Storm.
        if (formName != null) return formName;
        var toolName = com.melmelix.rider.tools.client.HellToolsClient.label(ability, name);
        if (toolName != null) return toolName;
        // Purple Storm reads by its mode, with its strength while active
        if (ability == GemAbility.PURPLE_STORM) {
            Component mode = Component.translatable(stormTsunami(state)
                    ? "message.melmelix.purple_storm.tsunami"
                    : "message.melmelix.purple_storm.tornado");
            // The strength is the state's last three digits; state 2075 appends " 75%" to the
            // tsunami mode name.
            return state == 0 ? mode
                    : mode.copy().append(net.minecraft.network.chat.Component.literal(" " + state % 1000 + "%"));
        }
        // Any other inactive ability shows just its name.
        if (state == 0) return name;
        String suffix = switch (ability) {
            // The state is a 1-based index into the rate table, clamped to the last entry; state 1
            // reads `RATES[0]`.
            case TIME_FLOW -> " " + TimeEffects.formatRate(
                    TimeEffects.RATES[Math.min(state - 1, TimeEffects.RATES.length - 1)]);
            case DAY_SHIFT -> " " + TimeEffects.formatShift(
                    TimeEffects.SHIFT_RATES[Math.min(state - 1, TimeEffects.SHIFT_RATES.length - 1)]);
            case TIME_FREEZE -> " FROZEN";
            case POWER_UP -> " Lv " + state;
            case BLACK_HOLE -> " " + state + "%";
            case TIME_SNARE -> " x" + state;
            // timed windows show their remaining time
            case LIGHTNING_MODE, GOD_OF_THUNDER, STORMBREAKER_GOD -> {
                // Despite its name, spent holds the remaining hold ticks, read with zero partial.
                // 1830 of them read " ON 1:32".
                float spent = ClientAbilityState.holdTicksLeft(ability, 0);
                yield spent > 0 ? " ON " + clock(spent) : " ON";
            }
            case SUIT_THRUSTERS_1, SUIT_THRUSTERS_2, SUIT_THRUSTERS_3,
                 SUIT_THRUSTERS_4, SUIT_THRUSTERS_5, SUIT_THRUSTERS_6
                    -> state == 2 ? " BOOST" : " ON";
            // Hold abilities get no suffix; active toggles read " ON".
            default -> ability.isHold() ? "" : " ON";
        };
        // The display name is copied before appending, so the shared component is left unchanged.
        return name.copy().append(Component.literal(suffix));
    }
}
