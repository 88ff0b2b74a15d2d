/*
 * Rasterizes two portal looks, a layered space ellipse and a doom iris with a membrane bed, into a
 * square pixel grid held in a reusable Frame, then emits that grid to a PortalSmooth.Out as flat
 * coloured quads plus 3D wall strips. Callers fetch a Frame from Cache, ask Cache.stale whether
 * the quantized state moved, and only then rerun space or doom. Those methods clear the frame
 * through size, fill base, glow, mask and level, and finish by packing glow into run records. draw
 * and drawGlow read the filled frame and merge horizontal pixel runs into quads, with each pixel's
 * level picking its depth from zs. The wall methods skip the grid and build geometry from the
 * angle tables on the state objects.
 */
package com.melmelix.client.portal;

/**
 * The crisp space/doom portal drawn as quads. Emits into any PortalSmooth.Out.
 */
public final class PortalPixels {

  /**
   * All buffers are n×n and row-major, indexed j*n+i. base holds an opaque ARGB colour or 0 for
   * empty. glow holds an RGB tint or 0. mask is 1 inside the portal, level is the depth band, and
   * din/dout hold ring distances.
   */
  public static final class Frame {
    public int n;
    int[] base = new int[0];
    int[] glow = new int[0];
    byte[] mask = new byte[0];
    byte[] din = new byte[0];
    byte[] dout = new byte[0];
    byte[] level = new byte[0];
    public int[] glowRuns = new int[0];
    /**
     * A fresh frame starts from this sentinel, so with ordinary non-negative inputs its first
     * stale check reports a change.
     */
    long key = Long.MIN_VALUE;

    /**
     * Arrays grow only when their capacity is below n*n and never shrink. The first n*n entries
     * are always zeroed, so a smaller frame never shows pixels left over from a larger one;
     * glowRuns is not reset here.
     */
    void size(int n) {
      this.n = n;
      if (base.length < n * n) {
        base = new int[n * n];
        glow = new int[n * n];
        mask = new byte[n * n];
        din = new byte[n * n];
        dout = new byte[n * n];
        level = new byte[n * n];
      }
      java.util.Arrays.fill(base, 0, n * n, 0);
      java.util.Arrays.fill(glow, 0, n * n, 0);
      java.util.Arrays.fill(mask, 0, n * n, (byte) 0);
      java.util.Arrays.fill(din, 0, n * n, (byte) 0);
      java.util.Arrays.fill(dout, 0, n * n, (byte) 0);
      java.util.Arrays.fill(level, 0, n * n, (byte) 0);
    }
  }

  /** Per-portal weak cache — pixel frames rebuild only when quantized state changes. */
  public static final class Cache {
    private final java.util.WeakHashMap<Object, Frame> frames = new java.util.WeakHashMap<>();

    public Frame get(Object portal) {
      // WeakHashMap lets an entry go once the portal object is no longer strongly referenced
      // elsewhere. Lookup follows the key's equals and hashCode.
      return frames.computeIfAbsent(portal, k -> new Frame());
    }

    /** True when the frame should be re-rasterized. */
    public static boolean stale(Frame f, float open, float time, int extra) {
      // Packs open quantized to 1/4096 into the low bits (0..1 fits bits 0..12), floor(time) from
      // bit 13, and the low 7 bits of extra from bit 56. For example, open 0.5, time 3.7 and extra
      // 1 give 2048 | 3<<13 | 1<<56. Time changes within the same whole unit do not trigger a
      // rebuild.
      long key = Math.round(open * 4096) | ((long) Math.floor(time)) << 13 | ((long) (extra & 0x7F)) << 56;
      // Storing the new key is a side effect, so a second call with the same inputs returns false;
      // call it once per rebuild decision.
      if (key == f.key) return false;
      f.key = key;
      return true;
    }
  }

  private PortalPixels() {}

  // 4×4 ordered-dither matrix.
  private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

  /**
   * Gives a threshold strictly inside (0,1) from the low two bits of i and j. For example, (0,0)
   * gives 0.5/16 = 0.03125 and (1,0) gives 8.5/16 = 0.53125.
   */
  static float bayer(int i, int j) {
    return (BAYER[(i & 3) + ((j & 3) << 2)] + 0.5f) / 16f;
  }

  // Angular sine table (4096 steps) for the per-pixel loops.
  private static final float[] SIN = new float[4096];
  // Outward scale of the wall skirts.
  private static final float SKIRT = 1.07f;

  static {
    for (int i = 0; i < SIN.length; i++)
      SIN[i] = (float) Math.sin(i * (Math.PI * 2) / SIN.length);
  }

  private static float sin(float a) {
    // Scales radians to table steps, truncates, and wraps with & 0xFFF, so angles of any size or
    // sign land in the table. For example, -π/2 gives -1024 & 0xFFF = 3072, and SIN[3072] = -1.
    return SIN[((int) (a * (4096 / (float) (Math.PI * 2)))) & 0xFFF];
  }

  private static boolean past(float v, float at, float soft, float dth) {
    // The threshold moves by soft*(2*dth-1), that is within ±soft of at, which spreads the colour
    // boundary across a dithered band. For example, at 0.22, soft 0.1 and dth 0.03125 give a
    // threshold of 0.12625.
    return v > at + soft * (dth * 2 - 1);
  }

