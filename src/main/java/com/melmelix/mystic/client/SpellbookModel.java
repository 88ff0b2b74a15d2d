/*
 * Builds the vertex data for a book that opens, closes and turns a page, as two float meshes of
 * eight values per vertex (position, texture coordinate, RGB), with lighting baked into the
 * colours. build() poses one hinge matrix per cover and one for the spine from the opening amount,
 * samples the turning sheet's curve when a turn is under way, and then emits covers, page blocks,
 * spine, strap, clasp, ribbon and the sheet. The shared scratch vectors, the gilt level and the
 * front flag pass state between the helper calls, so the order of calls inside build() matters.
 * Page surfaces go to pages and use a 2x2 tile layout; everything else goes to sheet and uses
 * pixel rectangles from a 256-wide texture.
 */
package com.melmelix.mystic.client;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The parametric spellbook: world-space geometry for closed, opening, and
 * page-turning states with directional lighting baked in at build time.
 */
final class SpellbookModel {
  static final float PW = 1.0F;
  static final float PH = 1.225F;
  static final float OVER = 0.05F;
  static final float BT = 0.035F;
  static final float STACK = 0.18F;
  static final float ZH = 0.09F;
  static final float ZG = 0.03F;
  static final float TILT = (float) Math.toRadians(7.0);
  static final int COLS = 12;

  private static final float[] FRONT = {160, 0, 84, 107};
  private static final float[] BACK = {160, 108, 84, 107};
  private static final float[] SPINE = {244, 0, 12, 107};
  private static final float[] INNER = {0, 200, 16, 16};
  private static final float[] EDGE = {16, 200, 16, 16};
  private static final float[] GILT = {32, 200, 16, 16};
  private static final float[] STRAP = {48, 200, 16, 16};
  private static final float[] RIBBON = {64, 200, 16, 16};

  /**
   * Growable float buffer where n counts floats written, so a vertex count is n / 8; clear() keeps
   * the array, so later builds reuse the grown capacity.
   */
  static final class Mesh {
    float[] d = new float[8192];
    int n;

    void clear() {
      n = 0;
    }

    void put(
        float x, float y, float z, float u, float v,
        float r, float g, float b) {
      // Doubles the array whenever the next vertex would not fit, so appends never run past the
      // end.
      if (n + 8 > d.length) {
        d = Arrays.copyOf(d, d.length * 2);
      }
      d[n++] = x;
      d[n++] = y;
      d[n++] = z;
      d[n++] = u;
      d[n++] = v;
      d[n++] = r;
      d[n++] = g;
      d[n++] = b;
    }
  }

  final Mesh sheet = new Mesh();
  final Mesh pages = new Mesh();

  /**
   * Scratch vectors: quad(), half() and the sheet loop write the four corners into vertA to vertD,
   * and normal() and pageQuad() read them afterwards, so nothing may overwrite them between those
   * calls.
   */
  private final Vector3f vertA = new Vector3f();
  private final Vector3f vertB = new Vector3f();
  private final Vector3f vertC = new Vector3f();
  private final Vector3f vertD = new Vector3f();
  private final Vector3f n = new Vector3f();
  private final Vector3f e1 = new Vector3f();
  private final Vector3f e2 = new Vector3f();
  private final Matrix4f flat = new Matrix4f();
  private final Matrix4f right = new Matrix4f();
  private final Matrix4f left = new Matrix4f();
  private final Matrix4f spine = new Matrix4f();
  private final Matrix4f scratch = new Matrix4f();
  private final float[] sheetX = new float[COLS + 1];
  private final float[] sheetZ = new float[COLS + 1];
  /**
   * Specular strength read by shade() and quad(); callers set it before gilded parts and reset it
   * to 0 afterwards.
   */
  private float gilt;
  /**
   * Set by normal(): true when the raw normal pointed away from the origin; build() reads it to
   * choose which face of the turning sheet is visible.
   */
  private boolean front;

  /**
   * Splits the fixed STACK between the two page blocks, so they always sum to STACK; fill 0 gives
   * left 0.036 and right 0.144, fill 1 the reverse.
   */
  static float thickness(float fill, int slot) {
    float l = STACK * (0.2F + 0.6F * fill);
    return slot < 0 ? l : STACK - l;
  }

