/*
 * Drives a MediaController from a Swing toolbar. Its buttons, an optional time field and an
 * optional progress slider invoke shared Action objects that start, pause, stop, step, jump or
 * seek the controller. The toolbar registers itself as a PlaybackListener on the current
 * controller, and every playback event flows into enableActions, which refreshes enabled states,
 * the time text and the slider. Slider moves flow the other way, through stateChanged into
 * setTimeIndex, and the handlingEvent flag keeps the two directions from feeding each other. The
 * icons are drawn with the host window's createImage, so the window must be set before any action
 * is built.
 */
package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.PlaybackEvent;
import modelobjects.mediaframework.PlaybackListener;

public class PlaybackController
    extends JToolBar 
    implements PlaybackListener, ChangeListener
{
    /**
     * Host window; the icon classes draw their images through its createImage.
     */
    private Window window; 
    private PlaybackHook playbackHook;
    private MediaController mediaController;
    /**
     * Frame count of the current media, cached by setMediaController. It is zero until media is
     * set, which makes enableActions skip slider updates.
     */
    private long mediaDuration;
    /**
     * Media length in seconds, computed as frame count divided by time scale. It bounds step and
     * jump seeks and scales slider positions to time.
     */
    private double maxTime;
    /**
     * Set by playbackStarted and cleared on stop, finish and controller change; playOrPause and
     * the playback hook check read it.
     */
    private boolean playing;
    
    /**
     * These actions are shared by the toolbar buttons and makeJMenu, so enabling or disabling one
     * updates every button and menu item bound to it.
     */
    private Action pausePlay, stopPlay, backFast, backNorm, backSlow, 
        forwFast, forwNorm, forwSlow, backIncr, forwIncr, plusFive, lessFive;
    private ButtonGroup toolbarButtonGroup;
    /**
     * Stop, pause and play buttons stay null when their buttons are not built; stopPlayback and
     * playOrPause then call the actions directly.
     */
    private AbstractButton pauseButton;
    private AbstractButton stopButton;
    private AbstractButton playButton;
    private JTextField timeIndexField;
    private JSlider progressSlider;
    /**
     * Slider resolution: positions 0 to 500 map linearly onto 0 to maxTime.
     */
    private static final int SLIDER_RANGE = 500;

    public PlaybackController(Window window) {
        this(window, true, true);
    }

    public PlaybackController(Window window,
                              boolean includePlayButtons,
                              boolean includeProgressBar) {
        // One flag decides both the forward and the reverse play buttons.
        this(window, includePlayButtons, includePlayButtons, includeProgressBar);
    }

    public PlaybackController(Window window,
                              boolean includeForwardPlayButtons,
                              boolean includeReversePlayButtons,
                              boolean includeProgressBar) {
        // Makes the window displayable so createImage in the icon constructors returns an image.
        // The window field must also be assigned before the actions below are built.
        window.addNotify();
        this.window = window;
        // Negative rates play backward. A magnitude above 1 gets a red fast icon, below 1 a blue
        // slow icon and exactly 1 a green icon, while rate 0 becomes pause.
        backFast = new PlayAtRateAction(this, -4, "play backward fast speed");
        backNorm = new PlayAtRateAction(this, -1, "play backward normal speed");
        backSlow = new PlayAtRateAction(this, -0.25, "play backward slow speed");
        backIncr = new IncrementAction(this, -1, "step backwards");
        pausePlay = new PlayAtRateAction(this, 0, "pause playback");
        stopPlay = new StopAction(this, "stop playback");
        forwIncr = new IncrementAction(this, 1, "step forwards");
        forwSlow = new PlayAtRateAction(this, 0.25, "play forward slow speed");
        forwNorm = new PlayAtRateAction(this, 1, "play forward normal speed");
        forwFast = new PlayAtRateAction(this, 4, "play forward fast speed");
        // The jump actions get no toolbar button; they are reachable only through plusFiveAction
        // and lessFiveAction.
        plusFive = new JumpAction(this, 5, "forward by 5 seconds");
        lessFive = new JumpAction(this, -5, "backward by 5 seconds");
        
        // Not focus traversable, so keyboard focus skips the read-only time display.
        timeIndexField = new JTextField(12) {
                public boolean isFocusTraversable() {
                    return false;
                }
            };
        progressSlider = new JSlider(JSlider.HORIZONTAL, 0, SLIDER_RANGE, 0);
        
        if (includeForwardPlayButtons || includeReversePlayButtons) {
            // Setup the toolbar buttons
            toolbarButtonGroup = new ButtonGroup();
        
            // All buttons, the step buttons included, share one ButtonGroup, so at most one toggle
            // shows as selected.
            ButtonGroup g = toolbarButtonGroup;
            AbstractButton b;
            if (includeReversePlayButtons) {	
                b = new SmallToggleButton(backFast);
                g.add(b); add(b);
                b = new SmallToggleButton(backNorm);
                g.add(b); add(b);
                b = new SmallToggleButton(backSlow);
                g.add(b); add(b);
                addSeparator();
            }
            // Stop, pause and step buttons appear whenever either direction flag is set; only the
            // play button depends on the forward flag.
            b = new SmallToggleButton(stopPlay);
            g.add(b); add(b);
            stopButton = b;
            b = new SmallToggleButton(pausePlay);
            g.add(b); add(b);
            pauseButton = b;
            b = new SmallToggleButton(backIncr);
            g.add(b); add(b);
            b = new SmallToggleButton(forwIncr);
            g.add(b); add(b);
            if (includeForwardPlayButtons) {
                addSeparator();
                b = new SmallToggleButton(forwSlow);
                g.add(b); add(b);
                b = new SmallToggleButton(forwNorm);
                g.add(b); add(b);
                playButton = b;
                b = new SmallToggleButton(forwFast);
                g.add(b); add(b);
            }
            if (includeProgressBar) {
                addSeparator();
            }
        }

        if (includeProgressBar) {
            // Setup the time index text field.
            timeIndexField.setHorizontalAlignment(JTextField.RIGHT);
            timeIndexField.setEditable(false);
            // Caps the width at the 12-column preferred size so the toolbar layout does not
            // stretch the field.
            timeIndexField.setMaximumSize(timeIndexField.getPreferredSize());
            timeIndexField.setFont(MONOSPACE_FONT);
            timeIndexField.setToolTipText("time in hours:minutes:seconds");
            add(timeIndexField);

            // Setup the progress bar.
            progressSlider.setMajorTickSpacing(SLIDER_RANGE/2);
            progressSlider.setMinorTickSpacing(SLIDER_RANGE/10);
            progressSlider.setPaintTicks(true);
            progressSlider.setDoubleBuffered(true);
            // User drags reach the media through stateChanged.
            progressSlider.addChangeListener(this);
            addSeparator();
            add(progressSlider);
        }

        Border toolbarBorder = getBorder();
        Border bevelBorder = BorderFactory.createRaisedBevelBorder();
        // The raised bevel wraps the toolbar's existing border instead of replacing it.
        setBorder(BorderFactory.createCompoundBorder(bevelBorder, toolbarBorder));
        // Starts with no controller, which disables every action and shows time zero.
        setMediaController(null);
    }

    // ----------------------------------------------------------------------
    // API
    // ----------------------------------------------------------------------
	
    public boolean isPlaying() {
        return playing;
    }
	
    public Action getPlayAction() {
        return forwNorm;
    }

    public Action getPauseAction() {
        return pausePlay;
    }

    public Action plusFiveAction() {
        return plusFive;
    }

    public Action lessFiveAction() {
        return lessFive;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    /**
     * Swapping controllers moves the listener registration, closes the previous controller's media
     * object and caches the new media's frame count and duration. When null is passed,
     * mediaDuration and maxTime keep their old values.
     */
    public void setMediaController(MediaController mediaController) {
        MediaController oldMediaController = this.mediaController;
        this.mediaController = mediaController;

        if (oldMediaController != null) {
            oldMediaController.removePlaybackListener(this);
            // close the old media object
            if (oldMediaController.getMediaObject() != null)
                oldMediaController.getMediaObject().close();
        }

        if (mediaController != null) {
            mediaController.addPlaybackListener(this);
            // cache times
            mediaDuration = mediaController.getFrameCount();
            // Example: 3000 frames at a time scale of 30 give a maxTime of 100.0 seconds.
            maxTime = (double) mediaDuration / mediaController.getTimeScale();
        }

        // we are not playing.
        playing = false;
        // update enabled states, time display and progress.
        enableActions(0, 0);
    }
	
    /**
     * Clicking the button both runs the action and marks the button selected in the group. Without
     * a toolbar the action runs with a null event.
     */
    public void stopPlayback() {
        if (stopButton != null) {
            stopButton.doClick();
        } else {
            stopPlay.actionPerformed(null);
        }
    }
	
    /**
     * Chooses pause while playing and normal forward play otherwise, by the same click-or-call
     * route as stopPlayback. The fallback passes a null event, which the playback hook then
     * receives.
     */
    public void playOrPause() {
        if (playing) {
            if (pauseButton != null) {
                pauseButton.doClick();
            } else {
                pausePlay.actionPerformed(null);
            }
        } else {
            if (playButton != null) {
                playButton.doClick();
            } else {
                forwNorm.actionPerformed(null);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Internal methods
    // ----------------------------------------------------------------------
	
    /**
     * Update play action enabled states.
     */
    void enableActions(long frameIndex, double timeIndex) {
        // Variable-rate support gates reverse, slow, fast and backward step. Forward play, forward
        // step, pause and stop need only a controller.
        boolean hasController = mediaController != null;
        boolean varSpeed = 
            (mediaController != null && mediaController.supportsVariablePlaybackRates());
		
        // update the time and slider.
        timeIndexField.setEnabled(hasController);
        progressSlider.setEnabled(hasController);
        backFast.setEnabled(varSpeed && hasController);
        backNorm.setEnabled(varSpeed && hasController);
        backSlow.setEnabled(varSpeed && hasController);
        forwSlow.setEnabled(varSpeed && hasController);
        forwNorm.setEnabled(hasController);
        forwFast.setEnabled(varSpeed && hasController);
        backIncr.setEnabled(varSpeed && hasController);
        forwIncr.setEnabled(hasController);
        pausePlay.setEnabled(hasController);
        stopPlay.setEnabled(hasController);
		
        timeIndexField.setText(FrameworkUtils.getTimeString(timeIndex));
        // setValue fires stateChanged on the slider. Raising handlingEvent first makes
        // stateChanged ignore that change, so a playback update never seeks the media back to the
        // rounded slider position. The finally block clears the flag even if a listener throws.
        if (!handlingEvent) {
            try {
                handlingEvent = true;
                if (mediaDuration != 0) {
                    // Rounds to the nearest slider position: frame 250 of 1000 gives 250*500/1000
                    // + 0.5 = 125.5, which casts to 125. A zero duration is skipped to avoid
                    // dividing by zero.
                    int sliderValue = (int) 
                        (((((double) frameIndex) * SLIDER_RANGE) / mediaDuration) + 0.5);
                    progressSlider.setValue(sliderValue);
                }
            } finally {
                handlingEvent = false;
            }
        }
    }

    // ----------------------------------------------------------------------
    // ChangeListener methods
    // ----------------------------------------------------------------------
	
    public void stateChanged(ChangeEvent event) {
        // Skips changes caused by enableActions itself and does nothing without a controller.
        if (!handlingEvent && mediaController != null) {
            try {
                handlingEvent = true;
                // Example: with a maxTime of 100 s, slider position 125 gives 100*125/500 = 25.0
                // seconds.
                double timeIndex = 
                    (maxTime * progressSlider.getValue()) / SLIDER_RANGE;
                // The flag stays raised during the seek. A position event fired back during
                // setTimeIndex therefore updates the text without moving the slider again.
                mediaController.setTimeIndex(timeIndex);
            } finally {
                handlingEvent = false;
            }
        }
    }

    // ----------------------------------------------------------------------
    // PlaybackListener methods
    // ----------------------------------------------------------------------
	
    public void playbackStarted(PlaybackEvent event) {
        playing = true;
        enableActions(event.getFrameIndex(), event.getTimeIndex());
    }

    public void playbackStopped(PlaybackEvent event) {
        playing = false;
        enableActions(event.getFrameIndex(), event.getTimeIndex());
        // Forces the pause toggle to be selected in the group, so the toolbar shows the stopped
        // state even when the stop came from the controller itself.
        if (pauseButton != null) {
            toolbarButtonGroup.setSelected(pauseButton.getModel(), true);
        }
    }
	
    /**
     * Unlike playbackStopped, this leaves the button selection untouched.
     */
    public void playbackFinished(PlaybackEvent event) {
        playing = false;
        enableActions(event.getFrameIndex(), event.getTimeIndex());
    }

    public void playbackUpdate(PlaybackEvent event) {
        enableActions(event.getFrameIndex(), event.getTimeIndex());
    }
	
    public void playbackRateChanged(PlaybackEvent event) {
        // do nothing.
    }
	
    public void playbackSetPosition(PlaybackEvent event) {
        enableActions(event.getFrameIndex(), event.getTimeIndex());
    }

    /**
     * Menu items reuse the toolbar's actions, so their enabled state tracks the toolbar; setText
     * replaces the action's description as the item label. Stop and the jump actions are not in
     * the menu.
     */
    public JMenu makeJMenu(String menuName, char mnemonic) {
        JMenu menu = new JMenu(menuName);
        JMenuItem mi;
        menu.setMnemonic(mnemonic);
        mi = menu.add(forwNorm);
        mi.setText("Play");
        mi.setMnemonic('p');
        mi = menu.add(pausePlay);
        mi.setText("Pause");
        mi.setMnemonic('s');
        mi = menu.add(backNorm);
        mi.setText("Reverse");
        mi.setMnemonic('r');
        menu.addSeparator();
        mi = menu.add(forwIncr);
        mi.setText("Step forward");
        mi.setMnemonic('f');
        mi = menu.add(backIncr);
        mi.setText("Step backward");
        mi.setMnemonic('b');
        menu.addSeparator();
        mi = menu.add(forwFast);
        mi.setText("Fast forward");
        mi.setMnemonic('o');
        mi = menu.add(backFast);
        mi.setText("Fast backward");
        mi.setMnemonic('a');
        menu.addSeparator();
        mi = menu.add(forwSlow);
        mi.setText("Slow forward");
        mi.setMnemonic('w');
        mi = menu.add(backSlow);
        mi.setText("Slow backward");
        mi.setMnemonic('k');
        return menu;
    }

    public PlaybackHook getPlaybackHook() {
        return playbackHook;
    }

    public void setPlaybackHook(PlaybackHook playbackHook) {
        this.playbackHook = playbackHook;
    }

    /**
     * PlayAtRateAction consults the hook before starting playback from a non-playing state, and a
     * false return cancels the start. primaryAction is the action being run.
     */
    public static interface PlaybackHook {
        boolean run(ActionEvent event, ActionListener primaryAction);
    }

    // ----------------------------------------------------------------------
    // Private variables
    // ----------------------------------------------------------------------
	
    private boolean handlingEvent = false; // used by enableActions()

    private static final Font MONOSPACE_FONT = new Font("Monospaced", Font.PLAIN, 14);
    
    // ----------------------------------------------------------------------
    // Constituent class (used for button behavior)
    // ----------------------------------------------------------------------

    public static class SmallToggleButton extends JToggleButton {
        SmallToggleButton(Action action) {
            super(action);
        }
        /**
         * All three size queries return the same shared 24x24 dimension, so the toolbar layout
         * cannot stretch or shrink these buttons.
         */
        public Dimension getPreferredSize() { return size; }
        public Dimension getMinimumSize() { return size; }
        public Dimension getMaximumSize() { return size; }
        static Dimension size = new Dimension(24, 24);
    }
    
    // ----------------------------------------------------------------------
    // Constituent icons (used for sticking images on buttons)
    // ----------------------------------------------------------------------

    static class PlaybackIcon extends ImageIcon {
        private final PlaybackController owner;

        PlaybackIcon(PlaybackController owner, int direction, Color color,
                      boolean isFast, boolean isSlow)
        {
            this.owner = owner;
            // The margin is 3 by default, 2 for fast and 4 for slow, so faster rates draw a larger
            // triangle in the 16x16 image.
            int sz = 16, margin = 3;
            
            if (isFast) margin -= 1;
            if (isSlow) margin += 1;
            Image image = owner.window.createImage(sz, sz);
            Graphics g = image.getGraphics();
            // The background is filled with the look-and-feel panel colour before the shape is
            // drawn.
            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, sz, sz);
            // Direction 0 draws a filled bar. A positive direction draws a right-pointing triangle
            // with its tip at (sz - margin, 8), and a negative one mirrors it to point left; both
            // triangles get a black outline.
            if (direction == 0) {
		g.setColor(color);
		g.fillRect(margin, margin, 8, sz - 2 * margin);
            } else if (direction > 0) {
                int x[] = { margin, margin, sz - margin }, 
                    y[] = { sz - margin, margin, 8 };
                g.setColor(color);  g.fillPolygon(x, y, 3);
                g.setColor(Color.black);  g.drawPolygon(x, y, 3);
            } else {
                int x[] = { sz - margin, sz - margin, margin }, 
                    y[] = { sz - margin, margin, 8 };
                g.setColor(color);  g.fillPolygon(x, y, 3);
                g.setColor(Color.black);  g.drawPolygon(x, y, 3);
            }
            setImage(image);	
        }
    }

    static class StopIcon extends ImageIcon {
        private final PlaybackController owner;

        StopIcon(PlaybackController owner) {
            this.owner = owner;
            int sz = 16, margin = 3;
            Image image = owner.window.createImage(sz, sz);
            Graphics g = image.getGraphics();
            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, sz, sz);
            g.setColor(Color.black);
            // A black square inset by 3 pixels, 10 by 10 in the 16x16 image.
            g.fillRect(margin, margin, sz - margin*2, sz - margin*2);
            setImage(image);	
        }
    }

    static class PauseIcon extends ImageIcon {
        private final PlaybackController owner;

        PauseIcon(PlaybackController owner) {
            this.owner = owner;
            int sz = 16, margin = 2;
            Image image = owner.window.createImage(sz, sz);
            Graphics g = image.getGraphics();
            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, sz, sz);
            g.setColor(Color.black);
            // Two bars, each 4 pixels wide ((16 - 4)/2 - 2 = 4) and 12 tall, at x 2 and x 9.
            g.fillRect(margin, margin, 
			(sz - margin*2)/2 - 2, sz - margin*2);
            g.fillRect(9, margin, 
			(sz - margin*2)/2 - 2, sz - margin*2);
            setImage(image);	
        }
    }

    static class IncrementIcon extends ImageIcon {
        private final PlaybackController owner;

        IncrementIcon(PlaybackController owner, boolean forward) {
            this.owner = owner;
            int sz = 16, margin = 4;
            Image image = owner.window.createImage(sz, sz);
            Graphics g = image.getGraphics();
            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, sz, sz);
            g.setColor(Color.black);
            // A two-pixel horizontal bar. The forward icon adds a matching vertical bar, giving a
            // plus for forward and a minus for backward.
            g.drawLine(margin, 8, sz - margin - 1, 8);
            g.drawLine(margin, 7, sz - margin - 1, 7);
            if (forward) {
                g.drawLine(8, margin, 8, sz - margin - 1);
                g.drawLine(7, margin, 7, sz - margin - 1);
            }
            setImage(image);	
        }
    }
    
    // ----------------------------------------------------------------------
    // Constituent actions (used as the primitive operation)
    // ----------------------------------------------------------------------

    static class IncrementAction extends AbstractAction {
        int direction;
        private final PlaybackController owner;

        IncrementAction(PlaybackController owner, int direction,
                        String shortDesc)
        {
            this.owner = owner;
            this.direction = direction;
            putValue(SHORT_DESCRIPTION, shortDesc);
            putValue(SMALL_ICON, new IncrementIcon(owner, direction > 0));
        }

        /**
         * Steps one increment from the current time, clamped to 0 and maxTime. The step comes from
         * FrameworkUtils.getStepIncrement, which is passed 1/30 s as its second argument.
         */
        public void actionPerformed(ActionEvent event) {
            if (!isEnabled()) return;

            if (owner.mediaController != null) {
                double time = owner.mediaController.getTimeIndex();
                double incr = FrameworkUtils.getStepIncrement(owner.mediaController,
                                                              1.0 / 30.0);
                if (direction > 0) {
                    owner.mediaController.setTimeIndex(Math.min(owner.maxTime, time + incr));
                } else {
                    owner.mediaController.setTimeIndex(Math.max(0, time - incr));
                }
            }
        }
    }

    static class PlayAtRateAction extends AbstractAction {
        double rate;
        private final PlaybackController owner;

        PlayAtRateAction(PlaybackController owner, double rate,
                         String shortDescription)
        {
            this.owner = owner;
            this.rate = rate;
            putValue(SHORT_DESCRIPTION, shortDescription);

            double r = rate < 0 ? -rate : rate;
            
            boolean pause = r == 0.0, fast = r > 1.0, slow = r > 0.0 && r < 1.0;
            Color color = pause ? Color.black : slow ? Color.blue : fast ? Color.red : Color.green;
            int direction = rate < 0 ? -1 : rate > 0 ? 1 : 0;
            if (rate == 0) {
                putValue(SMALL_ICON, new PauseIcon(owner));
            } else {
                putValue(SMALL_ICON, new PlaybackIcon(owner, direction, color, fast, slow));
            }
        }

        public void actionPerformed(ActionEvent event) {
            if (!isEnabled()) {
                return;
            }
			
            // The hook runs only when starting playback from a non-playing state; pause, and rate
            // changes while already playing, bypass it.
            if (rate != 0.0 && !owner.playing && owner.playbackHook != null) {
                if (!owner.playbackHook.run(event, this)) {
                    return;
                }
            }
			
            MediaController mc = owner.mediaController;
            if (mc != null) {
                if (rate == 0.0) {
                    mc.stopPlayback();
                } else {
                    // The rate is set before starting, so playback begins at the requested speed
                    // and direction.
                    mc.setPlaybackRate(rate);
                    mc.startPlayback();
                }
            }
        }
    }

    static class StopAction extends AbstractAction {
        private final PlaybackController owner;

        StopAction(PlaybackController owner, String shortDesc) {
            this.owner = owner;
            putValue(SHORT_DESCRIPTION, shortDesc);
            putValue(SMALL_ICON, new StopIcon(owner));
        }

        /**
         * Stops, rewinds to 0 and stops once more, leaving the media stopped at its start.
         */
        public void actionPerformed(ActionEvent event) {
            MediaController mc = owner.mediaController;
            if (!isEnabled() || mc == null) return;
            mc.stopPlayback();
            mc.setTimeIndex(0);
            mc.stopPlayback();
        }
    }
	
    static class JumpAction extends AbstractAction {
        double incr;
        private final PlaybackController owner;

        JumpAction(PlaybackController owner, double incr, String shortDesc) {
            this.owner = owner;
            this.incr = incr;
            putValue(SHORT_DESCRIPTION, shortDesc);
        }

        /**
         * Moves by incr seconds, clamped to 0 and maxTime. Example: at 97 s with a maxTime of 100,
         * the +5 jump lands at 100.
         */
        public void actionPerformed(ActionEvent event) {
            if (!isEnabled()) return;
            if (owner.mediaController != null) {
                double time = owner.mediaController.getTimeIndex();
                if (incr > 0.0) {
                    owner.mediaController.setTimeIndex(
                                                       Math.min(owner.maxTime, time + incr));
                } else {
                    owner.mediaController.setTimeIndex(Math.max(0, time + incr));
                }
            }
        }
    }
	
    /**
     * Marks the focus as handled when this toolbar has a parent and the
     * current focus manager is a DefaultFocusManager.
     */
    boolean focusFiddled = false;
    public void fiddleWithFocus() {
        FocusManager fm = FocusManager.getCurrentManager();
        Container parent = getParent();
        if (parent != null && fm instanceof DefaultFocusManager) {
            focusFiddled = true;
        }
    }
}
