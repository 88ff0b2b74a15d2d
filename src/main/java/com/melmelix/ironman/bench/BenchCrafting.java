package com.melmelix.ironman.bench;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Server side of bench crafting: handles the screen's actions, judges beats, charges and
 * refunds materials, runs the arms' automatic crafting on the tick and finishes sets.
 */
public final class BenchCrafting {

    private BenchCrafting() {}

    /** Reach in blocks at which a player may work a bench. */
    private static final double REACH = 7.0;

    /** Quality recorded for beats landed by the arms. */
    private static final float AUTO_QUALITY = 0.9f;
    /** Set quality at or above which the clean-work bonus is awarded. */
    public static final float CLEAN = 0.85f;

    // ── The human arms ──────────────────────────────────────────────────────

    /**
     * Bridge to whatever gives a bench arms. The defaults provide no arms.
     */
    public interface ArmsHook {
        /** Whether arms can work this bench. */
        default boolean canAuto(Level level, BlockPos main) { return false; }
        /** Crafting-time multiplier while the arms work (< 1 = faster). */
        default float timeScale(Level level, BlockPos main) { return 1f; }
        /** Lets the arms adjust a completed result; null means nothing is left. */
        default ItemStack finished(ServerLevel level, BlockPos main, ItemStack result) { return result; }
    }
    /** The installed arms hook; the default has no arms. */
    public static volatile ArmsHook arms = new ArmsHook() {};

    // ── The arms' recording ─────────────────────────────────────────────────

    /**
     * The arms' current beat in world space — an immutable copy of the session state,
     * safe to hand to rendering.
     */
    public record AutoStep(StepType type, int step, int beat, int beatsTotal,
                           long startTick, int durationTicks,
                           List<net.minecraft.world.phys.Vec3> path,
                           net.minecraft.world.phys.Vec3 rest,
                           Tool tool, ItemStack item) {}

    /** Whether the player is alive and within reach of the bench. */
    private static boolean near(ServerPlayer p, BlockPos pos) {
        // Compares squared distances so no square root is taken; with reach 7 the limit is 49,
        // measured from the centre of the bench block.
        return p.isAlive() && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
    }

    /** Only the owner, a creative player, or anyone for an ownerless build may drive the session. */
    private static boolean mayRun(ServerPlayer p, CraftSession s) {
        // The creative check lets any creative player drive someone else's build, not only their
        // own.
        return s.owner() == null || s.owner().equals(p.getUUID()) || p.getAbilities().instabuild;
    }

    private static void say(ServerPlayer p, BlockPos pos, String key) {
        // Op 4 shows the line on the bench screen; the action-bar message also reaches a player
        // whose screen is closed.
        CompoundTag t = new CompoundTag();
        t.putInt("op", 4);
        t.putString("msg", "bench.melmelix.say." + key);
        BenchNetwork.send(p, pos, t);
        p.displayClientMessage(Component.translatable("bench.melmelix.say." + key).withStyle(ChatFormatting.YELLOW), true);
    }

    /** Sends the bench view to the player, with the catalog only while the bench is idle,
     *  and whether arms are available. */
    private static void sendView(ServerPlayer p, BlockPos pos, BenchHost host, int op) {
        CompoundTag t = new CompoundTag();
        t.putInt("op", op);
        // The catalog only goes out on an idle bench, since a running craft cannot start another
        // set.
        if (host.craft().idle()) t.put("catalog", BenchCatalog.save(BenchCatalog.build(p, host), p.registryAccess()));
        t.putBoolean("arms", arms.canAuto(p.level(), pos));
        BenchNetwork.send(p, pos, t);
    }