  /**
   * Page-top height across the block: rises exponentially from ZG at the spine (u = 0) to fill at
   * the edge (u = 1), plus a bulge of up to 0.012 at the middle.
   */
  static float top(float fill, float u) {
    double k = -7;
    float err = (float) ((1 - Math.exp(k * u)) / (1 - Math.exp(k)));
    return ZG + (fill - ZG) * err
        + 0.012F * (float) Math.sin(Math.PI * u);
  }

  /**
   * Rotation angle of one sheet column, 0 to PI; the 0.35 offset staggers columns so the sheet
   * curls. For fill 0.5, u 0, not down, p = 0.675 and the smoothstep gives about 0.75 * PI, while
   * u 1 gives p = 0.325 and only about 0.25 * PI.
   */
  static float turn(float fill, float u, boolean down) {
    float k = 0.35F;
    float p = down
        ? fill * (1 + k) - k * (1 - u)
        : fill * (1 + k) - k * u;
    p = Math.max(0, Math.min(1, p));
    return (float) Math.PI * p * p * (3 - 2 * p);
  }

  void build(
      Matrix4f pose, float open, float fill, float turn,
      boolean down, float now) {
    sheet.clear();
    pages.clear();
    // Smoothstep eases the opening; pitch then runs from PI - TILT when closed (left cover folded
    // onto the right) to TILT when fully open, and open 0.5 gives PI / 2.
    float o = open * open * (3 - 2 * open);
    float pitch = (float) Math.PI - TILT - o * ((float) Math.PI - 2 * TILT);
    hinge(right, pose, -TILT, 0);
    hinge(left, pose, pitch, 0);
    // The spine sits at the mean of both cover angles and is shifted sideways by a sine of that
    // angle, so it is unshifted when the book lies open.
    hinge(spine, pose, (pitch - TILT) * 0.5F,
        0.08280001F * (float) Math.sin((pitch - TILT) * 0.5F));

    float lThick = thickness(fill, -1);
    float rThick = thickness(fill, 1);
    // The sheet is only built once the book is fully open; a negative turn disables it.
    boolean sweep = turn >= 0 && open > 0.999F;
    float uLocal = down ? turn : 1 - turn;
    if (sweep) {
      for (int col = 0; col <= COLS; col++) {
        float xb = (float) col / COLS;
        // Each of the COLS + 1 sample columns gets its own angle, and its height blends between
        // the right and left page tops by how far it has turned.
        float phi = turn(uLocal, xb, down);
        float curve = phi / (float) Math.PI;
        float hz = top(rThick, xb) * (1 - curve) + top(lThick, xb) * curve
            + 0.004F + 0.012F * (float) Math.sin(phi);
        float bx = PW * (float) Math.cos(phi) * xb;
        float bz = hz + xb * (float) Math.sin(phi) * 0.92F;
        float ang = -TILT + 2 * TILT * curve;
        float c = (float) Math.cos(ang);
        float s = (float) Math.sin(ang);
        // Rotates the column about the hinge line at z = ZH by an angle going from -TILT to TILT,
        // matching the right cover at the start of a turn and the fully opened left cover at the
        // end.
        sheetX[col] = bx * c + (bz - ZH) * s;
        sheetZ[col] = ZH - bx * s + (bz - ZH) * c;
      }
    }

    // Must follow the sheet loop, because half() calls shadow(), which reads sheetX and sheetZ;
    // the slot numbers pick which page tile each block shows while a turn is under way.
    half(right, +1, rThick, sweep, sweep && !down ? 3 : 1);
    half(left, -1, lThick, sweep, sweep && down ? 2 : 0);

    float ylo = -0.6625F;
    float yhi = 0.6625F;
    gilt = 0;
    box(sheet, spine, -0.11F, ylo, -0.049000002F, 0.11F,
        yhi, -0.002F, INNER, 0.22F, 0.9F);
    quad(sheet, spine, -0.11F, yhi, -0.05F, 0.11F,
        yhi, -0.05F, 0.11F, ylo, -0.05F,
        -0.11F, ylo, -0.05F, SPINE, 0, 0, 1, 1, 1, 1, 1, 1);

    float band = 1.05F;
    // Strap hangs from the right cover's outer edge at 1.05, angled 24 degrees with a small sway
    // driven by now.
    scratch.set(right).translate(band, 0, -0.0175F)
        .rotateY((float) Math.toRadians(24) + 0.03F * (float) Math.sin(now * 1.7F));
    box(sheet, scratch, 0, -0.075F, -0.012F, 0.17F, 0.075F, 0.012F, STRAP, 0.17F, 1);
    gilt = 0.7F;
    box(sheet, scratch, 0.15F, -0.095F, -0.020F, 0.235F, 0.095F, 0.020F, GILT, 0.1F, 1);
    gilt = 0;

    float w0 = 0.035F;
    float w1 = 0.085F;
    float z0 = top(rThick, w0) + 0.004F;
    float z1 = top(rThick, w1) + 0.004F;
    float rib = -PH / 2;
    // The ribbon lies just above the right page top (0.004 up) from top to bottom edge, then two
    // hanging segments sway with a phase lag between them and get darker toward the tip.
    quad(sheet, right, w0, PH / 2, z0, w1, PH / 2, z1, w1, rib, z1, w0, rib,
        z0, RIBBON, 0, 0, 1, 1, 1, 1, 1, 1);
    float wave = 0.020F * (float) Math.sin(now * 1.3F);
    float wave2 = 0.045F * (float) Math.sin(now * 1.3F - 0.7F);
    quad(sheet, right, w0, rib, z0, w1, rib, z1, w1 + wave,
        rib - 0.11F, z1 - 0.05F, w0 + wave, rib - 0.11F, z0 - 0.05F,
        RIBBON, 0, 0, 1, 1, 0.95F, 0.95F, 0.9F, 0.9F);
    quad(sheet, right, w0 + wave, rib - 0.11F, z0 - 0.05F, w1 + wave,
        rib - 0.11F, z1 - 0.05F, w1 + wave2, rib - 0.24F,
        z1 - 0.13F, w0 + wave2 + 0.012F, rib - 0.24F + 0.03F,
        z0 - 0.13F, RIBBON, 0, 0, 1, 1, 0.9F, 0.9F, 0.82F, 0.82F);

    if (sweep) {
      flat.set(pose);
      int slotFront = down ? 3 : 1;
      int slotBack = down ? 0 : 2;
      for (int col = 0; col < COLS; col++) {
        float x0 = (float) col / COLS;
        float x1b = (float) (col + 1) / COLS;
        flat.transformPosition(vertA.set(sheetX[col], PH / 2, sheetZ[col]));
        flat.transformPosition(vertB.set(sheetX[col + 1], PH / 2,
            sheetZ[col + 1]));
        flat.transformPosition(vertC.set(sheetX[col + 1], -PH / 2,
            sheetZ[col + 1]));
        flat.transformPosition(vertD.set(sheetX[col], -PH / 2, sheetZ[col]));
        normal(vertA, vertB, vertD);
        // The sheet side facing the origin shows the front slot with u running forward; the other
        // side shows the back slot, mirrored and 3 percent darker.
        boolean belly = front;
        float sh = 0.86F + 0.14F * shade();
        float aoA = 0.72F + 0.28F * smooth(x0 / 0.16F);
        float aoB = 0.72F + 0.28F * smooth(x1b / 0.16F);
        if (belly) {
          pageQuad(slotFront, x0, x1b, sh * aoA, sh * aoB);
        } else {
          pageQuad(slotBack, 1 - x0, 1 - x1b, sh * aoA * 0.97F,
              sh * aoB * 0.97F);
        }
      }
    }
  }

