/*
 * Plays Banner's briefing cutscene for one player: the constructor calls plan, which queues each
 * camera move and dialogue line in source order, and update animates the hologram on later ticks.
 * The fields litAt and zoomAt are set by queued steps and read by update, so the scan line, the
 * hammer's growth and the glow wait for those steps. Whether the scene finishes or is cut, Banner
 * is sent back to a fixed spot, and a found player also gets the camera stopped, progress marked
 * and the coordinates as a chat message.
 */
package com.melmelix.pointbreak;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.registry.ModItems;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Cutscene in which Banner briefs the player at the holo table and reveals
 * where the hammer lies.
 */
final class BannerBriefing extends PbScene {
    /**
     * Prefix of every line key here, e.g. K + "3" for the third line, K + "label" for the hologram
     * caption.
     */
    static final String K = "cast.melmelix.kolkata_banner.pb.brief.";

    final CastEntity banner;
    final ServerLevel level;
    /** The formatted coordinates, empty when they are unknown. */
    final String coords;
    /**
     * Every display spawned by light, so update can find the block displays to set glowing after
     * the zoom.
     */
    final List<Display> holo = new ArrayList<>();
    Display.ItemDisplay hammer;
    /**
     * Both stay -1 until their queued step records the scene tick; update checks >= 0 to know the
     * table is lit or the zoom has begun.
     */
    int litAt = -1;
    int zoomAt = -1;

    /** Where Banner stands, and the centre of the holo table. */
    static final Vec3 STAND = new Vec3(16.5, 125, -2.5);
    static final Vec3 HOLO = new Vec3(14.3, 126.15, -2.5);

    BannerBriefing(ServerPlayer p, CastEntity banner, String coords) {
        super(p);
        this.banner = banner;
        this.level = p.serverLevel();
        this.coords = coords;
        plan(p);
    }

    /** The speaker of this scene's lines. */
    Entity banner() {
        return banner;
    }

