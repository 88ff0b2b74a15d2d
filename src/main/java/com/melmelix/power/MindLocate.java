/*
 * Lets server operators and Mind Stone bearers run structure, biome and player locate commands.
 * addLocate attaches gated structure and biome subcommands to a caller-supplied /locate builder,
 * and locatePlayer builds /locateplayer. Each executor validates its argument, searches, and hands
 * the found position to report and coords for the chat line. The tick handler keeps BEARERS in
 * step with bears() and resends the command tree to non-op players whenever their bearing flips,
 * because a client only shows command nodes whose requirement passed when the tree was sent.
 */
package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.world.WorldCompat;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Mind Stone's locate power: {@code /locate structure}, {@code /locate biome} and
 * {@code /locateplayer} for ops and for players bearing the Mind Stone. On a flat
 * overworld, the mod's own story structures (Tonsberg, the Tesseract formation, the
 * Sanctum Sanctorum and Mjolnir's crater) are reported as absent instead of searched for.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MindLocate {

    /** Bearers kept incrementally so the command tree rebuild runs on change only. */
    private static final Set<UUID> BEARERS = new HashSet<>();

    private MindLocate() {
    }

    /**
     * The locate ability gets a handler with nothing overridden; the power comes from the command
     * requirements below, which check bears().
     */
    public static void register() {
        // Registered with an empty handler.
        ServerAbilities.register(GemAbility.LOCATE, new AbilityHandler() { });
    }

    /** True if the player carries the Mind Stone, or holds a Mind gem or a Mind-set Cosmi-Rod in either hand. */
    public static boolean bears(Player player) {
        if (Stones.has(player, GemType.MIND)) {
            return true;
        }
        // Both hands are checked, so a gem or rod only counts while held, unlike the carried stone
        // above.
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            // && binds tighter than ||, so this matches either a Mind GemItem or any stack whose
            // Cosmi-Rod stone is Mind.
            if (s.getItem() instanceof GemItem g && g.type() == GemType.MIND
                    || CosmiRodItem.stone(s) == GemType.MIND) {
                return true;
            }
        }
        return false;
    }

    /** Ops or a Mind bearer. */
    public static boolean allowed(CommandSourceStack s) {
        // Permission level 2 covers ops; a non-player source such as the console passes only
        // through that level, since bears() needs a Player.
        return s.hasPermission(2) || s.getEntity() instanceof Player p && bears(p);
    }

    /**
     * Adds Mind-gated {@code structure} and {@code biome} subcommands to {@code /locate}.
     */
    public static void addLocate(LiteralArgumentBuilder<CommandSourceStack> locate) {
        // Suggestions list every registered structure key, but requires hides the whole node from
        // sources that fail allowed().
        locate.then(Commands.literal("structure").requires(MindLocate::allowed)
                .then(Commands.argument("id", ResourceLocationArgument.id())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggestResource(
                                ctx.getSource().registryAccess().registryOrThrow(Registries.STRUCTURE).keySet(), b))
                        .executes(MindLocate::structure)));
        locate.then(Commands.literal("biome").requires(MindLocate::allowed)
                .then(Commands.argument("id", ResourceLocationArgument.id())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggestResource(
                                ctx.getSource().registryAccess().registryOrThrow(Registries.BIOME).keySet(), b))
                        .executes(MindLocate::biome)));
    }

    /** {@code /locateplayer <player>} for ops and Mind bearers. */
    public static LiteralArgumentBuilder<CommandSourceStack> locatePlayer() {
        return Commands.literal("locateplayer").requires(MindLocate::allowed)
                .then(Commands.argument("player", EntityArgument.player()).executes(MindLocate::player));
    }

    // ================================================================
    //  Finders + reports
    // ================================================================

    private static int structure(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        ServerLevel level = src.getLevel();

        // The id is checked against the registry first, so a typo gives the unknown-id failure
        // instead of a failed search.
        Registry<Structure> reg = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Optional<Holder.Reference<Structure>> holder = reg.getHolder(ResourceKey.create(Registries.STRUCTURE, id));
        if (holder.isEmpty()) {
            src.sendFailure(Component.translatable("commands.melmelix.mind_locate.unknown", id.toString()));
            return 0;
        }
        // Only the four story structures in the mod's namespace, only in the overworld, and only
        // when the server's overworld is flat, are refused; elsewhere they are searched like any
        // other structure.
        if (level.dimension() == Level.OVERWORLD && "melmelix".equals(id.getNamespace())
                && Set.of("tonsberg", "tesseract_formation", "sanctum_sanctorum",
                "mjolnir_crater").contains(id.getPath())
                && WorldCompat.flatOverworld(src.getServer())) {
            src.sendFailure(Component.translatable("commands.melmelix.mind_locate.flat", id.toString()));
            return 0;
        }

        // The search starts from the block containing the source's position, which is also the
        // reference point for the reported distance.
        BlockPos from = BlockPos.containing(src.getPosition());
        // Nearest instance within 100 chunks.
        var found = level.getChunkSource().getGenerator().findNearestMapStructure(
                level, HolderSet.direct(holder.get()), from, 100, false);
        // The finder returns null when nothing lies within the 100-chunk radius; the false
        // argument means structures already generated are not skipped.
        if (found == null) {
            src.sendFailure(Component.translatable("commands.melmelix.mind_locate.none", id.toString()));
            return 0;
        }
        // The pair's first element is the structure position; passing true makes report measure
        // horizontally and hide Y.
        return report(src, id.toString(), from, found.getFirst(), true);
    }

    private static int biome(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        ServerLevel level = src.getLevel();
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);
        if (level.registryAccess().registryOrThrow(Registries.BIOME).getHolder(key).isEmpty()) {
            src.sendFailure(Component.translatable("commands.melmelix.mind_locate.unknown", id.toString()));
            return 0;
        }
        BlockPos from = BlockPos.containing(src.getPosition());
        Predicate<Holder<Biome>> match = h -> h.is(key);
        // Searches up to 6400 blocks out, sampling every 32 blocks horizontally and every 64
        // vertically, so narrow biomes between samples can be missed.
        var found = level.findClosestBiome3d(match, from, 6400, 32, 64);
        if (found == null) {
            src.sendFailure(Component.translatable("commands.melmelix.mind_locate.none", id.toString()));
            return 0;
        }
        return report(src, id.toString(), from, found.getFirst(), false);
    }

    private static int player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        BlockPos at = target.blockPosition();
        String dim = target.level().dimension().location().toString();
        Component name = target.getDisplayName().copy().withStyle(ChatFormatting.AQUA);
        // Distance is given only when both are in the same level; coordinates in another dimension
        // are not comparable, and that branch omits the teleport click so no /tp into the wrong
        // dimension is suggested.
        if (src.getLevel() == target.level()) {
            int dist = Mth.floor(Math.sqrt(src.getPosition().distanceToSqr(target.position())));
            src.sendSuccess(() -> Component.translatable("commands.melmelix.mind_locate.player",
                    name, coords(at, true, true), dist, dim), false);
        } else {
            src.sendSuccess(() -> Component.translatable("commands.melmelix.mind_locate.player_elsewhere",
                    name, coords(at, true, false), dim), false);
        }
        // Succeeds with 1 whenever the player argument resolved; a missing player throws before
        // this point.
        return 1;
    }

    /** Report a located point (structures are measured horizontally and shown without height). */
    private static int report(CommandSourceStack src, String id, BlockPos from, BlockPos at, boolean structure) {
        // Structures use X and Z only: from (0, 64, 0) to (30, 20, 40) gives sqrt(900 + 1600) =
        // 50. Biomes use full 3D distance.
        int dist = Mth.floor(structure
                ? Math.sqrt((double) Mth.square(at.getX() - from.getX()) + Mth.square(at.getZ() - from.getZ()))
                : Math.sqrt(from.distSqr(at)));
        src.sendSuccess(() -> Component.translatable("commands.melmelix.mind_locate.found",
                id, coords(at, !structure, true), dist), false);
        // A find at distance 0 still returns 1, so the command's result is never 0, the value the
        // failure branches return.
        return Math.max(1, dist);
    }

    private static Component coords(BlockPos p, boolean showY, boolean tp) {
        // The tilde stands in for an unknown Y; in the suggested /tp it keeps the player's current
        // height.
        String y = showY ? String.valueOf(p.getY()) : "~";
        MutableComponent c = ComponentUtils.wrapInSquareBrackets(Component.translatable(
                "chat.coordinates", p.getX(), y, p.getZ()));
        // Without teleport the coordinates are only coloured green.
        if (!tp) {
            return c.withStyle(ChatFormatting.GREEN);
        }
        // The click only places the /tp command in the chat box for the player to confirm, it does
        // not run it.
        return c.withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/tp @s " + p.getX() + " " + y + " " + p.getZ()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("chat.coordinates.tooltip"))));
    }

    // ================================================================
    //  Bearer cache — commands for bearers, gone the moment it's dropped
    // ================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on the server every 10 ticks per player, which limits how often bears() and the set
        // are touched.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        boolean now = bears(player);
        // add returns false if the UUID was already present and remove returns true if it was, so
        // this updates the set and yields the previous state in one step: a bearer who stays a
        // bearer gives now = true, was = true.
        boolean was = now ? !BEARERS.add(player.getUUID()) : BEARERS.remove(player.getUUID());
        // Ops skip the resend because allowed() already passes for them whether or not they bear
        // the stone.
        if (now != was && !player.hasPermissions(2)) {
            // Ops already see the commands; others get the tree resent when bearing changes.
            player.server.getCommands().sendCommands(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means a returning player starts as a non-bearer, and the first tick
        // check re-adds them and resends the tree if they still bear the stone.
        BEARERS.remove(event.getEntity().getUUID());
    }
}