    /**
     * Opens the bench for a player and makes them its operator — unless the running craft
     * belongs to someone else, or another operator is still standing at the bench.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        BenchHost host = player == null ? null : BenchHost.at(player.level(), pos);
        if (host == null || !(player.level() instanceof ServerLevel level)) return;
        CraftSession s = host.craft();
        // A craft in progress stays closed to others, but an idle bench can be opened by anyone.
        if (!s.idle() && !mayRun(player, s)) { say(player, pos, "not_yours"); return; }
        UUID op = s.operator();
        // A stale operator who logged out, changed dimension or walked beyond reach does not block
        // a newcomer.
        if (op != null && !op.equals(player.getUUID())) {
            ServerPlayer other = level.getServer().getPlayerList().getPlayer(op);
            if (other != null && other.level() == level && near(other, pos)) { say(player, pos, "in_use"); return; }
        }
        s.setOperator(player.getUUID());
        host.benchChanged();
        sendView(player, pos, host, 1);
    }

    /** Begin a craft: check the bench and the set's gate, charge the cost and make the player
     *  operator. Returns the refusal message, or null on success. */
    public static net.minecraft.network.chat.Component begin(ServerPlayer player, BlockPos pos, String setId, CompoundTag ctx) {
        BenchHost host = player == null ? null : BenchHost.at(player.level(), pos);
        BenchSet set = BenchSets.get(setId);
        if (host == null || set == null) return net.minecraft.network.chat.Component.translatable("bench.melmelix.say.gone");
        CraftSession s = host.craft();
        if (!s.idle()) { say(player, pos, "busy"); return net.minecraft.network.chat.Component.translatable("bench.melmelix.say.busy"); }
        if ((set.benches & host.benchKind()) == 0) { say(player, pos, "wrong_bench"); return net.minecraft.network.chat.Component.translatable("bench.melmelix.say.wrong_bench"); }
        net.minecraft.network.chat.Component no = set.gate(player, player.level(), pos);
        if (no != null) { player.displayClientMessage(no, true); return no; }
        CompoundTag c = ctx == null ? new CompoundTag() : ctx;
        // Creative players pay nothing.
        List<ItemStack> paid = new ArrayList<>();
        // Every cost entry is counted before anything is taken, so a missing item refuses the
        // whole craft without a partial charge.
        if (!player.getAbilities().instabuild) {
            // Merging first adds up repeated entries for one item, so the check against the
            // inventory count covers the full amount needed.
            List<ItemStack> cost = BenchCatalog.merged(set.cost(player, c));
            Inventory inv = player.getInventory();
            for (ItemStack need : cost) {
                if (count(inv, need.getItem()) < need.getCount()) { say(player, pos, "missing"); return net.minecraft.network.chat.Component.translatable("bench.melmelix.say.missing"); }
            }
            for (ItemStack need : cost) take(inv, need.getItem(), need.getCount(), paid);
            inv.setChanged();
        }
        // The paid stacks travel with the session, so cancel can return exactly what was charged.
        s.start(set.id, c, player.getUUID(), paid);
        s.setOperator(player.getUUID());
        host.benchChanged(); sendView(player, pos, host, 1);
        return null;
    }

