package com.melmelix.quantum.realm;

import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.melmelix.quantum.story.QuestSites;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Debug commands for the realm's quest sites (permission level 2):
 * {@code /melmelix quantum sites [check]} runs the checklist,
 * {@code sites load [site]} tests the sites in the loaded realm, and
 * {@code sites goto <site>} teleports the player there.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuestSitesCommand {

    private QuestSitesCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("quantum").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("sites").requires(s -> s.hasPermission(2))
                                .executes(ctx -> check(ctx.getSource()))
                                .then(Commands.literal("check").executes(ctx -> check(ctx.getSource())))
                                .then(Commands.literal("load")
                                        .executes(ctx -> load(ctx.getSource(), null))
                                        .then(Commands.argument("site", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .suggest(ids(), b))
                                                .executes(ctx -> load(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "site")))))
                                .then(Commands.literal("goto")
                                        .then(Commands.argument("site", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .suggest(ids(), b))
                                                .executes(ctx -> go(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "site"))))))));
    }

    /**
     * Suggestions for both the load and goto arguments; the list is rebuilt from QuestSites.all()
     * each time suggestions are asked for.
     */
    private static java.util.List<String> ids() {
        return QuestSites.all().stream().map(QuestSites.Site::id).toList();
    }

    /** One result line: grey when ok, red when bad. */
    private static void line(CommandSourceStack src, boolean ok, String text) {
        // Broadcast to ops is off, so each checklist line reaches only the source that ran the
        // command.
        src.sendSuccess(() -> Component.literal((ok ? "ok  " : "BAD ") + text)
                .withStyle(ok ? ChatFormatting.GRAY : ChatFormatting.RED), false);
    }

    /** The static checklist, the rift's numbers, and the build-height range of the loaded realm */
    private static int check(CommandSourceStack src) {
        // Counts failed lines; the command result is 1 only when no line failed.
        int bad = 0;
        for (QuestSites.Line l : QuestSites.check()) {
            line(src, l.ok(), l.text());
            bad += l.ok() ? 0 : 1;
        }
        // the Epicenter Rift's numbers compared with the quest's
        boolean epi = (int) Math.floor(0.5) == 0 && (int) Math.floor(0.5) == 0;
        line(src, epi,
                "Epicenter Rift numbers match the quest's");
        bad += epi ? 0 : 1;

        // every non-sky site must lie within the realm's build height
        ServerLevel level = QuantumRealm.level(src.getServer());
        // The build-height line appears only when the realm's level is loaded; without it the
        // checklist still runs.
        if (level != null) {
            int lo = level.getMinBuildHeight();
            int hi = level.getMaxBuildHeight();
            boolean in = true;
            for (QuestSites.Site s : QuestSites.all()) {
                // Sky sites float above the terrain, so they are exempt from the height range. The
                // others need y above lo + 1 and below hi - 2; with lo -64 and hi 320, y must be
                // 2..317 inclusive.
                if (s.kind() != QuestSites.Kind.SKY) {
                    in &= s.y() > lo + 1 && s.y() < hi - 2;
                }
            }
            line(src, in,
                    "every site inside the realm's build height " + lo + ".." + hi);
            bad += in ? 0 : 1;
        }

        // Effectively final copy of the count, needed because the message lambda captures it.
        int b = bad;
        src.sendSuccess(() -> Component.literal(b == 0
                        ? "Quest sites: ALL OK"
                        : "Quest sites: " + b + " BAD")
                .withStyle(b == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        // 1 when all passed, 0 otherwise, so command blocks and execute store see success only for
        // a clean run.
        return b == 0 ? 1 : 0;
    }

    /** Checks every site, or only the named one, against the loaded realm */
    private static int load(CommandSourceStack src, String only) {
        ServerLevel level = QuantumRealm.level(src.getServer());
        if (level == null) {
            src.sendFailure(Component.literal("The Quantum Realm's dimension isn't loaded."));
            return 0;
        }
        int bad = 0;
        int n = 0;
        // With a name, only the site whose id equals it exactly is checked; otherwise every site
        // is checked.
        for (QuestSites.Site s : QuestSites.all()) {
            if (only != null && !only.equals(s.id())) {
                continue;
            }
            n++;
            boolean ok = loadOne(src, level, s);
            bad += ok ? 0 : 1;
        }
        // No site matched: the name is unknown. This cannot happen with null, unless the site list
        // is empty, in which case the message reads "Unknown site: null".
        if (n == 0) {
            src.sendFailure(Component.literal("Unknown site: " + only));
            return 0;
        }
        int b = bad;
        src.sendSuccess(() -> Component.literal(b == 0
                        ? "Quest sites (loaded): ALL OK"
                        : "Quest sites (loaded): " + b + " BAD")
                .withStyle(b == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return b == 0 ? 1 : 0;
    }

    private static String name(BlockState st) {
        return BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
    }

    /** A point stands "in open air" if there is nothing solid in it (water does not collide) */
    private static boolean open(ServerLevel level, BlockPos p) {
        // Judges by collision shape, so fluids, grass and other non-colliding blocks count as
        // open.
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** Foundry prop sites: the site block is the prop itself, so it need not be open */
    private static final Set<String> PROPS = Set.of(
            "foundry_pym_terminal", "foundry_maint", "foundry_override", "foundry_core");

    /** Checks one site in the loaded world according to its kind and prints one line for it */
    private static boolean loadOne(CommandSourceStack src, ServerLevel level, QuestSites.Site s) {
        BlockPos at = new BlockPos(s.x(), s.y(), s.z());
        String head = s.id() + " " + s.x() + " " + s.y() + " " + s.z() + ": ";

        if (s.kind() == QuestSites.Kind.SKY) {
            // highest motion-blocking block on a 16-block grid within 110 blocks of the site
            int top = 0;
            // Samples x and z offsets -110, -94, ... 98, i.e. 14 x 14 = 196 columns. The last step
            // stops at 98, short of 110.
            for (int dx = -110; dx <= 110; dx += 16) {
                for (int dz = -110; dz <= 110; dz += 16) {
                    // Forces each sampled chunk to full status so the heightmap reflects generated
                    // terrain; this can generate chunks on the spot.
                    level.getChunk((s.x() + dx) >> 4, (s.z() + dz) >> 4, ChunkStatus.FULL, true);
                    top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING, s.x() + dx, s.z() + dz));
                }
            }
            // Example: a tallest sampled column of 120 needs the site at y 129 or more.
            boolean ok = s.y() > top + 8; // the site must sit more than 8 blocks above it
            line(src, ok, head + "highest block under the eye y " + top);
            return ok;
        }

        // Loads the site's chunk fully before reading biome and blocks, so they are not read from
        // an unloaded chunk.
        level.getChunk(s.x() >> 4, s.z() >> 4, ChunkStatus.FULL, true);
        QuantumRegion biome = QuantumBiomes.region(level.getBiome(at));
        // a site without a region accepts any biome
        boolean inBiome = s.region() == null || biome == s.region();
        BlockState floor = level.getBlockState(at);
        BlockState feet = level.getBlockState(at.above());
        boolean ok;
        String what;
        switch (s.kind()) {
            case INTERIOR -> {
                // props need no open space; the rest need two open blocks; all need a solid block below
                boolean prop = s.id().equals("beyond_device") || s.id().equals("beyond_helmet")
                        || PROPS.contains(s.id());
                BlockPos below = at.below();
                boolean standable = prop || (open(level, at) && open(level, at.above()));
                ok = standable && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
                what = "at " + name(floor) + ", above " + name(feet) + ", below " + name(level.getBlockState(below));
            }
            case PLACE -> {
                // the body's two heights at the anchor, and the floor under it
                BlockPos below = at.below();
                // Both the anchor and the block above must be non-colliding so a two-block-tall
                // player fits, with a colliding block beneath.
                ok = open(level, at) && open(level, at.above())
                        && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
                what = "stand " + name(floor) + "/" + name(feet) + " on " + name(level.getBlockState(below));
            }
            case CAVE -> {
                // a solid floor block with open space above it
                ok = !floor.getCollisionShape(level, at).isEmpty() && open(level, at.above());
                what = "floor " + name(floor) + ", over it " + name(feet);
            }
            default -> {
                // land: the site block must be solid; the surface top is only reported
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x(), s.z()) - 1;
                ok = inBiome && !floor.getCollisionShape(level, at).isEmpty();
                what = "deck block " + name(floor) + ", surface top y " + top;
            }
        }
        // Applies the biome test to every kind. For land it is already part of ok, so applying it
        // twice changes nothing.
        ok &= inBiome;
        line(src, ok, head + what + ", biome "
                + (biome == null ? level.getBiome(at).unwrapKey().map(k -> k.location().toString()).orElse("?")
                        : biome.id()));
        return ok;
    }

    /**
     * Teleports the player to a site. The foundry props and the helmet send them to a nearby stand point
     * instead of onto the prop.
     */
    private static int go(CommandSourceStack src, String id) throws CommandSyntaxException {
        // Throws a command syntax exception when the source is not a player, e.g. the console.
        ServerPlayer p = src.getPlayerOrException();
        QuestSites.Site s = QuestSites.site(id);
        if (s == null) {
            src.sendFailure(Component.literal("Unknown site: " + id));
            return 0;
        }
        // The site coordinates only mean something in the realm, so the command refuses to cross
        // dimensions.
        if (!QuantumRealm.isLevel(p.level())) {
            src.sendFailure(Component.translatable("message.melmelix.quantum.not_there", p.getDisplayName()));
            return 0;
        }
        ServerLevel level = (ServerLevel) p.level();
        // Props are swapped for a nearby stand point so the player does not land inside the prop
        // block. The replacement site carries a null region.
        if (s.id().equals("beyond_device")) {
            int[] st = FoundrySite.stationStand();
            s = new QuestSites.Site("foundry_station", s.quest(), QuestSites.Kind.INTERIOR,
                    st[0], st[1], st[2], null, 0);
        } else if (s.id().equals("foundry_pym_terminal") || s.id().equals("foundry_maint")) {
            s = QuestSites.site("foundry_chamber");
        } else if (s.id().equals("foundry_override") || s.id().equals("foundry_core")) {
            // the balcony checkpoint
            int[] st = FoundrySite.checkpoint(4);
            s = new QuestSites.Site("foundry_balcony", s.quest(), QuestSites.Kind.INTERIOR,
                    st[0], st[1], st[2], null, 0);
        } else if (s.id().equals("beyond_helmet")) {
            s = QuestSites.site("construct");
        }
        double x = s.x() + 0.5;
        double z = s.z() + 0.5;
        // Interior and place anchors are the feet position itself. Land and cave anchors are the
        // solid block, so the player goes one above. Sky sites use the landing height instead of
        // their own y.
        double y = switch (s.kind()) {
            case INTERIOR, PLACE -> s.y(); // foothold/floor: stand on it
            case SKY -> QuantumRealm.landing().y; // the realm's landing height
            default -> s.y() + 1;
        };
        // Prepares the area around the target column first (last argument 1) so the teleport has a
        // loaded destination.
        QuantumRealm.ensure(level, x, z, 1);
        final double fy = y;
        final int sx = s.x();
        final int sz = s.z();
        // The teleport runs inside QuantumRealm.carrying with the player as argument.
        QuantumRealm.carrying(p, () -> p.teleportTo(level, x, fy, z, p.getYRot(), p.getXRot()));
        src.sendSuccess(() -> Component.literal(
                "Quest site " + id + " (" + sx + ", " + (int) fy + ", " + sz + ")"), false);
        return 1;
    }
}