  /**
   * Writes one sheet column from vertA to vertD into pages; slot picks the quarter of the texture,
   * for example slot 3 gives column offset 0.5 and row offset 0.5.
   */
  private void pageQuad(
      int slot, float u0, float u1, float s0, float s1) {
    float col = (slot & 1) * 0.5F;
    float row = (slot >> 1) * 0.5F;
    pages.put(vertA.x, vertA.y, vertA.z, col + u0 * 0.5F, 1 - row, s0, s0, s0);
    pages.put(vertB.x, vertB.y, vertB.z, col + u1 * 0.5F, 1 - row, s1, s1, s1);
    pages.put(vertC.x, vertC.y, vertC.z, col + u1 * 0.5F, 1 - row - 0.5F, s1, s1,
        s1);
    pages.put(vertD.x, vertD.y, vertD.z, col + u0 * 0.5F, 1 - row - 0.5F, s0, s0,
        s0);
  }

  /**
   * Rotates about a Y-axis line at height ZH and sideways offset dx instead of about the pose
   * origin.
   */
  private static void hinge(
      Matrix4f out, Matrix4f pose, float angle, float dx) {
    out.set(pose).translate(dx, 0, ZH).rotateY(angle).translate(0, 0, -ZH);
  }

  /**
   * Emits one cover and its page block in the cover's hinge space; side is +1 for right and -1 for
   * left, and fill here is the block thickness from thickness().
   */
  private void half(
      Matrix4f pose, int side, float fill, boolean turning, int slot) {
    float hw = side * PW;
    float bw = 1.05F;
    float xa = side > 0 ? 0 : -bw;
    float xb = side > 0 ? bw : 0;
    float ylo = -0.6625F;
    float yhi = 0.6625F;
    gilt = 0;
    float[] cover = side < 0 ? FRONT : BACK;
    // The outer cover sits at z = -BT; the left cover mirrors u so the texture reads correctly on
    // that side.
    quad(sheet, pose, xa, yhi, -BT, xb, yhi, -BT, xb, ylo, -BT, xa, ylo, -BT, cover,
        side > 0 ? 0 : 1, 0, side > 0 ? 1 : 0, 1, 1, 1, 1, 1);
    tiled(sheet, pose, xa, ylo, 0, xb - xa, 0, 0, 0,
        yhi - ylo, 0, INNER, 0.21F, 1);
    float xi = side > 0 ? xb : xa;
    tiled(sheet, pose, xi, ylo, -BT, 0, yhi - ylo, 0, 0, 0,
        BT, INNER, 0.21F, 0.8F);
    tiled(sheet, pose, xa, ylo, -BT, xb - xa, 0, 0, 0, 0,
        BT, INNER, 0.21F, 0.7F);
    tiled(sheet, pose, xa, yhi, -BT, xb - xa, 0, 0, 0, 0,
        BT, INNER, 0.21F, 0.85F);
    gilt = 0.75F;
    float t = 0.17F;
    float m = 0.009F;
    // Gilt corner boxes sit at the outer top and bottom corners and overhang the cover by m.
    float gxa = side > 0 ? xb - t : xa - m;
    float gxb = side > 0 ? xb + m : xa + t;
    box(sheet, pose, gxa, yhi - t, -BT - m, gxb, yhi + m, m, GILT,
        t * 0.5F, 1);
    box(sheet, pose, gxa, ylo - m, -BT - m, gxb, ylo + t, m, GILT,
        t * 0.5F, 1);
    gilt = 0;

    float hh = PH / 2;
    // Fore-edge face of the page block at the outer x, as tall as the block is thick.
    tiled(sheet, pose, hw, -hh, 0, 0, hh * 2, 0, 0, 0, fill, EDGE,
        0.11F, 0.95F);
    for (int c = 0; c < COLS; c++) {
      float x0 = (float) c / COLS;
      float x1b = (float) (c + 1) / COLS;
      // Starts at least 0.012 from the spine so the first edge quad keeps some width.
      float px0 = side * Math.max(0.012F, x0 * PW);
      float px1 = side * x1b * PW;
      float r0 = top(fill, x0);
      float r1 = top(fill, x1b);
      for (int side2 = 0; side2 < 2; side2++) {
        float ey = side2 == 0 ? hh : -hh;
        quad(sheet, pose, px0, ey, r0, px1, ey, r1, px1, ey, 0, px0, ey, 0,
            EDGE, 0, 1 - r0 / 0.16F, Math.min(1, (x1b - x0) * PW / 0.11F),
            1, side2 == 0 ? 0.98F : 0.80F, side2 == 0 ? 0.98F : 0.80F,
            side2 == 0 ? 0.90F : 0.74F, side2 == 0 ? 0.90F : 0.74F);
      }
    }

    float tileU = (slot & 1) * 0.5F;
    float tileV = (slot >> 1) * 0.5F;
    for (int c = 0; c < COLS; c++) {
      float x0 = (float) c / COLS;
      float x1b = (float) (c + 1) / COLS;
      float p0 = side * x0 * PW;
      float p1 = side * x1b * PW;
      float z0 = top(fill, x0);
      float z1 = top(fill, x1b);
      pose.transformPosition(vertA.set(p0, PH / 2, z0));
      pose.transformPosition(vertB.set(p1, PH / 2, z1));
      pose.transformPosition(vertC.set(p1, -PH / 2, z1));
      pose.transformPosition(vertD.set(p0, -PH / 2, z0));
      normal(vertA, vertB, vertD);
      float frontLit = 0.86F + 0.14F * shade();
      float aoA = frontLit * (0.7F + 0.3F * smooth(x0 / 0.15F));
      float aoB = frontLit * (0.7F + 0.3F * smooth(x1b / 0.15F));
      // While a page turns, up to 30 percent of the light is taken from page-top points under the
      // lifted sheet.
      if (turning) {
        aoA *= 1 - 0.3F * shadow(p0, z0, pose == right);
        aoB *= 1 - 0.3F * shadow(p1, z1, pose == right);
      }
      float uf0 = side > 0 ? x0 : 1 - x0;
      float uf1 = side > 0 ? x1b : 1 - x1b;
      pages.put(vertA.x, vertA.y, vertA.z, tileU + uf0 * 0.5F, 1 - tileV, aoA, aoA, aoA);
      pages.put(vertB.x, vertB.y, vertB.z, tileU + uf1 * 0.5F, 1 - tileV, aoB, aoB, aoB);
      pages.put(vertC.x, vertC.y, vertC.z, tileU + uf1 * 0.5F, 1 - tileV - 0.5F, aoB, aoB, aoB);
      pages.put(vertD.x, vertD.y, vertD.z, tileU + uf0 * 0.5F, 1 - tileV - 0.5F, aoA, aoA, aoA);
    }
  }

