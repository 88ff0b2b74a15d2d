package com.melmelix.pointbreak;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Display primitives, configured through loaded tags rather than setters: the transformation is built with
 * JOML and written out as float lists, and entities are set up via {@code load}.
 */
public final class Props {

    private Props() {}

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Build the transformation as TAG data: translation, scale, and a left rotation (yaw, then pitch). */
    static CompoundTag transform(float tx, float ty, float tz, float sx, float sy, float sz,
                                 float yawDeg, float pitchDeg) {
        // Yaw is applied before pitch, so the pitch tilts about the already-turned X axis.
        Quaternionf q = new Quaternionf()
            .rotateY((float) Math.toRadians(yawDeg))
            .rotateX((float) Math.toRadians(pitchDeg));
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(tx, ty, tz));
        t.put("left_rotation", floats(q.x, q.y, q.z, q.w));
        t.put("scale", floats(sx, sy, sz));
        // Identity quaternion, so only the left rotation affects the display.
        t.put("right_rotation", floats(0f, 0f, 0f, 1f));
        return t;
    }

    /** @return the tag with sky and block brightness maxed when {@code glow}. */
    private static CompoundTag bright(CompoundTag tag, boolean glow) {
        if (glow) {
            CompoundTag b = new CompoundTag();
            // 15 is the maximum light level for both channels.
            b.putInt("sky", 15);
            b.putInt("block", 15);
            tag.put("brightness", b);
        }
        return tag;
    }

    private static <T extends Entity> T place(ServerLevel level, T e, CompoundTag tag, Vec3 at, float yaw, String mark) {
        // Loading the tag before moveTo lets the explicit position and yaw win over any pos or
        // rotation in the tag.
        e.load(tag);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        if (mark != null) e.addTag(mark);
        // The entity is added only after it is fully configured, so clients never see an
        // unconfigured first state.
        level.addFreshEntity(e);
        return e;
    }

    /** A scaled stack. @param s uniform scale. */
    public static Display.ItemDisplay item(ServerLevel level, Vec3 at, ItemStack stack, float s, float yaw, boolean glow, String mark) {
        Display.ItemDisplay d = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        CompoundTag tag = new CompoundTag();
        tag.put("item", stack.saveOptional(level.registryAccess()));
        tag.putString("item_display", "fixed");
        // Three ticks of smoothing when the display is moved.
        tag.putInt("teleport_duration", 3);
        tag.put("transformation", transform(0, 0, 0, s, s, s, 0, 0));
        return place(level, d, bright(tag, glow), at, yaw, mark);
    }

    /** A scaled block, centred horizontally on {@code at}. */
    public static Display.BlockDisplay block(ServerLevel level, Vec3 at, BlockState state,
                                     float sx, float sy, float sz, boolean glow, String mark) {
        Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(state));
        tag.putInt("teleport_duration", 3);
        // Offsetting by half the width and depth moves the block's corner so its footprint is
        // centred on the position; the height still starts at the position.
        tag.put("transformation", transform(-sx / 2, 0, -sz / 2, sx, sy, sz, 0, 0));
        return place(level, d, bright(tag, glow), at, 0f, mark);
    }

    public static Display.TextDisplay text(ServerLevel level, Vec3 at, Component text, float s,
                                   int background, String mark) {
        Display.TextDisplay d = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        CompoundTag tag = new CompoundTag();
        tag.putString("text", Component.Serializer.toJson(text, level.registryAccess()));
        tag.putString("billboard", "center");
        tag.putInt("background", background);
        tag.putInt("line_width", 160);
        tag.put("transformation", transform(0, 0, 0, s, s, s, 0, 0));
        return place(level, d, bright(tag, true), at, 0f, mark); // text always at full brightness
    }

    /** An interaction entity of the given size that responds to use. */
    public static Interaction spot(ServerLevel level, Vec3 at, float w, float h, String mark) {
        Interaction i = new Interaction(EntityType.INTERACTION, level);
        CompoundTag tag = new CompoundTag();
        tag.putFloat("width", w);
        tag.putFloat("height", h);
        tag.putBoolean("response", true);
        return place(level, i, tag, at, 0f, mark);
    }

    /**
     * Restamp a display's transformation and let the client interpolate toward it over {@code ticks} frames.
     * The entity is reloaded from the tag; its position and yaw are kept.
     */
    public static void look(Display d, float tx, float ty, float tz,
                            float sx, float sy, float sz, float yaw, float pitch, int ticks) {
        if (d == null || d.isRemoved()) return;
        // Saving the full current state first keeps every other field when the reload replaces the
        // entity's data.
        CompoundTag tag = d.saveWithoutId(new CompoundTag());
        tag.put("transformation", transform(tx, ty, tz, sx, sy, sz, yaw, pitch));
        tag.putInt("interpolation_duration", Math.max(0, ticks));
        // Zero starts the interpolation on the next client update.
        tag.putInt("start_interpolation", 0);
        Vec3 at = d.position();
        float ry = d.getYRot();
        d.load(tag);
        // Position and yaw are reapplied because load restores them from the saved tag, with pitch
        // reset to zero.
        d.moveTo(at.x, at.y, at.z, ry, 0f);
    }

    public static ItemStack stack(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // An unparsable id gives an empty stack; a well-formed but unregistered id falls to
        // whatever the item registry returns for a missing key.
        return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }
}
