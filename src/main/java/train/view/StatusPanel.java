package train.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import train.model.ThreadManagedResource;

import util.ui.ColorUtil;

/** Allows the graphical output to indicate to the user how many threads are running. */
@SuppressWarnings("serial")
class StatusPanel extends JPanel implements KeyListener {
	public static final Color LU_GREEN = new Color(0xADCAB8);
	public static final Color UI_ACCENT_COLOR = ColorUtil.interpolateColor(0.5, LU_GREEN, Color.WHITE);
	public static final Color LOAD_BAR_BACKGROUND = ColorUtil.interpolateColor(0.8, LU_GREEN, Color.WHITE);

	/** The ratio of track segment rendering scale to route icon rendering scale. */
	private static final double ROUTE_ICON_SCALE = 0.7;
	/** The padding in pixels below and to the right of the route load indicator. */
	private static final int LOAD_BAR_PADDING = 1;
	private static final int ROUTE_ICON_DRAW_HEIGHT = 14;
	/**
	 * 14 / 3 is 4 by integer division.
	 */
	private static final int ROUTE_ICON_INDENT = ROUTE_ICON_DRAW_HEIGHT / 3;
	private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/**
	 * After the icon's 0.7 scale this is about 1.5 pixels wide.
	 */
	private static final Stroke LABEL_CROSSOUT_STROKE = new BasicStroke(2.142857f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	private final Thread mainThread;
	
	/** Displays which routes are running and provides a way to terminate routes. */
	private final JPanel labelPanel = new JPanel(new GridLayout(0, 1, 0, 1));
	/** Displays how much CPU time each route is currently using. */
	private final JPanel loadPanel = new JPanel(new GridLayout(0, 1, 0, 1));
	/** The route label which the user is currently mouse hovering over. */
	private Label currentHoveringLabel = null;
	/** Whether the shift key is pressed. The view updates this as TrackFrame passes along key events. */
	private boolean shiftPressed = false;
	
	public StatusPanel(Thread mainThread) {
		super(new BorderLayout());
		add(labelPanel, BorderLayout.CENTER);
		add(loadPanel, BorderLayout.EAST);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
		this.mainThread = mainThread;
	}
	
	/**
	 * Inserts or moves the route's label so labels stay sorted by compareTo. Each label and its
	 * load indicator always sit at the same index in their two panels, so both panels must be
	 * changed together.
	 */
	private void addChild(ViewRoute r) {
		Label newLabel = r.getLabel();
		
		for (int i = 0; i < labelPanel.getComponentCount(); i++) {
			Component c = labelPanel.getComponent(i);
			if (!(c instanceof Label)) {
				continue;
			}
			
			Label l = (Label)c;
			if (l == newLabel) {
				labelPanel.remove(i);
				loadPanel.remove(i);
				// The removal shifts the next label into slot i, so slot i is checked again.
				i--;
				continue;
			}
			// Inserts before the first label that sorts after the new one.
			if (l.compareTo(newLabel) > 0) {
				labelPanel.add(newLabel, i);
				loadPanel.add(newLabel.loadIndicator, i);
				return;
			}
		}
		
		// didn't find a place to insert; just append at the end
		labelPanel.add(newLabel);
		loadPanel.add(newLabel.loadIndicator);
	}
	
	/** Whether the given thread counts as the main thread, judged by identity, name or id. */
	private boolean isMainThread(Thread t) {
		return t == mainThread || t.getName().equals("main") || t.getId() == 1;
	}
	
	/**
	 * Begins showing an entry in this status panel for the specified route.  This status panel will
	 * automatically detect that the specified route's thread has terminated, and update the
	 * display appropriately.
	 * @param r the display entry to show.
	 * @param t the thread that handles the work for that display entry.
	 */
	public void updateEntry(ViewRoute r, Thread t) {
		// updating the status panel to show the route:
		addChild(r);
		revalidate();
		repaint();
		
		// waiting for the thread to terminate:
		if (!isMainThread(t)) {
			// One joiner per route thread. It blocks until the thread ends, then changes the label
			// on the event dispatch thread, where Swing state must be changed. The main thread is
			// never waited on, so its routes never show as terminated.
			Thread joiner = new Thread(() -> {
						try {
							t.join();
							SwingUtilities.invokeLater(() -> r.getLabel().setState(LabelState.TERMINATED));
						} catch (InterruptedException exception) {
							// Turns the interruption into an Error so it reaches the default
							// uncaught exception handler.
							throw new Error(exception);
						}
					},
					"joiner-"+t.getName());
			joiner.start(); 
		}
	}

	/**
	 * Marks the status panel as to show that a failure has occurred on the specified thread.
	 * @param t the thread which has failed.
	 */
	public void indicateThreadFailed(Thread t) {
		for (Component c : labelPanel.getComponents()) {
			if (!(c instanceof Label)) {
				continue;
			}
			Label l = (Label)c;
			// Matches by thread identity, so every label owned by the failed thread is marked.
			if (l.route.ownerThread() == t) {
				l.setState(LabelState.ERROR);
				l.route.setFailed();
			}
		}
	}
	
	/**
	 * Returns the route that the user is currently hovering over if the user is signalling he
	 * would like to interrupt the route's thread, otherwise this function returns null.
	 * @return the route that the user is wanting interrupted.
	 */
	public ThreadManagedResource currentlyHoveredRoute() {
		// A route is offered for interruption only while the mouse is over its label and shift is
		// held.
		if (currentHoveringLabel == null || !shiftPressed) {
			return null;
		}
		switch (currentHoveringLabel.state) {
		case HOVERING:
		// A running label counts even before its state has switched to HOVERING. Terminated and
		// failed routes are never returned.
		case RUNNING:
			return currentHoveringLabel.route;
		default:
			return null;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (currentHoveringLabel != null) {
			currentHoveringLabel.updateHoverStatus(e);
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		if (currentHoveringLabel != null) {
			currentHoveringLabel.updateHoverStatus(e);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) { }

	private static class LoadIndicator extends JPanel {
		/** The transform from screen coordinates to pixel coordinates; stores the screen's DPI. */
		private AffineTransform screenTransform = null;
		/** The height at which to draw the load indicator up the side of this component. */
		private int barHeight = 0;
		
		private static final Paint FOREGROUND = ColorUtil.interpolateColor(0.6, Color.YELLOW, Color.RED);
		
		public LoadIndicator() {
			setBackground(LOAD_BAR_BACKGROUND);
			setOpaque(true);
			setBorder(BorderFactory.createMatteBorder(1, 0, 1, LOAD_BAR_PADDING, UI_ACCENT_COLOR));
		}
		
		/**
		 * The screen transform is fetched lazily because the graphics configuration is null until
		 * the component is displayable. Loads arriving before then are dropped.
		 */
		public void setLoad(double load) {
			if (screenTransform == null) {
				GraphicsConfiguration gc = getGraphicsConfiguration();
				if (gc != null) {
					screenTransform = gc.getDefaultTransform();
				}
			}
			if (screenTransform != null) {
				// The height is in device pixels and excludes the borders and padding. For
				// example, load 0.5 at scale 2.0 on a 21-pixel component gives round(0.5 * 2.0 *
				// 18) = 18.
				int newH = (int)Math.round (load * screenTransform.getScaleY() * (getHeight() - 2 - LOAD_BAR_PADDING));
				// Repaints only when the rounded height changes.
				if (newH != barHeight) {
					barHeight = newH;
					repaint();
				}
			}
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (screenTransform != null) {
				Graphics2D g2 = (Graphics2D)g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				
				int w = getWidth();
				// Places the origin at the bottom left inside the border and flips y so the bar
				// grows upward. Dividing by the scale maps the device-pixel height back to user
				// units, so 18 at scale 2.0 fills 9 units.
				g2.translate(1, getHeight()-2);
				g2.scale(1, -1 / screenTransform.getScaleY());
				g2.setPaint(FOREGROUND);
				g2.fillRect(0 , 0, w - 2 - LOAD_BAR_PADDING, barHeight);
				g2.dispose();
			}
		}

		/**
		 * Only the final states change the indicator, dropping its border so it matches the
		 * label's background.
		 */
		private void setState(LabelState state) {
			switch (state) {
			case TERMINATED:
			case ERROR:
				setBorder(null);
				setBackground(state.background);
				break;
			default:
				break;
			}
		}
	}
	
	private static enum LabelState {
		RUNNING(UI_ACCENT_COLOR, Color.BLACK),
		HOVERING(LU_GREEN, Color.BLACK),
		TERMINATED(new Color(0xDCE6F0), Color.DARK_GRAY),
		ERROR(Color.RED, Color.WHITE);
		
		public final Color background, foreground;
		LabelState(Color bg, Color fg) {
			background = bg;
			foreground = fg;
		}
	}

	/** Displays the name of a single route. */
	@SuppressWarnings("serial")
	public class Label extends JLabel implements Comparable<Label> {
		private final ThreadManagedResource route;
		private final LoadIndicator loadIndicator = new LoadIndicator();
		private LabelState state;
		
		public Label(ViewRoute r) {
			super("", SwingConstants.LEFT);
			setIcon(new Icon() {
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Graphics2D g2 = (Graphics2D)g.create();
					g2.translate(x + ROUTE_ICON_INDENT, y);
					g2.scale(ROUTE_ICON_SCALE, ROUTE_ICON_SCALE);
					ViewSegment.render(g2, state == LabelState.TERMINATED ? null : r.color);
					if (state == LabelState.HOVERING) {
						g2.setStroke(LABEL_CROSSOUT_STROKE);
						g2.setColor(Color.DARK_GRAY);
						// In unscaled icon coordinates. At 0.7, 1 to 19 spans about 0.7 to 13.3
						// pixels, inside the 14-pixel icon height.
						g2.drawLine(1, 1, 19, 19);
						g2.drawLine(1, 19, 19, 1);
					}
					g2.dispose();
				}
				@Override
				public int getIconWidth() {
					// 14 + 4 = 18, which leaves the indent on the left.
					return ROUTE_ICON_DRAW_HEIGHT + ROUTE_ICON_INDENT;
				}
				@Override
				public int getIconHeight() {
					return ROUTE_ICON_DRAW_HEIGHT;
				}
			});
			this.route = r;
			r.addSwingListener(r::getThreadLoad, loadIndicator::setLoad);
			
			addMouseListener(new MouseInputAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					Thread owner = route.ownerThread();
					if (e.isShiftDown() && owner != null) {
						owner.interrupt();
					}
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					currentHoveringLabel = Label.this;
					updateHoverStatus(e);
				}
				@Override
				public void mouseExited(MouseEvent e) {
					// Clears the hovered label only if it is still this one, so an exit arriving
					// after another label's enter does not undo that enter.
					if (currentHoveringLabel == Label.this) {
						currentHoveringLabel = null;
					}
					setHover(false);
				}
			});
			setState(LabelState.RUNNING);
			setOpaque(true);
			setFont(LABEL_FONT);
		}

		public void setState(LabelState newState) {
			// ERROR is final: no later state replaces it, including TERMINATED from the joiner.
			if (state != LabelState.ERROR) {
				state = newState;
				setBackground(newState.background);
				setForeground(newState.foreground);
				loadIndicator.setState(newState);
			}
		}
		
		/**
		 * Hover only toggles between RUNNING and HOVERING. Terminated and failed labels ignore it.
		 */
		public void setHover(boolean hover) {
			if (state == LabelState.RUNNING && hover) {
				setState(LabelState.HOVERING);
			} else if (state == LabelState.HOVERING && !hover) {
				setState(LabelState.RUNNING);
			}
		}
		
		@Override
		public String getText() {
			// Sorting uses this text too, so a hovered or terminated label sorts by the
			// replacement text.
			if (state == LabelState.HOVERING) {
				return "INTERRUPT";
			}
			if (state == LabelState.TERMINATED) {
				return "TERMINATED";
			}
			return super.getText();
		}
		
		@Override
		public int compareTo(Label l) {
			// Compares numerically after a common prefix, otherwise by name.
			String t1 = this.getText();
			String t2 = l.getText();
			
			int i;
			for (i = 0; i < t1.length() && i < t2.length(); i++) {
				if (t1.charAt(i) != t2.charAt(i)) {
					break;
				}
			}
			try {
				// Compares what follows the common prefix as numbers, so "Route 9" sorts before
				// "Route 10" (9 - 10 = -1). If either remainder is not an integer, for example
				// with equal texts, case-insensitive order is used.
				return Integer.parseInt(t1.substring(i)) - Integer.parseInt(t2.substring(i));
			} catch (NumberFormatException ex) {
				return t1.compareToIgnoreCase(t2);
			}
		}

		private void updateHoverStatus(InputEvent e) {
			// Takes the shift state from the modifiers of any key or mouse event.
			shiftPressed = e.isShiftDown();
			setHover(shiftPressed);
		}
	}
}