    private void plan(ServerPlayer p) {
        // Camera target 1.6 blocks above Banner's feet, reused by every shot aimed at his face.
        Vec3 head = STAND.add(0, 1.6, 0);
        then(() -> {
            banner.setActor(true);
            banner.moveTo(STAND.x, STAND.y, STAND.z, 90f, 0f);
            banner.setYHeadRot(90f);
            cam(p,
                key(new Vec3(12.2, STAND.y + 2.0, 1.6), head, 0),
                key(new Vec3(12.6, STAND.y + 1.9, 0.6), head, 200));
        }, 10);
        line(this::banner, K + "1", 4);
        line(this::banner, K + "2", 4);

        // Light the holo table while the camera climbs to it.
        then(() -> {
            light();
            cam(p,
                key(new Vec3(12.6, STAND.y + 3.0, -5.6), HOLO, 0),
                key(new Vec3(12.9, STAND.y + 2.6, -4.8), HOLO, 220));
        }, 20);
        line(this::banner, K + "3", 4);
        line(this::banner, K + "4", 4);

        // Close on Banner's face.
        then(() -> {
            cam(p,
                key(new Vec3(14.4, STAND.y + 1.55, -0.9), head, 0),
                key(new Vec3(14.9, STAND.y + 1.6, -1.4), head, 200));
        }, 0);
        line(this::banner, K + "5", 4);
        line(this::banner, K + "6", 4);

        // The reveal: zoom onto the hologram and read out the coordinates.
        then(() -> {
            // Set before the camera move so that update, one tick on, runs the glow and flash
            // once.
            zoomAt = t;
            cam(p,
                key(HOLO.add(0.2, 2.6, 0.6), HOLO, 0),
                key(HOLO.add(0.05, 1.3, 0.2), HOLO, 120));
            sound(level, HOLO, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
        }, 0);
        // With empty coords the "where_unknown" key is chosen; it does not end with ".where", so
        // the override below passes it to the superclass.
        line(this::banner, coords.isEmpty() ? K + "where_unknown" : K + "where", 6);

        // Pull back to Banner for the closing line.
        then(() -> cam(p,
            key(new Vec3(12.2, STAND.y + 2.0, 1.6), head, 0),
            key(new Vec3(12.4, STAND.y + 1.9, 1.0), head, 160)), 0);
        line(this::banner, K + "7", 10);
    }

    @Override
    PbScene line(java.util.function.Supplier<Entity> speaker, String key, int extraHold) {
        // Only the plain ".where" key needs the coordinates as a translation argument. Its read
        // time comes from the filled-in text, and the hold is that time plus extraHold. A null
        // player skips the speech but keeps the hold.
        if (key.endsWith(".where")) {
            Component text = Component.translatable(key, coords);
            int tt = CastTalk.readTicks(text);
            return then(() -> {
                ServerPlayer p = player();
                if (p != null) {
                    say(p, banner, text, tt);
                }
            }, tt + extraHold);
        }
        return super.line(speaker, key, extraHold);
    }

    /** Builds the hologram: glass base, sandstone dunes, the hammer and, if known, the coordinate label. */
    private void light() {
        litAt = t;
        sound(level, HOLO, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.7f, 1.6f);
        sound(level, HOLO, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.4f);
        holo.add((Display) own(Props.block(level, HOLO, Blocks.LIGHT_BLUE_STAINED_GLASS
            .defaultBlockState(), 2.2f, 0.03f, 2.2f, true, null)));
        double[][] dunes = {{-0.6, -0.5, 0.5}, {0.55, 0.4, 0.4}, {-0.5, 0.6, 0.35}, {0.6, -0.55, 0.3}};
        for (double[] d : dunes) {
            holo.add((Display) own(Props.block(level, HOLO.add(d[0], 0.03, d[1]), Blocks.SANDSTONE
                .defaultBlockState(), (float) d[2], 0.08f, (float) d[2] * 0.7f, true, null)));
        }
        holo.add((Display) own(Props.block(level, HOLO.add(0, 0.03, 0), Blocks.CYAN_STAINED_GLASS
            .defaultBlockState(), 1.1f, 0.14f, 1.1f, true, null)));
        holo.add((Display) own(Props.block(level, HOLO.add(0, 0.02, 0), Blocks.BLACK_CONCRETE
            .defaultBlockState(), 0.34f, 0.04f, 0.34f, true, null)));
        // The hammer at the centre of the table.
        ItemStack stack = new ItemStack(ModItems.MJOLNIR.get());
        hammer = own(Props.item(level, HOLO.add(0, 0.2, 0), stack, 0.22f, 0f, true, null));
        holo.add(hammer);
        // The floating caption is added only when the coordinates are known; without it the table
        // shows just blocks and the hammer.
        if (!coords.isEmpty()) {
            holo.add((Display) own(Props.text(level, HOLO.add(0, 0.85, 0),
                Component.translatable(K + "label", coords).withStyle(net.minecraft.ChatFormatting.AQUA),
                0.35f, 0x40001830, null)));
        }
    }

    @Override
    boolean update(int elapsed, ServerPlayer p) {
        if (litAt >= 0 && elapsed % 2 == 0) {
            // Maps the phase of a 40-tick cycle onto the 2.2-wide table, from -1.1 up to just
            // under 1.1. With 20 ticks since lighting, 20/40 * 2.2 - 1.1 = 0, the table's centre.
            double sweep = ((elapsed - litAt) % 40) / 40.0 * 2.2 - 1.1;
            // A scan line sweeping across the table.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                HOLO.x + sweep, HOLO.y + 0.12, HOLO.z, 1, 0, 0, 0.6, 0);
            if (elapsed % 6 == 0) {
                PbFx.ring(level, HOLO.add(0, 0.05, 0), 0.32, PbFx.dust(PbFx.RED, 0.4f), 10, 0);
            }
        }
        // Runs every 10 ticks, so elapsed * 9 % 360 turns the hammer 90 degrees each time (elapsed
        // 10 gives 90, 20 gives 180). Its scale goes from 0.22 to 0.42 once the zoom has begun.
        if (hammer != null && !hammer.isRemoved() && elapsed % 10 == 0) {
            float s = zoomAt >= 0 ? 0.42f : 0.22f;
            Props.look(hammer, 0, 0, 0, s, s, s, elapsed * 9 % 360, 0, 10);
        }
        // Right after the reveal zoom: make the block displays glow and flash the screen.
        if (zoomAt >= 0 && elapsed - zoomAt == 1) {
            for (Display d : holo) {
                // The hammer and the text caption are left out; only the glass, sandstone and
                // concrete block displays glow.
                if (d != hammer && d instanceof Display.BlockDisplay) {
                    d.setGlowingTag(true);
                }
            }
            ServerPlayer q = player();
            if (q != null) {
                ScreenFx.flash(q, 0xA0E8FF, 6);
            }
        }
        // Always true.
        return true;
    }

    @Override
    void finish(ServerPlayer p) {
        done(p);
    }

    @Override
    void cut(ServerPlayer p) {
        // When no player is passed, it is looked up by UUID. If that player is offline, only
        // Banner is released, with no camera stop, no progress mark and no message.
        ServerPlayer q = p != null ? p : server.getPlayerList().getPlayer(who);
        if (q != null) {
            done(q);
        } else {
            release();
        }
    }

    /** Back to his post, whether the scene finished or was cut. */
    private void release() {
        // A removed Banner is left as is; otherwise he stops acting and goes to a spot away from
        // STAND, facing the other way.
        if (!banner.isRemoved()) {
            banner.setActor(false);
            banner.moveTo(17.5, 125, 3.5, -90f, 0f);
        }
    }

    private void done(ServerPlayer p) {
        // Banner is released before the camera stops and progress is marked, so he leaves the
        // table even though this path also reports to the player.
        release();
        SceneCam.stop(p);
        ChapterProgress.mark2(p, 1L);
        if (!coords.isEmpty()) {
            p.sendSystemMessage(Component
                .translatable("message.melmelix.pointbreak.coords", coords)
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }
}
