/*
 * Builds the application window and hands out routes to the caller. The window holds the track
 * panel in the centre and a sidebar on the right with the rate slider above the status panel; both
 * listen to keys through the frame. The constructing thread is recorded first, so the status panel
 * can tell it apart and not wait on it.
 */
package train.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import train.model.Route;

import util.SimulationClock;
import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;
import util.ui.RateSlider;
import util.ui.SwingAccess;

/** The facade providing the code which creates the view of trains, tracks, stations, etc.. */
public class TrainView {
	/** The thread that created this view. */
	private final Thread mainThread = Thread.currentThread();
	/** The window that the view draws to. */
	private final TrackFrame frame;
	
	static {
		// Runs once before any window is built, so the look and feel applies to every component
		// created afterwards.
		GraphicsAcceleration.enable(); 
		NimbusLookAndFeel.enableWithControlColor(Color.WHITE);
	}
	
	public TrainView() {
		// The field initialiser for mainThread has already run here, so TrackFrame sees the
		// constructing thread.
		frame = SwingAccess.getConfined(TrackFrame::new);
	}
	
	/** Loads the next route. */
	public Route loadRoute() {
		// Throws IllegalStateException once every route in the route data has been loaded.
		return frame.panel.loadRoute();
	}

	private static final int SIDEBAR_PADDING = 25;
	private static final int SIDEBAR_WIDTH = 155;
	private static final int RATESLIDER_HEIGHT = 190;
	
	/** The window that the View renders to. */
	@SuppressWarnings("serial")
	private class TrackFrame extends JFrame {
		private final SimulationClock clock = new SimulationClock();
		private final StatusPanel statusPanel;
		private final TrackPanel panel;
		
		public TrackFrame() {
			super("Zorkian Widgetanium Mines");
			statusPanel = new StatusPanel(mainThread);
			panel = new TrackPanel(clock, statusPanel);
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			getContentPane().setBackground(Color.WHITE);

			add(panel, BorderLayout.CENTER);
			JComponent sidebarWrapper = new JPanel(new BorderLayout());
			// The sidebar is 155 pixels wide, padded 25 pixels on top, bottom and right.
			sidebarWrapper.setPreferredSize(new Dimension(SIDEBAR_WIDTH, TrackPanel.SCALED_HEIGHT));
			add(sidebarWrapper, BorderLayout.EAST);
			
			RateSlider rateSlider = new RateSlider(clock);
			rateSlider.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(StatusPanel.UI_ACCENT_COLOR, 1, true),
					BorderFactory.createEmptyBorder(24, 0, 24, 0)));
			rateSlider.setPreferredSize(new Dimension(SIDEBAR_WIDTH, RATESLIDER_HEIGHT));
			
			// keys are handled by the frame's own listeners, so the status panel must not take focus
			statusPanel.setFocusable(false);
			
			sidebarWrapper.add(rateSlider, BorderLayout.NORTH);
			sidebarWrapper.add(statusPanel, BorderLayout.CENTER);
			sidebarWrapper.setBorder(BorderFactory.createEmptyBorder(SIDEBAR_PADDING, 0, SIDEBAR_PADDING, SIDEBAR_PADDING));
			
			addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					// Keeps focus on the frame itself so key events reach the listeners added
					// below.
					requestFocusInWindow();
				}
			});
			addKeyListener(rateSlider);
			// Lets the status panel track the shift key, which switches a hovered label into its
			// interrupt state.
			addKeyListener(statusPanel);
			
	        // Applies the installed look and feel to the whole tree before pack measures sizes.
	        SwingUtilities.updateComponentTreeUI(this);

			pack();
			setLocationRelativeTo(null);
			setVisible(true);
			
			SwingAccess.setEdtPriorityToMax();
		}
	}
}
