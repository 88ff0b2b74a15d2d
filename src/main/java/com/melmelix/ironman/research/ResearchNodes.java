package com.melmelix.ironman.research;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.quest.StoryMode;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The shared research-tree spine — which nodes exist, which gates open them,
 * and which rules apply when someone buys one. Content lives in
 * {@link ResearchCatalog}; the panel renders {@link #all()}.
 *
 * <p>A node's buy-consequence is a registered one-shot
 * ({@link #onResearched}), its gate a registered predicate ({@link #gate}).
 * A gate that was never opened reads as closed. Bought tiers persist into
 * {@link PlayerResearch}.
 *
 * <p>Buying checks, in this order: owned → gate closed → mark not built →
 * prerequisite missing → grant-only → XP short, then pays, sets the tier
 * to 1 and runs the listeners. Grant-only nodes are handed out through
 * {@link #grant}, which sets the tier and fires the same listeners a buy
 * would.
 */
public final class ResearchNodes {
    private ResearchNodes() {
    }

    /**
     * The order of the enum constants carries no meaning here; section() filters by identity.
     */
    public enum Section {IRON_MAN, QUANTUM, SPACE}

    /** Gate keys are namespaced so they can never collide with node ids in
     *  the per-player tier map. */
    public static final String GATE_PREFIX = "#gate.";

    /** Why a node can't be bought right now. */
    public enum Block { NONE, DONE, GRANT_ONLY, GATE, MARK, REQUIRES }

    /** An in-GUI control attached to a node: its label key and what it runs. */
    public record Action(String labelKey, Consumer<ServerPlayer> run) {
    }

    /** GUI action per node id. The server re-checks ownership of the node
     *  before running it. */
    private static final Map<String, Action> ACTIONS = new HashMap<>();

    /** Anti-spam: the game time of each player's last action run. */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

    /** One research topic — a plain, immutable row in the tree. */
    public record Node(String id,
                       Section section,
                       /** Sub-header inside the section. */
                       String group,
                       /** Item id shown on the node's face. */
                       String icon,
                       int xp,
                       List<String> requires,
                       /** Minimum {@code PlayerResearch.built()} mark; 0 = none. */
                       int mark,
                       /** Gate name without GATE_PREFIX; null = always open. */
                       String gate,
                       /** Only obtainable through {@link ResearchNodes#grant}, never bought. */
                       boolean grantOnly,
                       /** Node this one is listed after; defaults to the first
                        *  prerequisite. Does not affect buy validity. */
                       String after) {
        public String nameKey() {
            return "research.melmelix." + id;
        }

        public String descKey() {
            return nameKey() + ".desc";
        }

        public String hintKey() {
            return nameKey() + ".hint";
        }

        public String groupKey() {
            return "gui.melmelix.lab.research.group." + group;
        }

        /**
         * An id that fails to parse, or an item that is missing or air, shows as a feather, so the
         * face is never empty.
         */
        public ItemStack iconStack() {
            ResourceLocation rl = ResourceLocation.tryParse(icon);
            Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
            return new ItemStack(item == Items.AIR ? Items.FEATHER : item);
        }
    }

    /** Authoring helper — a chain reads in the order the panel draws it. */
    public static final class Builder {
        private final String id;
        private final String group;
        private final String icon;
        private final Section section;
        private int xp;
        private int mark;
        private final List<String> requires = new ArrayList<>();
        private String gate;
        private String after;
        private boolean grantOnly;

        private Builder(String id, Section section, String group, String icon) {
            this.id = id;
            this.section = section;
            this.group = group;
            this.icon = icon;
        }

        public Builder xp(int levels) {
            // Negative costs are clamped to 0, which makes the node free.
            this.xp = Math.max(0, levels);
            return this;
        }

        public Builder requires(String... ids) {
            for (String id : ids) {
                this.requires.add(id);
                // Only the first prerequisite becomes the default listing anchor, and only if
                // after() has not already set one. A later after() call overrides it.
                if (this.after == null) this.after = id;
            }
            return this;
        }

        public Builder mark(int builtMark) {
            this.mark = builtMark;
            return this;
        }

        public Builder gate(String name) {
            this.gate = name;
            return this;
        }

        public Builder grantOnly() {
            this.grantOnly = true;
            return this;
        }

        public Builder after(String prev) {
            this.after = prev;
            return this;
        }

        Node build() {
            // The prerequisites are copied, so changing the builder after build() does not alter
            // the node.
            return new Node(id, section, group, icon, xp, List.copyOf(requires),
                    mark, gate, grantOnly, after);
        }
    }

    public static Builder node(String id, Section section, String group, String icon) {
        return new Builder(id, section, group, icon);
    }

    /** Declaration-order registry — the order the panel draws each section. */
    private static final Map<String, Node> NODES = new LinkedHashMap<>();

    private static final Map<String, Predicate<ServerPlayer>> GATES
            = new LinkedHashMap<>();

    private static final Map<String, List<Consumer<ServerPlayer>>> LISTENERS
            = new HashMap<>();

    public static synchronized Node register(Builder builder) {
        Node built = builder.build();
        // If an id is registered twice, the later node replaces the earlier one but keeps the
        // original position in iteration order.
        NODES.put(built.id(), built);
        return built;
    }

    /** Attaches an in-GUI control to a node. */
    public static synchronized void action(String nodeId, String labelKey,
                                           Consumer<ServerPlayer> run) {
        ACTIONS.put(nodeId, new Action(labelKey, run));
    }

    public static Action actionOf(String nodeId) {
        return ACTIONS.get(nodeId);
    }

    public static Node byId(String id) {
        // Every lookup first makes sure the catalogue is loaded. This is how a read can trigger
        // registration on first use.
        ResearchCatalog.ensure();
        return id == null ? null : NODES.get(id);
    }

    /** Whether {@code id} names a registered research node. */
    public static boolean isNode(String id) {
        return byId(id) != null;
    }

    public static List<Node> section(Section section) {
        ResearchCatalog.ensure();
        List<Node> out = new ArrayList<>();
        for (Node n : NODES.values()) {
            if (n.section() == section) out.add(n);
        }
        return out;
    }

    public static List<Node> all() {
        ResearchCatalog.ensure();
        // The list is a snapshot of the registry wrapped read-only, so later registrations do not
        // show through it.
        return Collections.unmodifiableList(new ArrayList<>(NODES.values()));
    }

    /** Registers the open/closed predicate for a gate key (no prefix). */
    public static synchronized void gate(String name,
                                         Predicate<ServerPlayer> open) {
        GATES.put(name, open);
    }

    /** Hooks a one-shot consequence to a node; fired on buy and on
     *  {@link #grant}. */
    public static synchronized void onResearched(String id,
                                                 Consumer<ServerPlayer> fn) {
        // Listeners add up; registering the same hook twice makes it run twice.
        LISTENERS.computeIfAbsent(id, k -> new ArrayList<>()).add(fn);
    }

    public static boolean has(PlayerResearch research, String id) {
        return research != null && id != null && research.tier(id) >= 1;
    }

    public static boolean has(ServerPlayer player, String id) {
        return player != null && has(SuitResearch.of(player), id);
    }

    public static boolean gateOpen(PlayerResearch research, String gate) {
        // A gate that was never refreshed has tier 0 and so reads as closed. A null gate is always
        // open.
        return gate == null || research.tier(GATE_PREFIX + gate) >= 1;
    }

    /**
     * The blockers are checked in this fixed order, and only the first that applies is reported.
     * So a grant-only node whose prerequisites are missing reports REQUIRES.
     */
    public static Block blocked(PlayerResearch research, Node node) {
        if (has(research, node.id())) return Block.DONE;
        if (!gateOpen(research, node.gate())) return Block.GATE;
        // A mark of zero or less skips the built check.
        if (node.mark() > 0 && !research.built(node.mark())) return Block.MARK;
        for (String need : node.requires()) {
            // Prerequisites are read as raw tiers, so an id that is not a registered node still
            // counts if its tier is 1 or more.
            if (research.tier(need) < 1) return Block.REQUIRES;
        }
        // grant-only is reported the same in creative and survival
        if (node.grantOnly()) return Block.GRANT_ONLY;
        return Block.NONE;
    }

    /** The prerequisite ids still missing for {@code node}. */
    public static List<String> missing(PlayerResearch research, Node node) {
        List<String> out = new ArrayList<>();
        for (String need : node.requires()) {
            if (research.tier(need) < 1) out.add(need);
        }
        return out;
    }

    /** Display-name key for an id: a research node, else an attachment,
     *  else a passive; falls back to the id itself. */
    public static String nameKeyOf(String id) {
        Node node = byId(id);
        if (node != null) return node.nameKey();
        Attachment attachment = Attachment.byId(id);
        if (attachment != null) return attachment.nameKey();
        Passive passive = Passive.byId(id);
        return passive != null ? passive.nameKey() : id;
    }

    public static SuitResearch.Result buy(ServerPlayer player, String id) {
        Node node = byId(id);
        if (node == null) return SuitResearch.Result.UNKNOWN;
        // Gates are refreshed just before the check, so a story step completed since the last
        // sweep takes effect at once.
        refreshGates(player);
        PlayerResearch research = SuitResearch.of(player);
        // blockers are checked before the XP cost
        switch (blocked(research, node)) {
            case DONE:
                return SuitResearch.Result.MAXED;
            case GRANT_ONLY:
                return SuitResearch.Result.GRANT_ONLY;
            case GATE:
                return SuitResearch.Result.STORY;
            case MARK:
                return SuitResearch.Result.PREREQUISITE;
            case REQUIRES:
                return SuitResearch.Result.REQUIRES;
            default:
                break;
        }
        if (!player.isCreative()) { // creative: free knowledge
            // Only levels are compared, not partial progress. With xp 0 this never blocks.
            if (player.experienceLevel < node.xp()) return SuitResearch.Result.XP;
            if (node.xp() > 0) player.giveExperienceLevels(-node.xp());
        }
        // The tier is written before the listeners run, so a listener already sees the node as
        // owned.
        SuitResearch.set(player.server, player.getUUID(),
                research.withTier(node.id(), 1));
        researched(player, node);
        return SuitResearch.Result.BOUGHT;
    }

    /** Grant: sets the tier and runs the same one-shots {@link #buy} would.
     *  Gates, prerequisites and XP are not checked.
     *  @return true only when this call granted it; a null player, an
     *  unknown id or an already owned node return false. */
    public static boolean grant(ServerPlayer player, String id) {
        Node node = byId(id);
        // Checking ownership first keeps a repeat grant from firing the one-shots again.
        if (player == null || node == null || has(player, id)) return false;
        SuitResearch.set(player.server, player.getUUID(),
                SuitResearch.of(player).withTier(id, 1));
        researched(player, node);
        return true;
    }

    private static void researched(ServerPlayer player, Node node) {
        player.displayClientMessage(Component.translatable(
                "message.melmelix.research.node_done",
                Component.translatable(node.nameKey())).withStyle(ChatFormatting.AQUA), true);
        player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.MASTER, 0.6f, 1.6f);
        List<Consumer<ServerPlayer>> listeners = LISTENERS.get(node.id());
        if (listeners != null) {
            // The listeners are iterated over a copy, so a hook that registers further listeners
            // does not disturb this loop.
            for (Consumer<ServerPlayer> fn : List.copyOf(listeners)) {
                try {
                    fn.accept(player);
                } catch (RuntimeException e) { // a bad hook never eats the research
                    LogUtils.getLogger()
                            .warn("Infinity Bound: research listener for {} failed", node.id(), e);
                }
            }
        }
    }

    /** Re-evaluates every registered gate against the player's current state
     *  and writes the results into {@link PlayerResearch} as gate tiers.
     *  Writes only when something changed. */
    public static void refreshGates(ServerPlayer player) {
        ResearchCatalog.ensure();
        if (player == null || player.server == null) return;
        // Story mode off forces every gate open. Gate predicates are still called, but their
        // result is ignored.
        boolean story = StoryMode.off(player.server);
        PlayerResearch research = SuitResearch.of(player);
        PlayerResearch next = research;
        for (Map.Entry<String, Predicate<ServerPlayer>> entry : GATES.entrySet()) {
            boolean open;
            // with story mode off every gate is open
            try {
                open = story || entry.getValue().test(player);
            } catch (RuntimeException e) { // a failing predicate counts as closed
                // An exception counts as closed only while story mode is on.
                open = story;
            }
            int want = open ? 1 : 0;
            // The copy is only rebuilt on a real change, so next stays the same object when
            // nothing changed, and the check below skips the save.
            if (next.tier(GATE_PREFIX + entry.getKey()) != want) {
                next = next.withTier(GATE_PREFIX + entry.getKey(), want);
            }
        }
        if (next != research) SuitResearch.set(player.server, player.getUUID(), next);
    }

    /** Wires the payload registration and the gate refresh listeners, and
     *  loads the catalogue. */
    public static void register(IEventBus modBus) {
        modBus.addListener(ResearchNodes::payloads);
        NeoForge.EVENT_BUS.addListener(ResearchNodes::onLogin);
        NeoForge.EVENT_BUS.addListener(ResearchNodes::onTick);
        ResearchCatalog.ensure();
    }

    /** Gates evaluate immediately on join. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refreshGates(player);
    }

    /** Periodic sweep (every 60 ticks, ~3 s) for gates a player clears
     *  mid-session. */
    private static void onTick(PlayerTickEvent.Post event) {
        // Using a remainder of 53 rather than 0 moves this check off tick multiples of 60.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 60 == 53) {
            refreshGates(player);
        }
    }

    /** Client → server: run the action of node {@code id} at the lab
     *  computer at {@code computer}. */
    public record ActionPayload(BlockPos computer, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> TYPE
                = new CustomPacketPayload.Type<>(MelmeLixMod.id("research_node_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC
                = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::computer,
                ByteBufCodecs.stringUtf8(64), ActionPayload::id,
                ActionPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("rn_research1");
        registrar.playToServer(ActionPayload.TYPE, ActionPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player actor = context.player();
                    if (actor instanceof ServerPlayer sp) runAction(sp, payload);
                }));
    }

    private static void runAction(ServerPlayer player, ActionPayload payload) {
        Action action = ACTIONS.get(payload.id());
        BlockPos computer = payload.computer();
        // the action exists, its node is bought, and the player is within
        // 8 blocks of a loaded lab computer
        if (action == null || player.isSpectator()
                || !has(player, payload.id())
                || !player.serverLevel().isLoaded(computer)
                || player.distanceToSqr(computer.getCenter()) > 64.0
                || !(player.serverLevel().getBlockEntity(computer)
                instanceof LabComputerBlockEntity)) return;
        // at most one action per player per 20 ticks
        long now = player.serverLevel().getGameTime();
        Long last = LAST_ACTION.get(player.getUUID());
        // If the game time has gone backwards (now < last), the cooldown is skipped instead of
        // blocking the player.
        if (last != null && now - last < 20 && now >= last) return;
        // The timestamp is stored before the action runs, so an action that throws still uses up
        // the cooldown.
        LAST_ACTION.put(player.getUUID(), now);
        action.run().accept(player);
    }
}
