/*
 * Registers the /melmelix command tree and answers its subcommands from the ArtifactRegistry kept
 * on the overworld. The reset branch gets one literal per entry in Resets.ALL, plus "all", which
 * runs every entry not in Resets.REBUILDS and then restarts the quests through StoneQuests. Each
 * reset's returned line is sent back with the broadcast flag set, so other operators see it too.
 * Both locate containers and stones print a gold header and then one translated line per entry,
 * picked by that entry's state. For a container that lies intact, locate also checks integrity by
 * searching for entities near its recorded position.
 */
package com.melmelix.world;

import com.melmelix.chambers.ChamberEntity;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.MindLocate;
import com.melmelix.quest.StoneQuests;
import com.melmelix.storm.MjolnirItem;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /melmelix} command: {@code locate containers} names each artifact's spot
 * (dimension, coordinates and condition), {@code stones} does the same in roster order for the
 * stones, and {@code reset} restarts artifacts and quests.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ArtifactCommands {

    /**
     * The order of this list sets the order of the locate output. Each key also forms the
     * translation key artifact.melmelix.<key>. Every key except "mjolnir" must match a
     * ContainerKind constant once upper-cased, because integrity passes it to valueOf, which
     * throws for an unknown name.
     */
    private static final List<String> KEYS = List.of(
            "tesseract", "aether", "orb", "eye", "mjolnir");

    private ArtifactCommands() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // {@code /melmelix reset <name|all>}: runs the named reset, or every reset.
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.literal("reset");
        for (String name : Resets.ALL.keySet()) {
            // The lambda captures name and looks up the reset when the command runs, not when it
            // is registered.
            reset.then(Commands.literal(name).executes(ctx -> {
                var line = Resets.ALL.get(name).apply(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> line, true);
                return 1;
            }));
        }
        // Rebuilds are left out here but can still be run one by one under their own names.
        reset.then(Commands.literal("all").executes(ctx -> {
            // Every reset except the rebuilds, then all quests restart.
            for (var e : Resets.ALL.entrySet()) {
                if (Resets.REBUILDS.contains(e.getKey())) {
                    continue;
                }
                var line = e.getValue().apply(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> line, true);
            }
            // Quests restart only after every selected reset has run and reported.
            Component quests = StoneQuests.restartAll(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> quests, true);
            return Resets.ALL.size();
        }));

        // {@code /melmelix locate ...}: containers for operators, the rest added by MindLocate.
        var locate = Commands.literal("locate").requires(MindLocate::allowed)
                .then(Commands.literal("containers").requires(s -> s.hasPermission(2))
                        .executes(ctx -> locate(ctx.getSource())));
        // MindLocate adds its own children to the locate node here, before register builds the
        // tree from these builders.
        MindLocate.addLocate(locate);
        // The root and locate are both gated by MindLocate::allowed. Containers, stones and reset
        // further need permission level 2.
        event.getDispatcher().register(Commands.literal("melmelix")
                .requires(MindLocate::allowed)
                .then(locate)
                .then(MindLocate.locatePlayer())
                .then(Commands.literal("stones").requires(s -> s.hasPermission(2))
                        .executes(ctx -> stones(ctx.getSource())))
                // Resets are for operators only.
                .then(reset.requires(s -> s.hasPermission(2))));
    }

    /** Lists each artifact's state: who holds it, or where it lies and whether it is intact. */
    private static int locate(CommandSourceStack source) {
        // The registry is always read from the overworld, whatever dimension the caller is in.
        ArtifactRegistry registry = ArtifactRegistry.get(source.getServer().overworld());
        Map<String, ArtifactRegistry.Entry> all = registry.all();
        source.sendSuccess(() -> Component.translatable("commands.melmelix.locate.header")
                .withStyle(ChatFormatting.GOLD), false);
        for (String key : KEYS) {
            ArtifactRegistry.Entry e = all.get(key);
            Component name = Component.translatable("artifact.melmelix." + key)
                    .withStyle(ChatFormatting.AQUA);
            Component line;
            // A missing entry, an unclaimed one, or one without a position reads as ungenerated.
            // This lets the branches below use e.pos without a null check.
            if (e == null || e.state == ArtifactRegistry.State.UNCLAIMED || e.pos == null) {
                line = Component.translatable("commands.melmelix.locate.ungenerated", name);
            } else {
                // Any state other than HELD or DESTROYED is reported as lying in place, with
                // coordinates, an integrity check and the dimension id.
                line = switch (e.state) {
                    case HELD -> e.pocket
                            ? Component.translatable("commands.melmelix.locate.held_pocket", name, e.holder)
                            : Component.translatable("commands.melmelix.locate.held", name, e.holder);
                    case DESTROYED -> Component.translatable("commands.melmelix.locate.destroyed",
                            name, e.holder.isEmpty() ? "-" : e.holder);
                    default -> Component.translatable("commands.melmelix.locate.intact",
                            name, e.pos.getX(), e.pos.getY(), e.pos.getZ(),
                            integrity(source, key, e), e.dimension.location().toString());
                };
            }
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Where each stone lies, which dimension, and who holds or last touched it. */
    private static int stones(CommandSourceStack source) {
        Map<String, ArtifactRegistry.Entry> all = ArtifactRegistry.get(source.getServer().overworld()).all();
        source.sendSuccess(() -> Component.translatable("commands.melmelix.stones.header")
                .withStyle(ChatFormatting.GOLD), false);
        // Entries are looked up by the key StoneTracker derives from each gem, in BAR_ORDER's
        // order.
        for (GemType type : GemType.BAR_ORDER) {
            ArtifactRegistry.Entry e = all.get(StoneTracker.key(type));
            Component name = type.displayName().copy().withColor(type.color());
            Component line;
            // Unlike locate, an entry with no position still counts as claimed. In the lying case
            // its coordinates print as 0, 0, 0.
            if (e == null || e.state == ArtifactRegistry.State.UNCLAIMED) {
                line = Component.translatable("commands.melmelix.stones.unclaimed", name);
            } else {
                line = switch (e.state) {
                    case HELD -> e.pocket
                            ? Component.translatable("commands.melmelix.stones.held_pocket", name, e.holder)
                            : Component.translatable("commands.melmelix.stones.held", name, e.holder);
                    case DESTROYED -> Component.translatable("commands.melmelix.stones.destroyed", name);
                    default -> Component.translatable("commands.melmelix.stones.lying",
                            name, e.pos == null ? 0 : e.pos.getX(),
                            e.pos == null ? 0 : e.pos.getY(),
                            e.pos == null ? 0 : e.pos.getZ(),
                            e.dimension.location().toString(),
                            e.holder.isEmpty() ? "-" : e.holder);
                };
            }
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Checks a lying artifact's spot, only if its chunk is already loaded. */
    private static Component integrity(CommandSourceStack source, String key, ArtifactRegistry.Entry e) {
        ServerLevel level = source.getServer().getLevel(e.dimension);
        // If the level or the chunk is not loaded, the answer is "unloaded". The entity search
        // never runs, so asking does not load the chunk.
        if (level == null || !level.hasChunkAt(e.pos)) {
            return Component.translatable("commands.melmelix.locate.unloaded")
                    .withStyle(ChatFormatting.GRAY);
        }
        // The box is the block at pos grown by 6 on every side, so it is 13 blocks across.
        AABB box = new AABB(e.pos).inflate(6);
        boolean found;
        // Mjolnir is looked for as a dropped item entity holding a MjolnirItem, not as a
        // container.
        if (key.equals("mjolnir")) {
            found = !level.getEntitiesOfClass(ItemEntity.class, box,
                    i -> i.getItem().getItem() instanceof MjolnirItem).isEmpty();
        } else {
            ContainerKind kind = ContainerKind.valueOf(key.toUpperCase(Locale.ROOT));
            found = !level.getEntitiesOfClass(ContainerEntity.class, box,
                    c -> c.kind() == kind).isEmpty();
        }
        // Only for the aether: when no container is found, a nearby chamber that is not DARK and
        // has openness(0) below 1 turns "missing" into "sealed". The search area is the box grown
        // by 8 more, so 14 blocks out from the block.
        if (!found && key.equals("aether")
                && !level.getEntitiesOfClass(ChamberEntity.class, box.inflate(8),
                        c -> c.openness(0) < 1f && c.state() != ChamberEntity.State.DARK).isEmpty()) {
            return Component.translatable("commands.melmelix.locate.sealed")
                    .withStyle(ChatFormatting.DARK_RED);
        }
        return found
                ? Component.translatable("commands.melmelix.locate.ok").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.melmelix.locate.missing")
                        .withStyle(ChatFormatting.RED);
    }
}