  /**
   * Returns the strongest cover of the point by any sheet column raised at least 0.03 above the
   * hinge; the footprint shifts outward by 0.3 times the lift and widens with it, and weight
   * reaches full strength at a lift of 0.20.
   */
  private float shadow(float bx, float bz, boolean right) {
    float best = 0;
    for (int col = 0; col <= COLS; col++) {
      float lift = sheetZ[col] - ZH;
      if (lift < 0.03F) {
        continue;
      }
      float x = sheetX[col];
      float sx = bx;
      float sd = Math.abs(x + lift * 0.30F - sx);
      float w = Math.max(0, 1 - sd / (0.10F + 0.25F * lift))
          * Math.min(1, lift / 0.20F);
      best = Math.max(best, w);
    }
    return best;
  }

  private static float smooth(float v) {
    v = Math.max(0, Math.min(1, v));
    return v * v * (3 - 2 * v);
  }

  /**
   * Normal from the edges A to B and A to D, with +Z as fallback for a degenerate quad; it is then
   * turned to face the origin, so shading does not depend on winding.
   */
  private void normal(Vector3f a, Vector3f b, Vector3f c) {
    e1.set(b).sub(a);
    e2.set(c).sub(a);
    e1.cross(e2, n);
    if (n.lengthSquared() < 1.0e-12F) {
      n.set(0, 0, 1);
    } else {
      n.normalize();
    }
    front = n.dot(a) > 0;
    if (front) {
      n.negate();
    }
  }

