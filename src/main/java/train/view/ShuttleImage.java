/*
 * Renders a shuttle, its landing pad and its smoke trail with Java2D, using the pose, phase, load
 * and color held in the inherited ShuttleState. The short draw sets speed-oriented rendering
 * hints. Unless the phase is DISPERSE_SMOKETRAIL or DISABLED, it then draws the spaceport rings
 * and then the shuttle. Smoke clouds are always drawn last, so they lie over both. The shuttle is
 * built from static shapes in a local frame with the nose toward +x, then placed by translate and
 * rotate and scaled by altitude. A blurred shadow bitmap is built once for each instance and drawn
 * offset by altitude.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import train.model.DockableSegment;
import train.model.shuttle.ShuttleState;

import util.Location;
import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

class ShuttleImage extends ShuttleState {

  public ShuttleImage(FrameTimer frameTimer, SimulationClock simClock, DockableSegment.SegmentMap<ViewSegment> segMap) {
    super(frameTimer, simClock, segMap);
  }

  /**
   * The hints are set on the caller's Graphics2D and stay set after return.
   */
  public void draw(Graphics2D g, double desiredScale) {

    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    // In these two phases only the remaining smoke clouds are drawn.
    if (phase != ShuttlePhase.DISPERSE_SMOKETRAIL && phase != ShuttlePhase.DISABLED) {
      drawSpaceport(spaceport.landingSite(), g, x, y);
      draw(g, phase, x, y, altitude, direction, load, color, desiredScale);
    }

    for (SmokeCloud sc : smokeTrail) {
      drawSmokeCloud(sc, g);
    }

  }

  /**
   * Takes the pose as parameters rather than reading fields, so any pose can be drawn. The
   * transform is restored at the end, but the stroke and color are left as set here.
   */
  public void draw(Graphics2D g, ShuttlePhase phase, double x, double y, double altitude, double direction, double load, Color color,
          double desiredScale) {

    AffineTransform t0 = g.getTransform();
    g.setStroke(SHUTTLE_STROKE);

    // Draw the shadow of the shuttle on the ground
    g.translate(x + altitude * SHADOW_DX, y + altitude * SHADOW_DY);
    // The shadow offset grows linearly with altitude. Rotating after the translate turns the
    // shadow about its own centre.
    g.rotate(-direction);
    // Shifts by half the shadow size plus the margin so the bitmap's centre sits on the origin.
    // The shadow is never scaled by altitude and always has its altitude-0 size.
    shadow.draw(g, -SHUTTLE_SHADOW_WIDTH / 2 - SHUTTLE_SHADOW_MARGIN, -SHADOW_HEIGHT / 2 - SHUTTLE_SHADOW_MARGIN, desiredScale);

    // Draw the shuttle itself
    g.setTransform(t0);
    g.translate(x, y);
    g.rotate(-direction);
    // Linear in altitude, for example 0 gives 0.65, 0.5 gives 0.825 and 1 gives 1.0.
    double scale = altitudeScaleFactor(altitude);
    g.scale(scale, scale);
    // The flame appears only in phases other than LANDED, LANDING and TAKEOFF.
    if (phase != ShuttlePhase.LANDED && phase != ShuttlePhase.LANDING && phase != ShuttlePhase.TAKEOFF) {
      Random rand = ThreadLocalRandom.current();
      AffineTransform t1 = g.getTransform();
      // Moves to the fuselage's flat tail at x = -24, where the flame shape starts and bulges
      // toward -x.
      g.translate(-24, 0);
      // New random scales each frame make the flame flicker: length 0.6 to 1.0 and width 0.15 to
      // 0.25 of the flame shape.
      g.scale(0.6 + 0.4 * rand.nextDouble(), 0.15 + 0.10 * rand.nextDouble());
      g.setPaint(ROCKET_FLAME_PAINT);
      g.fill(FLAME);
      g.setTransform(t1);
    }
    // Wings go before the fuselage, so the fuselage covers their roots.
    g.setColor(WING_COLOR);
    g.fill(LEFT_WING);
    g.fill(RIGHT_WING);
    // The color fills the fuselage from its tail up to the load fraction and then blends to white,
    // and the stops stay strictly increasing. For load 0.5 the stops are max(0, min(0.49, 0.0625))
    // = 0.0625 and 0.5. For load 0 they are 0 and 0.01. A null color gives a plain white fuselage.
    g.setPaint(color == null
            ? Color.WHITE
            : new LinearGradientPaint((float) FUSELAGE_BOUNDS.getMinX(), 0, (float) FUSELAGE_BOUNDS.getMaxX(), 0, new float[] {
              (float) Math.max(0, Math.min(load - 0.01, Math.pow(load, 4))), Math.max(0.01f, (float) load) }, new Color[] { color,
        Color.WHITE }));
    g.fill(FUSELAGE);
    g.setColor(OUTLINE_COLOR);
    g.draw(FUSELAGE);
    g.setColor(FIN_COLOR);
    g.fill(LEFT_FIN);
    g.fill(RIGHT_FIN);
    g.setColor(CANOPY_COLOR);
    g.fill(CANOPY);
    g.setColor(Color.GRAY);
    g.setStroke(CANOPY_STROKE);
    g.draw(CANOPY);

    g.setTransform(t0);

  }

  /**
   * Fills in the current transform, so the cloud shape is in world coordinates.
   */
  public void drawSmokeCloud(SmokeCloud sc, Graphics2D g) {
    g.setColor(sc.getColor());
    g.fill(sc.getCloudShape());
  }

  public void drawSpaceport(Location site, Graphics2D g, double x, double y) {
    // Distance to the site in units of LANDING_LENGTH. The rings show within 400 units, fully
    // opaque up to 200, then fading linearly. At a distance of 300, v is 1.5 and alpha is 0.5.
    float v = (float) (Math.hypot(x - site.x(), y - site.y()) / LANDING_LENGTH);
    if (v < 2) {
      float alpha = Math.max(0, Math.min(2 - v, 1));
      g.setStroke(SPACEPORT_OUTER_STROKE);
      g.setColor(new Color(0.9f, 0.8f, 0.8f, alpha));
      // Both rings are centred SPACEPORT_DY below the site.
      g.drawOval(site.x() - SPACEPORT_RADIUS_OUTER, site.y() + SPACEPORT_DY - SPACEPORT_RADIUS_OUTER, 2 * SPACEPORT_RADIUS_OUTER,
              2 * SPACEPORT_RADIUS_OUTER);
      g.setStroke(SPACEPORT_INNER_STROKE);
      g.setColor(new Color(0.92f, 0.92f, 0.92f, alpha));
      g.drawOval(site.x() - SPACEPORT_RADIUS_INNER, site.y() + SPACEPORT_DY - SPACEPORT_RADIUS_INNER, 2 * SPACEPORT_RADIUS_INNER,
              2 * SPACEPORT_RADIUS_INNER);
    }
  }

  public static double altitudeScaleFactor(double altitude) {
    return 0.65 + 0.35 * altitude;
  }

  private static final Paint ROCKET_FLAME_PAINT = new RadialGradientPaint(0, 0, 25, new float[] { 0f, 0.9f, 1f }, new Color[] {
    Color.YELLOW, Color.ORANGE, Color.RED.brighter() });
  private static final Color CANOPY_COLOR = new Color(0.5f, 0.95f, 1);
  private static final Color WING_COLOR = new Color(0.7f, 0.7f, 0.7f);
  private static final Color FIN_COLOR = new Color(0.5f, 0.5f, 0.5f);
  private static final Color OUTLINE_COLOR = WING_COLOR;
  private static final Stroke SHUTTLE_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private static final Stroke CANOPY_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private static final Stroke SPACEPORT_OUTER_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  /**
   * Dashed inner ring: dashes and gaps of 11.9 with a 12.23 phase.
   */
  private static final Stroke SPACEPORT_INNER_STROKE = new BasicStroke(4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10,
          new float[] { 11.9f }, 12.23f);
  private static final int SPACEPORT_RADIUS_OUTER = 48;
  private static final int SPACEPORT_RADIUS_INNER = SPACEPORT_RADIUS_OUTER - 14;
  private static final int SPACEPORT_DY = 10;
  private static final int LANDING_LENGTH = 200;

  /**
   * Symmetric about the x axis, from a flat tail at x = -24 to the nose at x = 40.
   */
  private static Shape createFuselage() {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(40, 0);
    s.quadTo(13, 24, -24, 12);
    s.lineTo(-24, -12);
    s.quadTo(13, -24, 40, 0);
    return s;
  }

  /**
   * An open path, which fill closes implicitly. The wing tip reaches y = -60.
   */
  private static Shape createLeftWing() {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(-24, -12);
    s.lineTo(-36, -60);
    s.lineTo(-28, -60);
    s.lineTo(0, -16.080000000000002);
    return s;
  }

  private static Shape createLeftFin() {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(-8, -8.4);
    s.lineTo(-37.599999999999994, -30);
    s.lineTo(-41.6, -30);
    s.lineTo(-24, -8.4);
    s.closePath();
    return s;
  }

  private static Shape createCanopy() {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(28, 3.5999999999999996);
    s.quadTo(20, 7.800000000000001, 16, 8.4);
    s.lineTo(16, -8.4);
    s.quadTo(20, -7.800000000000001, 28, -3.5999999999999996);
    s.closePath();
    return s;
  }

  private static Shape createFlame() {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(0, -24);
    s.quadTo(-65, 0, 0, 24);
    s.closePath();
    return s;
  }

  /**
   * Flips y, so each left part yields its right-hand twin.
   */
  private static final AffineTransform MIRROR = AffineTransform.getScaleInstance(1, -1);

  /**
   * Static fields initialise in textual order, so these must follow MIRROR and precede
   * FUSELAGE_BOUNDS.
   */
  private static final Shape FUSELAGE = createFuselage();
  private static final Shape LEFT_WING = createLeftWing();
  private static final Shape RIGHT_WING = MIRROR.createTransformedShape(LEFT_WING);
  private static final Shape LEFT_FIN = createLeftFin();
  private static final Shape RIGHT_FIN = MIRROR.createTransformedShape(LEFT_FIN);
  private static final Shape CANOPY = createCanopy();
  private static final Shape FLAME = createFlame();
  private static final Rectangle FUSELAGE_BOUNDS = FUSELAGE.getBounds();

  // Drawing the Shuttle's Shadow
  private static final int SHUTTLE_SHADOW_MARGIN = 5;
  private static final double SHADOW_SCALE = altitudeScaleFactor(0);
  private static final int SHUTTLE_SHADOW_WIDTH = (int) Math.round(WIDTH * SHADOW_SCALE);
  private static final int SHADOW_HEIGHT = (int) Math.round(HEIGHT * SHADOW_SCALE);
  /**
   * The margin on each side gives the blur room to spread without being clipped.
   */
  private static final int SHADOW_BITMAP_WIDTH = SHUTTLE_SHADOW_WIDTH + 2 * SHUTTLE_SHADOW_MARGIN;
  private static final int SHADOW_BITMAP_HEIGHT = SHADOW_HEIGHT + 2 * SHUTTLE_SHADOW_MARGIN;

  /**
   * The instance initializer renders and blurs the shadow once per ShuttleImage, so render only
   * copies the finished bitmap.
   */
  private final CachedScalableImage shadow = new CachedScalableImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT) {

    private final Color SHADOW_COLOR = new Color(64, 64, 64, 48);

    private final BufferedImage bitmap = new BufferedImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);

    {
      // A 5x5 Gaussian-like kernel whose weights sum to 273/273 = 1, so blurring keeps the total
      // alpha.
      float[] blurKernel = { 1f / 273, 4f / 273, 7f / 273, 4f / 273, 1f / 273, 4f / 273, 16f / 273, 26f / 273, 16f / 273, 4f / 273,
        7f / 273, 26f / 273, 41f / 273, 26f / 273, 7f / 273, 4f / 273, 16f / 273, 26f / 273, 16f / 273, 4f / 273, 1f / 273,
        4f / 273, 7f / 273, 4f / 273, 1f / 273 };

      // The union is filled once, so overlaps of the translucent SHADOW_COLOR do not come out
      // darker.
      class ShadowOutline extends Area {
        ShadowOutline() {
          super(FUSELAGE);
          add(new Area(LEFT_WING));
          add(new Area(RIGHT_WING));
          add(new Area(LEFT_FIN));
          add(new Area(RIGHT_FIN));
        }
      }
      Area area = new ShadowOutline();

      RenderingHints shadowHints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      // EDGE_NO_OP leaves a 2-pixel border unfiltered. The 5-pixel margin keeps the shape clear of
      // it.
      BufferedImageOp op = new ConvolveOp(new Kernel(5, 5, blurKernel), ConvolveOp.EDGE_NO_OP, shadowHints);
      BufferedImage wbitmap = new BufferedImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = wbitmap.createGraphics();
      g.translate(SHUTTLE_SHADOW_MARGIN, SHUTTLE_SHADOW_MARGIN);
      g.scale(SHADOW_SCALE, SHADOW_SCALE);
      g.setColor(SHADOW_COLOR);
      // Applied after the scale, so the offset is in shuttle units and the wing tips at y = -60
      // land on the top margin.
      g.translate(40, 60);
      g.fill(area);
      g.dispose();
      // ConvolveOp needs distinct source and destination images, so the five passes alternate
      // between the two buffers. The odd count leaves the result in bitmap.
      op.filter(wbitmap, bitmap);
      op.filter(bitmap, wbitmap);
      op.filter(wbitmap, bitmap);
      op.filter(bitmap, wbitmap);
      op.filter(wbitmap, bitmap);
    }

    @Override
    protected void render(Graphics2D g) {
      g.drawImage(bitmap, 0, 0, null);
    }
  };

}