  private static float hash(long a, long b, long c) {
    return PortalSmooth.hash(a, b, c);
  }

  /**
   * Each channel is multiplied, truncated and clamped to 255; any alpha byte of rgb is dropped.
   */
  private static int scale(int rgb, float k) {
    int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k));
    int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k));
    int b = Math.min(255, (int) ((rgb & 0xFF) * k));
    return (r << 16) | (g << 8) | b;
  }

  /**
   * Forcing alpha to 0xFF makes even black (0x000000) nonzero, which matters because draw treats a
   * base of 0 as empty.
   */
  private static int opaque(int rgb) {
    return 0xFF000000 | rgb;
  }

  // Ring distance (1..reach) to the mask edge, inside (din) and outside (dout), in 4-neighbour steps.
  private static void distances(Frame f, int reach) {
    // Pass 1 marks mask pixels with a non-mask 4-neighbour (din) and outside pixels with a mask
    // neighbour (dout). Each later pass marks unset pixels next to the previous level. Values
    // written in a pass equal level, not level-1, so they cannot cascade within that pass. The
    // border rows and columns are skipped to keep neighbour indices in range, so they stay 0, as
    // does anything deeper than reach.
    int n = f.n;
    for (int level = 1; level <= reach; level++)
      for (int j = 1; j < n - 1; j++)
        for (int i = 1; i < n - 1; i++) {
          int at = j * n + i;
          if (f.mask[at] == 1) {
            if (f.din[at] == 0 && (level == 1
                ? f.mask[at - 1] != 1 || f.mask[at + 1] != 1 || f.mask[at - n] != 1 || f.mask[at + n] != 1
                : f.din[at - 1] == level - 1 || f.din[at + 1] == level - 1 || f.din[at - n] == level - 1
                    || f.din[at + n] == level - 1))
              f.din[at] = (byte) level;
          } else if (f.dout[at] == 0 && (level == 1
              ? f.mask[at - 1] == 1 || f.mask[at + 1] == 1 || f.mask[at - n] == 1 || f.mask[at + n] == 1
              : f.dout[at - 1] == level - 1 || f.dout[at + 1] == level - 1 || f.dout[at - n] == level - 1
                  || f.dout[at + n] == level - 1)) {
            f.dout[at] = (byte) level;
          }
        }
  }

  // ── SPACE ──────────────────────────────────────────────

  /** Space palette, white high → near-black low. */
  public static final int[] SPACE = {
    0xFFFFFF, 0xBFE6FF, 0x7FC0FF, 0x3F8CFF, 0x2463D6, 0x123A8C, 0x0A1F52, 0x050D2B, 0x02040F
  };
  public static final int SPACE_RP = 60;
  private static final int S_WHITE = 0, S_PALE = 1, S_SKY = 2, S_BLUE = 3, S_MID = 4, S_DEEP = 5,
      S_NAVY = 6, S_ABYSS = 7, S_VOID = 8;

  public static void space(Frame f, PortalSmooth.Space s, int[] pal) {
    // The pixel radius is 60, or 30 in low mode. n = 2*ceil(rp*1.14) gives 138 or 70, which leaves
    // margin for the wobble and the outer seam.
    int rp = s.low ? SPACE_RP / 2 : SPACE_RP;
    int n = 2 * (int) Math.ceil(rp * 1.14f);
    f.size(n);
    // The frame is already cleared, so with no progress draw emits nothing and drawGlow gets no
    // runs.
    if (s.progress <= 0) {
      f.glowRuns = new int[0];
      return;
    }
    // slot steps once per 2 time units and drives the jag offsets, shell drift, seam sparkle and
    // comet-free twinkle choices.
    long slot = (long) Math.floor(s.time / 2f);
    // This keeps a at least one pixel wide so x/a in atan2 stays finite.
    float a = Math.max(s.semiA, 1f / rp);
    float b = s.semiB;
    float m = s.morph;
    // The jag offset peaks at 0.10 when smooth(partT*2.2) is 0 and disappears when it reaches 1.
    float jagAmp = (1 - PortalSmooth.smooth(s.partT * 2.2f)) * 0.10f;
    float wob = 0.018f * m;
    int shells = s.shells;
    float step = s.step;
    // Index 0 is unused. Odd shells drift one way and even shells the other by 0.035 per slot: at
    // slot 10, shell 1 gets 1.25 and shell 2 gets 1.45.
    float[] rot = new float[shells + 1];
    for (int q = 1; q <= shells; q++)
      rot[q] = q * 0.9f + (q % 2 == 0 ? -1 : 1) * slot * 0.035f;
    int h = n / 2;
    // Rows share a jag offset in bands of rp/8 pixels, at least 2 rows; that is 7 rows at rp 60.
    int rows = Math.max(2, rp / 8);

    // One unit of d spans step*rp pixels. For example, step 0.1 at rp 60 gives 6px per unit, so
    // lip is 0.4.
    float lip = 2.4f / (step * rp);   // ~2.4px bright grown rim, in normalized depth
    float soft = 1.6f / (step * rp);  // ordered-dither thresholding softness
    // This is the per-pixel star probability: 25.92/3600*2.6 ≈ 0.0187 at rp 60, scaled by 1/rp² so
    // the star count stays similar at both resolutions.
    float starOdds = 25.920002f / (rp * rp) * 2.6f;

    for (int j = 0; j < n; j++) {
      // Pixel centres are normalized so that 1.0 equals rp pixels from the grid centre h.
      float y = ((j + 0.5f - h)) / rp;
      if (Math.abs(y) > b * 1.05f + 0.02f) continue;
      // One horizontal shift applies per band of rows. It shrinks linearly to zero as |y|
      // approaches b, so the top and bottom stay aligned.
      float zz = jagAmp * (hash(s.seed, Math.floorDiv(j, rows), slot + 7) - 0.5f) * (1 - Math.abs(y) / b);
      for (int i = 0; i < n; i++) {
        float x = ((i + 0.5f - h)) / rp - zz;
        if (Math.abs(x) > a * 1.06f + 0.02f) continue;
        float r0 = PortalSmooth.rho(x, y, a, b, m);
        float th = (float) Math.atan2(y / b, x / a);
        float edge = 1 + wob * (sin(3 * th + s.time * 0.05f) + 0.6f * sin(7 * th - s.time * 0.083f));
        // Pixels at or beyond the wobbling edge stay empty; everything else is inside the portal
        // mask.
        if (r0 >= edge) continue;
        f.mask[j * n + i] = 1;

        // Deepest receded shell containing this point.
        int band = 0;
        float d = (edge - r0) / step;
        for (int q = 1; q <= shells; q++) {
          float limit = (1 - step * q)
              * (1 + 0.06f * m * (Math.abs(sin((10 - q) * 0.5f * th + rot[q])) - 0.55f))
              * s.open[q];
          if (r0 >= limit) break;
          band = q;
          d = (limit - r0) / step;
        }

        float dth = bayer(i, j);
        int col;
        if (band == 0) {
          // In the outer band, colour deepens from sky to blue to mid at dithered depths 0.22 and
          // 0.60.
          col = !past(d, 0.22f, soft, dth) ? S_SKY : !past(d, 0.60f, soft, dth) ? S_BLUE : S_MID;
          // heat sets the share of pixels recoloured by the dither; above about 0.81, dth*1.2 can
          // never be reached, so every outer pixel switches to the hot white/pale/sky rings driven
          // by the wavy radius hr.
          if (s.heat > 0 && dth < s.heat * 1.2f) {
            float hr = r0 + 0.10f * sin(9 * th + s.time * 0.9f) + 0.07f * sin(y * 23 - s.time * 1.3f);
            col = !past(hr, 0.36f, 0.05f, dth) ? S_WHITE : !past(hr, 0.72f, 0.05f, dth) ? S_PALE : S_SKY;
          }
          // Only sky or brighter colours glow, and sky at a dimmer 0.25.
          if (col <= S_SKY)
            f.glow[j * n + i] = scale(pal[col], col == S_SKY ? 0.25f : 0.45f);
        } else {
          // A shell's own colour is index 4+band, clamped to the darkest entry. In low mode the
          // last shell sits two entries darker. Band 1 gets 5, so c0-2 is still a valid bright
          // entry.
          int c0 = Math.min(8, 4 + band + (s.low && band == shells ? 2 : 0));
          int c1 = Math.min(8, c0 + 1);
          // sin(th) - cos(th) > -0.2 selects the lit half. spaceWalls applies the same test, so
          // wall shading matches the rim shading.
          boolean lit = (sin(th) - sin(th + 1.5707964f)) > -0.2f;
          // The first half-lip is two steps brighter on the lit side and one step brighter
          // elsewhere. The full lip is one step brighter only when lit. Deeper pixels dither
          // between c0 and c1 at depth 0.62.
          col = d < lip * 0.5f ? (lit ? c0 - 2 : c0 - 1)
              : (d < lip && lit) ? c0 - 1
              : past(d, 0.62f, soft, dth) ? c1 : c0;
          // A shell still opening gets a bright glowing rim 1.5 lips wide, white while open[band]
          // is below 0.55.
          if (s.open[band] < 1) {
            if (d < lip * 1.5f) {
              col = s.open[band] < 0.55f ? S_WHITE : d < lip ? S_PALE : S_SKY;
              f.glow[j * n + i] = scale(pal[col], 0.5f);
            }
          }
        }
        f.base[j * n + i] = opaque(pal[col]);
        // level records the band so draw places this pixel at zs[band].
        f.level[j * n + i] = (byte) band;

        // Faint stars deep inside — full mode only.
        if (!s.low && band >= shells - 1 && d > lip) {
          int si = Math.round(x * rp), sj = Math.round(y * rp);
          float sh = hash(s.seed + 91, si, sj);
          if (sh < starOdds) {
            float tw = (float) Math.sin(s.time * (0.08f + 0.1f * hash(s.seed, si, sj + 5)) + sh * 4000);
            if (tw > -0.35f) {
              int sc = tw > 0.55f ? S_WHITE : tw > 0.10f ? S_PALE : S_SKY;
              f.base[j * n + i] = opaque(pal[sc]);
              f.glow[j * n + i] = scale(pal[sc], 0.6f);
            }
          }
        }
      }
    }

    // Travelling comets — full mode only.
    if (!s.low && s.partT > 0.3f) {
      // Each comet's phase offset desynchronizes it, and ep counts completed lives, so every new
      // life hashes a fresh start angle. u is the fraction of life elapsed; t=1 is a tail point
      // 0.012 behind.
      for (int q = 0; q < 7; q++) {
        float life = 60 + 40 * hash(s.seed, q, 61);
        float tt = s.time + life * hash(s.seed, q, 62);
        long ep = (long) Math.floor(tt / life);
        for (int t = 0; t < 2; t++) {
          float u = (tt % life) / life - t * 0.012f;
          if (u < 0.08f) continue;
          float ang = hash(s.seed + q, ep, 63) * 6.2831855f + u * 2.6f;
          // The path spirals inward: the angle advances 2.6 rad over a life while the radius falls
          // quadratically, for example to 0.62*0.25 = 0.155 at u 0.5.
          float rad = 0.62f * (1 - u) * (1 - u);
          int i = h + (int) Math.floor(Math.cos(ang) * rad * a * rp);
          int j = h + (int) Math.floor(Math.sin(ang) * rad * b * rp);
          // Comets are clipped to the grid and plotted only over portal pixels.
          if (i <= 0 || j <= 0 || i >= n || j >= n || f.mask[j * n + i] != 1) continue;
          int sc = t == 0 ? S_SKY : S_BLUE;
          f.base[j * n + i] = opaque(pal[sc]);
          f.glow[j * n + i] = scale(pal[sc], 0.45f);
        }
      }
    }

    // Seam outline from the inside/outside edge distances.
    distances(f, 3);
    // While the portal is still opening, about twice as many seam sectors sparkle.
    boolean hot = s.progress < 0.999f;
    for (int j = 1; j < n - 1; j++)
      for (int i = 1; i < n - 1; i++) {
        int at = j * n + i;
        int in = f.din[at], out = f.dout[at];
        if (in == 0 && out == 0) continue;
        float th = (float) Math.atan2(j - h, i - h);
        // The angle is quantized to sectors 1/14 rad wide, and their brightness is re-rolled each
        // slot.
        boolean bright = hash(s.seed + 3, (long) Math.floor(th * 14), slot) < (hot ? 0.6f : 0.3f);
        int c;
        if (in == 3) {
          if (bayer(i, j) < 0.5f) continue; // thinned by ordered dither
          c = S_SKY;
        } else if (in == 2) c = bright ? S_PALE : S_SKY;
        else if (in == 1) c = S_WHITE;
        else if (out == 1) c = (bright || s.seamT < 1) ? S_WHITE : S_PALE;
        else if (out == 2) c = S_BLUE;
        else {
          if (bayer(i, j) < 0.5f) continue; // thinned by ordered dither
          c = S_MID;
        }
        f.base[at] = opaque(pal[c]);
        // Level 0 keeps the seam at the front depth, over any shell it covers.
        f.level[at] = 0;
        // White seam pixels glow with the pale colour at 0.5; others glow with their own colour at
        // 0.35.
        f.glow[at] = scale(pal[c == S_WHITE ? S_PALE : c], c == S_WHITE ? 0.5f : 0.35f);
      }
    // Runs are built last so they include stars, comets and the seam.
    f.glowRuns = glowRuns(f);
  }

  // ── DOOM ───────────────────────────────────────────────

  /** Doom palette, pale high → black low. */
  public static final int[] DOOM = {
    0xD1FFDB, 0x80FF99, 0x24DB4D, 0x0D9929, 0x054D17, 0x0B3A10,
    0x072609, 0x041505, 0x010502, 0x000000
  };
  public static final int DOOM_RP = 65;
  private static final int D_PALE = 0, D_HOT = 1, D_GREEN = 2, D_DARK = 3, D_DEEP = 4, D_MOSS = 5,
      D_PIT = 6, D_VOID = 8, D_BLACK = 9;

  /** Distance from (x,y) to the outline of a rotated square of radius r (for the sigil). */
  private static float squareDist(float x, float y, float r, float c, float s) {
    // The point is rotated into the square's frame and folded into one quadrant. half is r/√2, so
    // the corners lie on radius r. Inside, the result is the distance to the nearer side; outside,
    // it is the Euclidean distance to the square. For example, r 10 and a rotated point at (7,0)
    // give 0.07.
    float rx = Math.abs(x * c - y * s), ry = Math.abs(x * s + y * c);
    float half = r * 0.70710678f;
    float ox = rx - half, oy = ry - half;
    if (ox <= 0 && oy <= 0) return Math.min(-ox, -oy);
    float qx = Math.max(ox, 0), qy = Math.max(oy, 0);
    return (float) Math.sqrt(qx * qx + qy * qy);
  }

  public static void doom(Frame f, PortalSmooth.Doom d) {
    // The pixel radius is 65, or 32 in low mode, and u is 2 or 1. n = 2*ceil(rp*1.32) gives 172 or
    // 86, room for the bed out to radius 1.02.
    int rp = d.low ? DOOM_RP / 2 : DOOM_RP;
    int u = d.low ? 1 : 2; // art pixel size
    int n = 2 * (int) Math.ceil(rp * 1.32f);
    f.size(n);
    if (d.progress <= 0) {
      f.glowRuns = new int[0];
      return;
    }
    int[] pal = DOOM;
    long slot = (long) Math.floor(d.time / 2f);
    // sc converts radius units to pixels.
    float sc = d.scale * rp; // art px per radius unit
    // The bed reaches full width when progress hits 0.6.
    float bedGrow = PortalSmooth.easeOut(PortalSmooth.clamp01(d.progress / 0.6f));
    float iris = 0.68f * d.iris;
    int h = n / 2;
    // These are the lip radii for bands 1 and 2; index 0 is unused.
    float[] ls = {0f, 0.50f, 0.33f};

    // Sigil rotation, radius and the two square orientations.
    float sigA = d.time * 0.01f, sigR = 0.60f * sc, soy = 0f;
    // The two squares are offset 45° from each other, giving an eight-pointed outline that turns
    // with sigA.
    float sq0c = (float) Math.cos(-sigA - 0.7853982f), sq0s = (float) Math.sin(-sigA - 0.7853982f);
    float sq1c = (float) Math.cos(-sigA - 1.5707964f), sq1s = (float) Math.sin(-sigA - 1.5707964f);

    for (int j = 0; j < n; j++) {
      float py = j + 0.5f - h;
      for (int i = 0; i < n; i++) {
        float px = i + 0.5f - h;
        // r is in radius units; pixels at 1.02 or beyond are never drawn.
        float r = (float) Math.sqrt(px * px + py * py) / sc;
        if (r >= 1.02f) continue;
        int at = j * n + i;
        float th = (float) Math.atan2(py, px);
        float dth = bayer(i, j);

        // The bed fills from 0.68 out to a wavy edge whose width scales with bedGrow. Between iris
        // and 0.68, pixels stay empty.
        if (r >= 0.68f) {
          // Living membrane bed.
          float outer = 0.68f + (0.27f
              + 0.02f * (sin(7 * th + d.time * 0.02f) + 0.6f * sin(13 * th - d.time * 0.03f))) * bedGrow;
          if (r >= outer) continue;
          // in runs from 1 at the inner edge to 0 at the outer edge. The 0.02 floor avoids
          // division by zero when bedGrow is 0.
          float in = 1 - (r - 0.68f) / Math.max(0.02f, outer - 0.68f);
          float swirl = sin(3 * th + r * 15 - d.time * 0.09f) + 0.5f * sin(7 * th - r * 9 + d.time * 0.05f);
          // Swirl thresholds fall as in rises, so the inner bed is brighter. The weakest swirl
          // dithers between moss and pit, with more moss inward.
          int idx = swirl > 1.30f - 0.45f * in ? D_GREEN
              : swirl > 0.90f - 0.50f * in ? D_DARK
              : swirl > 0.35f - 0.30f * in ? D_DEEP
              : dth < 0.35f + 0.40f * in ? D_MOSS : D_PIT;
          f.base[at] = opaque(pal[idx]);
          // Only the brighter swirl tints glow.
          if (idx == D_GREEN || idx == D_DARK)
            f.glow[at] = scale(pal[idx], 0.35f);
          // Setting the mask lets later puts with inside=true land on the bed.
          f.mask[at] = 1;
          continue;
        }
        if (r >= iris) continue;

        // Inside the iris: dithered floor and up to two receding lips.
        int band = 0;
        float lipD = 99;
        float lth = th;
        // Band 1 covers r < 0.50 and band 2 covers r < 0.33, the latter in full mode only. lipD is
        // the pixel distance inside the deepest lip.
        for (int q = 1; q <= (d.low ? 1 : 2) && r < ls[q]; q++) {
          band = q;
          lipD = (ls[q] - r) * sc;
        }
        int c;
        if (band == 0) {
          // Across the floor, t goes from 0 at r 0.5 to 1 at 0.68. For example, r 0.66 gives t ≈
          // 0.889, so pixels with dth below 0.444 turn deep and the rest moss.
          float t = (r - 0.5f) / 0.18f;
          c = t > 0.8f ? (dth < (t - 0.8f) * 5 ? D_DEEP : D_MOSS)
              : t > 0.4f ? (dth < (t - 0.4f) * 2.5f ? D_MOSS : D_PIT) : D_PIT;
        } else if (band == 1) {
          // More than 0.10 radius units inside the lip, void takes over at a dithered rate; nearer
          // the lip the pixel uses palette index 7.
          c = lipD > 0.10f * sc && dth < (lipD / sc - 0.10f) * 12
              ? D_VOID : 7; // ordered transition, no hard steps
        } else {
          c = lipD > 0.12f * sc && dth < (lipD / sc - 0.12f) * 10
              ? D_BLACK : D_VOID; // ordered transition, no hard steps
        }
        // Marching dashes along each lip.
        if (band > 0 && lipD < u) {
          float arc = lth * ls[band] * sc + (band == 1 ? 1f : -1f) * slot * u;
          if (Math.floorMod((int) Math.floor(arc / (3f * u)), 2) == 0)
            c = band == 1 ? D_DARK : D_DEEP;
        }
        // Sigil outline: two rotated squares, sharp thresholds (no AA edges).
        if (d.runeT > 0 && r < 0.64f) {
          float side = Math.min(
              squareDist(px, py - soy, sigR, sq0c, sq0s),
              squareDist(px, py - soy, sigR, sq1c, sq1s));
          if (side < 0.5f * u && dth < d.runeT * 1.2f) c = D_DARK;
        }
        f.base[at] = opaque(pal[c]);
        f.level[at] = (byte) band;
        f.mask[at] = 1;
      }
    }

    // Sigil marks and rising embers.
    if (d.runeT > 0) {
      // Mark q appears once runeT*8 exceeds q; for example, runeT 0.5 shows marks 0 to 3.
      for (int q = 0; q < 8; q++) { // eight marks around the sigil, appearing in turn
        float ang = sigA + q * 0.7853982f;
        int ci = h + (int) Math.floor(Math.cos(ang) * sigR);
        int cj = h + (int) Math.floor(Math.sin(ang) * sigR + soy);
        if (q < d.runeT * 8) { // diamond of radius u
          // The diamond covers |di|+|dj| ≤ u, with a pale centre. inside=true clips it to the
          // mask.
          for (int dj = -u; dj <= u; dj++)
            for (int di = -u; di <= u; di++)
              if (Math.abs(di) + Math.abs(dj) <= u)
                put(f, ci + di, cj + dj, pal[di == 0 && dj == 0 ? D_PALE : D_GREEN], 0.5f, true);
        }
      }
      // Embers move across ey from -0.45 to +0.45 over each life. They are skipped outside radius
      // √0.30 ≈ 0.55 and unless iris exceeds 0.9, turn deep in their last quarter, and leave a
      // darker trail pixel one row above.
      for (int q = 0; q < (d.low ? 3 : 9); q++) {
        float life = 34 + 20 * hash(d.seed, q, 71);
        float tt = d.time + life * hash(d.seed, q, 72);
        float w = (tt % life) / life;
        long ep = (long) Math.floor(tt / life);
        float ex = (hash(d.seed + q, ep, 73) - 0.5f) * 0.8f + 0.04f * (float) Math.sin(w * 9 + q);
        float ey = -0.45f + 0.9f * w;
        if (ex * ex + ey * ey >= 0.30f || d.iris <= 0.9f) continue;
        int c = w > 0.75f ? D_DEEP : hash(d.seed + q, slot, 74) < 0.3f ? D_HOT : D_GREEN;
        int ci = h + (int) Math.floor(ex * sc), cj = h + (int) Math.floor(ey * sc);
        put(f, ci, cj, pal[c], 0.5f, true);
        put(f, ci, cj - 1, pal[D_DARK], 0.3f, true);
      }
    }

    // Blocks on three concentric ring tracks.
    int dots = d.low ? 60 : 126;
    int perRow = dots / 3;
    float spread = PortalSmooth.easeOut(PortalSmooth.clamp01(d.progress / 0.55f));
    for (int q = 0; q < dots; q++) {
      int row = q % 3;
      float life = 26 + 40 * hash(d.seed, q, 401);
      float tt = d.time + life * hash(d.seed, q, 402);
      float w = (tt % life) / life;
      long ep = (long) Math.floor(tt / life);
      // A block pops in over the first 12% of its life, shrinks away over the last 14%, and in
      // between jitters its size with the slot.
      float pop = w < 0.12f ? PortalSmooth.easeOutBack(w / 0.12f, 2)
          : w > 0.86f ? 1 - PortalSmooth.smooth((w - 0.86f) / 0.14f)
          : 1 + 0.16f * (hash(d.seed + q, slot, 403) - 0.5f);
      // Each block's arrival is staggered by its own hashed delay after progress 0.10.
      float arrive = PortalSmooth.smooth((d.progress - 0.10f - 0.4f * hash(d.seed, q, 404)) / 0.22f);
      float size = (0.040f + 0.075f * (float) Math.pow(hash(d.seed + q, ep, 405), 1.5))
          * (row == 2 ? 0.85f : 1f);
      float rad = size * pop * arrive * sc;
      // Blocks under 0.9px radius are skipped.
      if (rad < 0.9f) continue;
      float ang = 6.2831855f * (q / 3 + 0.33f * row + 0.7f * hash(d.seed + q, ep, 406)) / perRow
          + d.time * 0.008f * (row == 1 ? -1 : 1);
      float out = row == 0 ? 0.88f : row == 1 ? 1.00f : 1.11f;
      out += 0.09f * (hash(d.seed + q, ep, 407) - 0.5f);
      // Rows start bunched at 0.40 and spread to their track radius as progress reaches 0.55.
      float dist = (0.40f + (out - 0.40f) * spread) * sc;
      float cxp = (float) Math.cos(ang) * dist, cyp = (float) Math.sin(ang) * dist;
      int lo = (int) Math.floor(-rad - 1), hi = (int) Math.ceil(rad + 1);
      int bi = h + Math.round(cxp), bj = h + Math.round(cyp);
      for (int dj = lo; dj <= hi; dj++)
        for (int di = lo; di <= hi; di++) {
          float dd = (float) Math.sqrt(di * di + dj * dj);
          int i = bi + di, j = bj + dj;
          if (dd > rad || i < 0 || j < 0 || i >= n || j >= n) continue;
          // A 1.25px rim on the side where dj-di exceeds 0.3*rad turns deep, and blocks over 3.6px
          // get a one-pixel glint. Blocks ignore the mask, clear glow and use level 0, so they
          // cover whatever lies beneath.
          boolean rim = dd > rad - 1.25f && (dj - di) > 0.3f * rad;
          boolean glint = rad > 3.6f
              && Math.abs(di + 0.42f * rad) < 0.8f && Math.abs(dj - 0.42f * rad) < 0.8f;
          int c = glint ? D_DARK : rim ? D_DEEP : D_BLACK;
          f.base[j * n + i] = opaque(pal[c]);
          f.glow[j * n + i] = 0;
          f.level[j * n + i] = 0;
        }
    }
    f.glowRuns = glowRuns(f);
  }

  /** Pixel write, optionally limited to the mask. */
  private static void put(Frame f, int i, int j, int rgb, float glow, boolean inside) {
    // Writes outside the grid, or outside the mask when inside is set, are dropped. A glow of 0 or
    // less clears the pixel's glow.
    if (i < 0 || j < 0 || i >= f.n || j >= f.n || (inside && f.mask[j * f.n + i] != 1)) return;
    f.base[j * f.n + i] = opaque(rgb);
    f.glow[j * f.n + i] = glow <= 0 ? 0 : scale(rgb, glow);
  }

  // ── RASTER ─────────────────────────────────────────────

  public static void draw(PortalSmooth.Out o, Frame f, float px, float[] zs, float forward) {
    int n = f.n;
    float h = n * 0.5f;
    for (int j = 0; j < n; j++) {
      int i = 0;
      while (i < n) {
        int c = f.base[j * n + i];
        if (c == 0) {
          i++;
          continue;
        }
        int i0 = i;
        byte lv = f.level[j * n + i];
        for (; i < n && f.base[j * n + i] == c && f.level[j * n + i] == lv; i++) {}
        quad(o, (i0 - h) * px, (j - h) * px, (i - h) * px, (j - h + 1) * px,
            zs[Math.min(lv, zs.length - 1)] + forward, c, 1f);
      }
    }
  }

  /**
   * runs holds records of five ints: row, start, exclusive end, rgb, level. For non-premultiplied
   * output, the brightest channel becomes alpha and the colour is rescaled so that channel is 255:
   * 0x403020 gives a ≈ 0.251 and colour (255, 191, 127). n must match the frame the runs came
   * from.
   */
  public static void drawGlow(PortalSmooth.Out o, int[] runs, int n, float px, float[] zs, float forward) {
    float h = n * 0.5f;
    for (int k = 0; k + 4 < runs.length; k += 5) {
      int c = runs[k + 3];
      float a = 1;
      if (!o.premul) {
        int top = Math.max((c >> 16) & 0xFF, Math.max((c >> 8) & 0xFF, c & 0xFF));
        if (top == 0) continue;
        a = top / 255f;
        c = (Math.min(255, ((c >> 16) & 0xFF) * 255 / top) << 16)
            | (Math.min(255, ((c >> 8) & 0xFF) * 255 / top) << 8)
            | Math.min(255, (c & 0xFF) * 255 / top);
      }
      quad(o, (runs[k + 1] - h) * px, (runs[k] - h) * px, (runs[k + 2] - h) * px, (runs[k] - h + 1) * px,
          zs[Math.min(runs[k + 4], zs.length - 1)] + forward, c, a);
    }
  }

  // Walls

  public static void spaceWalls(PortalSmooth.Out o, PortalSmooth.Space s, int[] pal) {
    // Shells face from zs[q-1] back to zs[q], so zs needs shells+1 entries.
    if (s.partT <= 0 || s.depth <= 0.001f) return;
    long slot = (long) Math.floor(s.time / 2f);
    for (int q = 1; q <= s.shells; q++) {
      // This uses the same colour index rule as the shell pixels in space, so walls match their
      // rim.
      int own = Math.min(8, 4 + q + (s.low && q == s.shells ? 2 : 0));
      float z0 = s.zs[q - 1], z1 = s.zs[q];
      // Each segment joins the shell limit at th[i] to the limit at th[i+1]. So s.angles, s.unitX and
      // s.unitY must hold n+1 entries.
      float lim0 = s.limit(q, s.angles[0], slot);
      for (int i = 0; i < s.count; i++) {
        float lim1 = s.limit(q, s.angles[i + 1], slot);
        float th = s.angles[i];
        boolean lit = (Math.sin(th) - Math.cos(th)) > -0.2f;
        int c = pal[lit ? own - 2 : own - 1];
        float x0 = s.unitX[i] * lim0, y0 = s.unitY[i] * lim0;
        float x1 = s.unitX[i + 1] * lim1, y1 = s.unitY[i + 1] * lim1;
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        // The first quad is the wall between the two depths; the second is a flat skirt at the
        // back depth, flared outward by SKIRT.
        o.vertex(x0, y0, z0, 0.5f, 0.5f, r, g, b, 1f);
        o.vertex(x1, y1, z0, 0.5f, 0.5f, r, g, b, 1f);
        o.vertex(x1, y1, z1, 0.5f, 0.5f, r, g, b, 1f);
        o.vertex(x0, y0, z1, 0.5f, 0.5f, r, g, b, 1f);
        int sc = pal[own - 1];
        float sr = ((sc >> 16) & 0xFF) / 255f, sg = ((sc >> 8) & 0xFF) / 255f, sb = (sc & 0xFF) / 255f;
        o.vertex(x0, y0, z1, 0.5f, 0.5f, sr, sg, sb, 1f);
        o.vertex(x1, y1, z1, 0.5f, 0.5f, sr, sg, sb, 1f);
        o.vertex(x1 * SKIRT, y1 * SKIRT, z1, 0.5f, 0.5f, sr, sg, sb, 1f);
        o.vertex(x0 * SKIRT, y0 * SKIRT, z1, 0.5f, 0.5f, sr, sg, sb, 1f);
        // Reusing the end limit as the next start avoids computing each limit twice.
        lim0 = lim1;
      }
    }
  }

  public static void doomWalls(PortalSmooth.Out o, PortalSmooth.Doom d) {
    if (d.depth <= 0.001f) return;
    float[] ls = {0, 0.50f, 0.33f};
    for (int q = 1; q <= (d.low ? 1 : 2); q++) {
      // Lips are walled only while their radius lies inside the current iris opening.
      if (ls[q] >= 0.68f * d.iris) continue;
      int c = DOOM[q == 1 ? D_DARK : D_DEEP];
      float rad = ls[q] * d.scaledRadius();
      float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
      for (int i = 0; i < d.count; i++) {
        // Alternating 1.0 and 0.7 brightness on segments gives a ribbed wall; the black skirt
        // follows at the lip's back depth.
        float k = (i % 2 == 0) ? 1 : 0.7f;
        o.vertex(d.cosines[i] * rad, d.sines[i] * rad, d.zs[q - 1], 0.5f, 0.5f, r * k, g * k, b * k, 1f);
        o.vertex(d.cosines[i + 1] * rad, d.sines[i + 1] * rad, d.zs[q - 1], 0.5f, 0.5f, r * k, g * k, b * k, 1f);
        o.vertex(d.cosines[i + 1] * rad, d.sines[i + 1] * rad, d.zs[q], 0.5f, 0.5f, r * k, g * k, b * k, 1f);
        o.vertex(d.cosines[i] * rad, d.sines[i] * rad, d.zs[q], 0.5f, 0.5f, r * k, g * k, b * k, 1f);
        o.vertex(d.cosines[i] * rad, d.sines[i] * rad, d.zs[q], 0.5f, 0.5f, 0, 0, 0, 1f);
        o.vertex(d.cosines[i + 1] * rad, d.sines[i + 1] * rad, d.zs[q], 0.5f, 0.5f, 0, 0, 0, 1f);
        o.vertex(d.cosines[i + 1] * rad * SKIRT, d.sines[i + 1] * rad * SKIRT, d.zs[q], 0.5f, 0.5f, 0, 0, 0, 1f);
        o.vertex(d.cosines[i] * rad * SKIRT, d.sines[i] * rad * SKIRT, d.zs[q], 0.5f, 0.5f, 0, 0, 0, 1f);
      }
    }
  }

  // Helpers

  private static void quad(PortalSmooth.Out o, float x0, float y0, float x1, float y1,
      float z, int c, float a) {
    // Corners are emitted in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1) with a fixed 0.5 texture
    // coordinate.
    float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
    o.vertex(x0, y0, z, 0.5f, 0.5f, r, g, b, a);
    o.vertex(x1, y0, z, 0.5f, 0.5f, r, g, b, a);
    o.vertex(x1, y1, z, 0.5f, 0.5f, r, g, b, a);
    o.vertex(x0, y1, z, 0.5f, 0.5f, r, g, b, a);
  }

  /**
   * Records are built with the same row run rule as draw, grouping equal glow colour and level.
   * The 640-int buffer doubles when a record would not fit and is trimmed to size at the end.
   */
  private static int[] glowRuns(Frame f) {
    int n = f.n, count = 0;
    int[] out = new int[640];
    for (int j = 0; j < n; j++) {
      int i = 0;
      while (i < n) {
        int c = f.glow[j * n + i];
        if (c == 0) {
          i++;
          continue;
        }
        int i0 = i;
        byte lv = f.level[j * n + i];
        for (; i < n && f.glow[j * n + i] == c && f.level[j * n + i] == lv; i++) {}
        if (count + 5 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
        out[count++] = j;
        out[count++] = i0;
        out[count++] = i;
        out[count++] = c;
        out[count++] = lv;
      }
    }
    return java.util.Arrays.copyOf(out, count);
  }
}