  private static final Vector3f LIGHT =
      new Vector3f(-0.42F, 0.55F, 0.72F).normalize();
  private static final Vector3f HALF =
      new Vector3f(-0.42F, 0.55F, 1.72F).normalize();
  private static final float AMBIENT = 0.56F;
  private static final float DIFFUSE = 0.50F;

  /**
   * Ambient plus Lambert diffuse; with gilt set it adds a highlight of the half-vector dot raised
   * to the 16th power, and the sum is capped at 1.25.
   */
  private float shade() {
    float d = Math.max(0, n.dot(LIGHT));
    float s = AMBIENT + DIFFUSE * d;
    if (gilt > 0) {
      float h = Math.max(0, n.dot(HALF));
      h = h * h;
      h = h * h;
      h = h * h;
      s += gilt * h * h;
    }
    return Math.min(1.25F, s);
  }

  private void quad(
      Mesh out, Matrix4f pose,
      float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz,
      float[] u, float u0, float v0, float u1, float v1,
      float ca, float cb, float cc, float cd) {
    pose.transformPosition(vertA.set(ax, ay, az));
    pose.transformPosition(vertB.set(bx, by, bz));
    pose.transformPosition(vertC.set(cx, cy, cz));
    pose.transformPosition(vertD.set(dx, dy, dz));
    normal(vertA, vertB, vertD);
    float k = shade();
    // u holds x, y, width and height in a 256-pixel texture; for FRONT with u0 0 and u1 1 the left
    // and right are 160 / 256 and 244 / 256.
    float left = (u[0] + u[2] * u0) / 256;
    float right = (u[0] + u[2] * u1) / 256;
    float top = (u[1] + u[3] * v0) / 256;
    float bottom = (u[1] + u[3] * v1) / 256;
    // Non-gilt surfaces lose 1.5 percent green and about 3 percent blue, a slight warm tint; gilt
    // keeps the lit colour unchanged.
    float tintG = gilt > 0 ? 1 : 0.985F;
    out.put(vertA.x, vertA.y, vertA.z, left, top,
        k * ca, k * ca * tintG, k * ca * tintG * tintG);
    out.put(vertB.x, vertB.y, vertB.z, right, top,
        k * cb, k * cb * tintG, k * cb * tintG * tintG);
    out.put(vertC.x, vertC.y, vertC.z, right, bottom,
        k * cc, k * cc * tintG, k * cc * tintG * tintG);
    out.put(vertD.x, vertD.y, vertD.z, left, bottom,
        k * cd, k * cd * tintG, k * cd * tintG * tintG);
  }