    private static int count(Inventory inv, net.minecraft.world.item.Item item) {
        int n = 0;
        // Every slot is counted, including armour and offhand, and the same slots are scanned by
        // take.
        for (int i = 0; i < inv.getContainerSize(); i++) { ItemStack s = inv.getItem(i); if (s.is(item)) n += s.getCount(); }
        return n;
    }
    private static void take(Inventory inv, net.minecraft.world.item.Item item, int n, List<ItemStack> into) {
        int left = n;
        // Takes from the first slots forward until n items are gone; each slice taken is recorded
        // into the list as a separate stack.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            int k = Math.min(left, s.getCount());
            into.add(s.copyWithCount(k)); s.shrink(k); left -= k;
        }
    }
    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Inventory.add may shrink the stack in place, so only the remainder is dropped at the
        // player's feet.
        if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
    }

    // ── Operation ───────────────────────────────────────────────────────────

    /** Screen → server: one action against a bench. Ownership is re-checked per
     *  action — the server alone decides. */
    static void handle(ServerPlayer player, BenchNetwork.Act p) {
        BlockPos pos = p.pos();
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos)) return;
        BenchHost host = BenchHost.at(level, pos);
        // Actions from a player out of reach or at an unloaded position are dropped silently.
        if (host == null || !near(player, pos)) return;
        CraftSession s = host.craft();
        boolean operator = player.getUUID().equals(s.operator());
        switch (p.action()) {
            case 1 -> {
                if (!s.idle()) { say(player, pos, "busy"); return; }
                // A null entry means the key is not startable now; the catalog is rebuilt only to
                // pick the message.
                BenchCatalog.Entry e = BenchCatalog.find(player, host, p.key());
                if (e == null) {
                    // Tell a locked entry apart from one that is gone.
                    boolean locked = BenchCatalog.build(player, host).stream()
                            .anyMatch(o -> o.locked() && o.key().equals(p.key()));
                    say(player, pos, locked ? "locked" : "gone"); return;
                }
                begin(player, pos, e.setId(), e.ctx());
            }
            case 2 -> {
                if (operator) beat(level, pos, host, player, p.a(), p.b(), p.c(), p.q());
            }
            case 3 -> {
                // Manual advance only when the client names the current step and that step is
                // really complete, so a stale or repeated click does nothing.
                if (operator && s.active() && !s.auto() && p.a() == s.step() && s.stepDone(s.step()))
                    advance(level, pos, host, player);
            }
            case 4 -> {
                // Give the station up; the craft keeps going.
                if (operator) { s.setOperator(null); host.benchChanged(); }
            }
            case 5 -> {
                if (s.idle() || !mayRun(player, s)) return;
                cancel(level, pos, player);
                // The view is refreshed only if this player still holds the station after the
                // cancel.
                if (player.getUUID().equals(host.craft().operator())) sendView(player, pos, host, 3);
            }
            case 6 -> {
                if (!s.finished() || !mayRun(player, s)) return;
                ItemStack out = takeResult(level, pos);
                give(player, out);
                // A non-operator who collects the result leaves the station free rather than
                // taking it over.
                host.craft().setOperator(operator ? player.getUUID() : null);
                host.benchChanged();
                if (operator) sendView(player, pos, host, 3);
            }
            case 7 -> {
                if (!s.active() || !mayRun(player, s)) return;
                // A non-zero a turns the arms on and zero turns them off.
                if (p.a() != 0) { if (!startAuto(player, pos, arms.timeScale(level, pos))) say(player, pos, "no_arms"); }
                else stopAuto(level, pos);
            }
            case 8 -> {
                // Undo a placed target that cost nothing.
                BenchStep st = s.currentStep();
                if (!operator || !s.active() || s.auto() || st == null
                        || p.a() != s.step() || st.type != StepType.PLACE || !s.beatDone(p.a(), p.b())) return;
                BenchStep.Target t = st.target(p.b());
                // Undoing a target that consumed items would give no refund, so it is refused.
                if (t == null || !t.pays.isEmpty()) return;   // never undo a paying claim
                s.unmark(p.a(), p.b());
                host.benchChanged();
            }
            default -> {}
        }
    }

    /**
     * One beat from the operator, judged on the server. Quality is capped at 1; a negative
     * quality means the beat was declined.
     */
    private static void beat(ServerLevel level, BlockPos pos, BenchHost host, ServerPlayer player,
                             int step, int beat, int variant, float quality) {
        CraftSession s = host.craft();
        BenchSet set = s.set();
        if (!s.active() || s.auto() || set == null || step != s.step()) return;
        BenchStep st = set.step(step);
        // The beat index must lie in 0 to beats-1 of the current step.
        if (st == null || beat < 0 || beat >= st.beats()) return;
        // Declined beat: only let the set react, nothing is judged.
        if (quality < 0) {
            // A quality of -1 tells the set the beat was declined; no items are taken and nothing
            // is marked.
            net.minecraft.network.chat.Component no = set.beat(player, host, s, step, beat, variant, -1);
            if (no != null) player.displayClientMessage(no, true);
            return;
        }
        long now = level.getGameTime();
        if (s.beatDone(step, beat)) return;          // claimed already
        if (st.ordered() && beat != s.beats(step)) return;   // ordered steps go one beat after the other
        // The second test lets a beat through if the game time went backwards, so a reset clock
        // cannot lock the bench.
        if (now - s.lastBeatTick < 2 && now >= s.lastBeatTick) return;   // at most one beat every two ticks
        net.minecraft.world.entity.player.Inventory manualInv = player.getInventory();
        boolean creative = player.getAbilities().instabuild;
        List<ItemStack> paid = new ArrayList<>();       // what the beat consumes — refunded if the set refuses it
        BenchStep.Target t = st.target(beat);
        if (!creative && st.type == StepType.PLACE && t != null && !t.pays.isEmpty()) {
            net.minecraft.world.item.Item found = null;
            // The first alternative item the player has enough of is used, in the target's listed
            // order.
            for (net.minecraft.world.item.Item alt : t.pays) if (count(manualInv, alt) >= t.count) { found = alt; break; }
            if (found == null) { say(player, pos, "missing"); return; }
            take(manualInv, found, t.count, paid);
        }
        if (!creative && st.type == StepType.WRAP && st.wrapPays != null) {
            if (count(manualInv, st.wrapPays) < 1) { say(player, pos, "missing"); return; }
            take(manualInv, st.wrapPays, 1, paid);
        }
        // Items are taken before the set judges the beat, so the set sees the inventory after
        // payment; refusing refunds them.
        net.minecraft.network.chat.Component no = set.beat(player, host, s, step, beat, variant, Math.min(1f, quality));
        if (no != null) {   // the set refused: refund what was taken
            for (ItemStack back : paid) give(player, back);
            player.displayClientMessage(no, true);
            return;
        }
        // Paid items join the session materials, so cancel refunds them as well.
        if (!paid.isEmpty()) { manualInv.setChanged(); s.materials().addAll(paid); }   // paid items become session materials
        s.mark(step, beat, variant, Math.min(1f, quality));
        s.lastBeatTick = now;
        // Beat sound with a slight pitch jitter.
        level.playSound(player, pos, beatSound(st.type), net.minecraft.sounds.SoundSource.BLOCKS,
                0.8f, 0.94f + level.random.nextFloat() * 0.12f);
        // Stay on the step while it is unfinished or still has optional targets open; otherwise advance.
        if (st.allMask() != s.doneMask(step) && (st.hasOptional() || !s.stepDone(step))) host.benchChanged();
        else advance(level, pos, host, player);
    }

    /** The sound a beat of each step type makes. */
    private static net.minecraft.sounds.SoundEvent beatSound(StepType type) {
        // The switch covers every step type, so a new type will not compile until it has a sound
        // here.
        return switch (type) {
            case PLACE -> BenchRegistry.PLACE.get();
            case HAMMER -> BenchRegistry.HAMMER_HIT.get();
            case SOLDER -> BenchRegistry.SOLDER_BEAD.get();
            case WELD -> BenchRegistry.WELD_STRIKE.get();
            case SCREW -> BenchRegistry.SCREW_SEAT.get();
            case WIRE -> BenchRegistry.WIRE_CLIP.get();
            case WRAP -> BenchRegistry.WRAP_TURN.get();
            case POUR -> BenchRegistry.POUR_FULL.get();
            case INSERT -> BenchRegistry.PRESS_SEAT.get();
        };
    }

    /** Step complete → next step, or the set is done: the result is built (and handed to the
     *  arms on assembly benches), stored in the session, and clean work is rewarded. */
    private static void advance(ServerLevel level, BlockPos pos, BenchHost host, ServerPlayer player) {
        CraftSession s = host.craft();
        BenchSet set = s.set();
        if (set == null) return;
        int next = s.step() + 1;
        if (next < set.steps.size()) {
            s.setStep(next);
            // Beat -1 with a duration of 0 means no beat is in flight, so the next tick picks the
            // first open beat.
            if (s.auto()) s.autoBeat(-1, level.getGameTime(), 0);   // the arms start the new step fresh
            level.playSound(null, pos, BenchRegistry.STEP_DONE.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.0f);
            host.benchChanged();
            return;
        }
        java.util.UUID operator = s.operator();
        float quality = s.quality();
        int steps = set.steps.size();
        // The operator and quality are read before finish, since finish or the arms may change the
        // session.
        ItemStack result = set.finish(player, level, pos, s);
        // Bit 2 of the bench kind marks assembly benches whose result passes through the arms
        // hook.
        if (!result.isEmpty() && (host.benchKind() & 2) != 0) {
            ItemStack fate = arms.finished(level, pos, result);
            result = fate == null ? ItemStack.EMPTY : fate;
        }
        // Only store the result if the session is still on the final step of this set.
        if (host.craft().active() && host.craft().set() == set && host.craft().step() == steps - 1) {
            if (result.isEmpty()) {
                // Nothing came out: clear the session but keep the operator.
                host.craft().clear();
                host.craft().setOperator(operator);
            } else host.craft().finish(result);
        }
        level.playSound(null, pos, BenchRegistry.SET_DONE.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.0f);
        if (player != null && quality >= CLEAN) {
            // Clean work: an XP bonus above the bench and an aqua message.
            ExperienceOrb.award(level, new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY() + 1.3, pos.getZ() + 0.5), 3 + steps * 2);
            player.displayClientMessage(Component.translatable("bench.melmelix.say.clean_work").withStyle(ChatFormatting.AQUA), true);
        }
        host.benchChanged();
        // Refresh the operator's view once the bench is idle again.
        net.minecraft.server.level.ServerPlayer op = operator == null ? null : level.getServer().getPlayerList().getPlayer(operator);
        // Only an operator who kept the station on an idle bench gets a fresh catalog.
        if (op != null && host.craft().idle() && operator.equals(host.craft().operator())) sendView(op, pos, host, 3);
    }

    /** Remove the operator from a bench and tell their screen; the craft keeps going. */
    public static void kick(ServerLevel level, BlockPos pos) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null || host.craft().operator() == null) return;
        ServerPlayer op = level.getServer().getPlayerList().getPlayer(host.craft().operator());
        // The operator is cleared even when offline; only an online player gets the op 2 close
        // message.
        host.craft().setOperator(null);
        host.benchChanged();
        if (op != null) { CompoundTag t = new CompoundTag(); t.putInt("op", 2); BenchNetwork.send(op, pos, t); }
    }

    /**
     * Abort a build and return its materials — to the caller, else to the online owner,
     * else dropped above the bench. The operator keeps the station.
     *
     * @return true if a build was actually running.
     */
    public static boolean cancel(ServerLevel level, BlockPos pos, ServerPlayer by) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null || host.craft().idle()) return false;
        CraftSession s = host.craft();
        List<ItemStack> back = new ArrayList<>();
        // Drops are collected before clear, which would otherwise discard the materials.
        s.drops(back);
        net.minecraft.server.level.ServerPlayer to = by;
        // With no caller, an offline owner means the items drop above the bench.
        if (to == null && s.owner() != null) to = level.getServer().getPlayerList().getPlayer(s.owner());
        java.util.UUID operator = s.operator();
        s.clear();
        s.setOperator(operator);
        for (ItemStack stack : back) {
            if (to != null) give(to, stack);
            else net.minecraft.world.level.block.Block.popResource(level, pos.above(), stack);
        }
        level.playSound(null, pos, BenchRegistry.LEAVE.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
        host.benchChanged();
        return true;
    }

    /** Hands back the finished result and clears the session; empty if nothing is finished. */
    public static ItemStack takeResult(ServerLevel level, BlockPos pos) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null || !host.craft().finished()) return ItemStack.EMPTY;
        // A copy is returned because clear resets the session that held the result.
        ItemStack out = host.craft().result().copy();
        host.craft().clear();
        level.playSound(null, pos, BenchRegistry.PICK.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.0f);
        host.benchChanged();
        return out;
    }

    // ── Arms ────────────────────────────────────────────────────────────────

    /**
     * Set the arms to work on a running craft. Returns false if the bench has no arms
     * or nothing is running.
     */
    public static boolean startAuto(ServerPlayer by, BlockPos pos, float timeScale) {
        BenchHost host = by == null ? null : BenchHost.at(by.level(), pos);
        // Both players and the arms must qualify; the level overload skips the arms check.
        if (host == null || !host.craft().active() || !arms.canAuto(by.level(), pos)) return false;
        host.craft().setAuto(true, timeScale); host.benchChanged();
        return true;
    }

    /** Server-initiated arms, without checking whether the bench has arms. */
    public static boolean startAuto(net.minecraft.server.level.ServerLevel level, BlockPos pos, float timeScale) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null || !host.craft().active()) return false;
        host.craft().setAuto(true, timeScale); host.benchChanged(); return true;
    }

    public static void stopAuto(net.minecraft.world.level.Level level, BlockPos pos) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null || !host.craft().auto()) return;
        host.craft().setAuto(false, 1f); host.benchChanged();
    }

    /** The arms' current beat in world space, or null when they are not working a beat. */
    public static AutoStep autoStep(net.minecraft.world.level.Level level, BlockPos pos) {
        BenchHost host = BenchHost.at(level, pos);
        if (host == null) return null;
        CraftSession s = host.craft();
        BenchStep st = s.currentStep();
        if (!s.auto() || st == null || s.autoBeat() < 0) return null;
        BenchFrame f = host.benchFrame();
        // The path is flat x,z pairs at the step's height; an odd trailing value is ignored.
        float[] p = st.beatPath(s.autoBeat(), host.benchKind());
        List<net.minecraft.world.phys.Vec3> path = new ArrayList<>(p.length / 2);
        for (int i = 0; i + 1 < p.length; i += 2) path.add(f.toWorld(p[i], st.height, p[i + 1]));
        return new AutoStep(st.type, s.step(), s.autoBeat(), st.beats(),
                s.autoStart(), Math.max(1, s.autoTicks()), path,
                f.toWorld(0, 0.42, -f.halfZ() * 0.5), st.tool,
                carriedItem(st, s.autoBeat()));
    }

    /** What the arms carry for a beat: the target's icon on PLACE and INSERT steps, else empty. */
    private static ItemStack carriedItem(BenchStep st, int beat) {
        BenchStep.Target t = st.type == StepType.PLACE || st.type == StepType.INSERT
                ? st.target(beat) : null;
        return t == null ? ItemStack.EMPTY : t.icon;
    }

    // ── Tick ────────────────────────────────────────────────────────────────

    public static void tick(ServerLevel level, BlockPos pos, BenchHost host) {
        CraftSession s = host.craft();
        long now = level.getGameTime();

        // Once a second, drop an operator who left or went out of reach.
        if (s.operator() != null && now % 20 == 0) {
            ServerPlayer op = level.getServer().getPlayerList().getPlayer(s.operator());
            if (op == null || op.level() != level || !near(op, pos)) { s.setOperator(null); host.benchChanged(); }
        }

        if (!s.auto()) return;
        BenchSet set = s.set();
        BenchStep st = s.currentStep();
        // An arms run with no set or step left is stopped rather than left spinning.
        if (set == null || st == null) { s.setAuto(false, 1f); host.benchChanged(); return; }
        ServerPlayer owner = s.owner() == null ? null
                : level.getServer().getPlayerList().getPlayer(s.owner());

        // Land the arms' current beat once its time is up.
        if (s.autoBeat() >= 0 && now - s.autoStart() >= s.autoTicks()) {
            int beat = s.autoBeat();
            int variant = st.sources.isEmpty() ? 0 : st.sources.get(0).variant();
            // A beat already claimed by hand is not judged again, only marked.
            net.minecraft.network.chat.Component no = s.beatDone(s.step(), beat) ? null
                    : set.beat(owner, host, s, s.step(), beat, variant, AUTO_QUALITY);
            if (no != null) {
                // The set refused: stop the arms and tell the owner.
                s.setAuto(false, 1f); host.benchChanged();
                if (owner != null) owner.displayClientMessage(no, true);
                return;
            }
            s.mark(s.step(), beat, variant, AUTO_QUALITY);
            s.autoBeat(-1, now, 0);
            level.playSound(null, pos, beatSound(st.type), net.minecraft.sounds.SoundSource.BLOCKS,
                    0.8f, 0.94f + level.random.nextFloat() * 0.12f);
            if (s.stepDone(s.step())) { advance(level, pos, host, owner);
                    // advance may finish the set or end the arms, so the step is reloaded before
                    // picking the next beat.
                    if (!host.craft().auto()) return;
                st = host.craft().currentStep(); if (st == null) return; }
        }
        if (s.autoBeat() < 0) {
            long required = st.requiredMask() & ~s.doneMask(s.step());
            if (required == 0) { advance(level, pos, host, owner); return; }
            // The lowest unfinished required bit is taken, so the arms work beats in index order.
            int next = Long.numberOfTrailingZeros(required);
            // Beats that cost items need the player's hand: the arms stop and ask.
            BenchStep.Target t = st.target(next);
            // The arms never pay items, so they stop before a paying beat rather than skipping it.
            if ((st.type == StepType.PLACE && t != null && !t.pays.isEmpty())
                    || (st.type == StepType.WRAP && st.wrapPays != null)) {
                s.setAuto(false, 1f); host.benchChanged();
                if (owner != null) owner.displayClientMessage(Component.translatable(
                        "bench.melmelix.say.arms_need_you").withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // Scaled time has a floor of 4 ticks: 10 ticks at scale 0.3 gives round(3) = 3, raised
            // to 4.
            s.autoBeat(next, now, Math.max(4, Math.round(st.autoTicks * s.autoScale())));
            host.benchChanged();
        }
    }
}