  /**
   * Covers the parallelogram origin + s * a + t * b with cells about cell long, cropping the
   * texture on the last partial cell instead of stretching it.
   */
  private void tiled(
      Mesh out, Matrix4f pose,
      float ox, float oy, float oz,
      float ax, float ay, float az,
      float bx, float by, float bz,
      float[] u, float cell, float c) {
    float lenA = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    float lenB = (float) Math.sqrt(bx * bx + by * by + bz * bz);
    if (lenA < 1.0e-5F || lenB < 1.0e-5F) {
      return;
    }
    // The small epsilon keeps an exact multiple from adding a sliver: the 1.05-wide inside cover
    // with cell 0.21 gives 5 columns, while its 1.325 height gives 7 rows, the last covering about
    // 0.31 of a cell.
    int cw = Math.max(1, (int) Math.ceil(lenA / cell - 1.0e-3F));
    int ch = Math.max(1, (int) Math.ceil(lenB / cell - 1.0e-3F));
    for (int x = 0; x < cw; x++) {
      float fa = x * cell / lenA;
      float fb = Math.min(1, (x + 1) * cell / lenA);
      float wa = (fb - fa) * lenA / cell;
      for (int y = 0; y < ch; y++) {
        float ga = y * cell / lenB;
        float gb = Math.min(1, (y + 1) * cell / lenB);
        float wb = (gb - ga) * lenB / cell;
        quad(out, pose,
            ox + ax * fa + bx * gb, oy + ay * fa + by * gb,
            oz + az * fa + bz * gb,
            ox + ax * fb + bx * gb, oy + ay * fb + by * gb,
            oz + az * fb + bz * gb,
            ox + ax * fb + bx * ga, oy + ay * fb + by * ga,
            oz + az * fb + bz * ga,
            ox + ax * fa + bx * ga, oy + ay * fa + by * ga,
            oz + az * fa + bz * ga,
            u, 0, 1 - wb, wa, 1, c, c, c, c);
      }
    }
  }

  /**
   * Six faces built by tiled(); paired faces share winding because normal() fixes their
   * orientation.
   */
  private void box(
      Mesh out, Matrix4f pose,
      float x0, float y0, float z0, float x1, float y1, float z1,
      float[] u, float cell, float c) {
    tiled(out, pose, x0, y0, z1, x1 - x0, 0, 0, 0, y1 - y0, 0, u, cell, c);
    tiled(out, pose, x0, y0, z0, x1 - x0, 0, 0, 0, y1 - y0, 0, u, cell, c);
    tiled(out, pose, x0, y0, z0, x1 - x0, 0, 0, 0, 0, z1 - z0, u, cell, c);
    tiled(out, pose, x0, y1, z0, x1 - x0, 0, 0, 0, 0, z1 - z0, u, cell, c);
    tiled(out, pose, x0, y0, z0, 0, y1 - y0, 0, 0, 0, z1 - z0, u, cell, c);
    tiled(out, pose, x1, y0, z0, 0, y1 - y0, 0, 0, 0, z1 - z0, u, cell, c);
  }
}
