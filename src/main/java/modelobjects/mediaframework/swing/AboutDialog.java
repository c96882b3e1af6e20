/*
 * Shows a modal "About" dialog with a logo, title and version text, a credits list and an OK
 * button. The constructor builds the nested panels through the make*Panel methods, then sizes the
 * dialog to its preferred size and centres it on the screen. When built with a timer, the
 * overridden setVisible starts a five-second timer on show. The OK button and that timer both
 * report to actionPerformed, which calls closeDialog to stop the timer, hide the dialog and
 * dispose of it.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import modelobjects.layout.PartitionLayout;

public class AboutDialog extends JDialog implements ActionListener {
  
  /**
   * Test entry point: because the dialog is modal, dlg.setVisible(true) blocks until the OK button
   * or the five-second timer closes it; the test frame keeps the program running afterwards until
   * it is closed.
   */
  public static void main(String[] args) throws Exception {
    JFrame window = new JFrame("AboutDialog Test");
    window.setBounds(100, 100, 600, 450);
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    window.setVisible(true);
    
    AboutDialog dlg = new AboutDialog();
    dlg.setVisible(true);
  }
  

  public AboutDialog() {
    // No owner frame and the timer enabled, so this form closes itself after five seconds unless
    // OK is pressed first.
    this(null, true);
  }
  
  public AboutDialog(Frame frame, boolean useTimer) {
    super(frame, "About MAGpie", true);
    
    // The 5000 ms timer uses this dialog as its listener, so its first tick calls actionPerformed
    // and closes and disposes the dialog; it is started only from setVisible(true).
    if (useTimer)
      timer = new Timer(5000, this);
    
    JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());
    outerPanel.add(makeContentsPanel(), BorderLayout.NORTH);
    outerPanel.add(makeButtonPanel(), BorderLayout.SOUTH);
    outerPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    
    getContentPane().setLayout(new BorderLayout(8,8));
    getContentPane().add(outerPanel, BorderLayout.CENTER);
    setSize(500,400);  // set initial size to keep validate() happy
    // Creating the native peer before validate() lets getPreferredSize() measure fonts and the
    // image, so the following setSize shrinks or grows the dialog to fit its content instead of
    // staying at 500x400.
    addNotify();
    validate();
    setSize(getPreferredSize());
    validate();
    
    // --- center on screen
    
    Dimension screenSize = getToolkit().getScreenSize();
    Dimension size = getSize();
    // Centres the dialog; for example a 1280x1024 screen and a 600x500 dialog give a location of
    // (340, 262).
    setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
  }
  

  /**
   * Keeps the timer in step with visibility: showing starts the countdown and hiding stops it, so
   * a dialog hidden by other code is not closed later by a stale tick.
   */
  public void setVisible(boolean val) {
    if (timer != null) {
      if (val)
        timer.start();
      else
        timer.stop();
    }
    if (val) {
      // Asked for through the event queue, which keeps running while a modal dialog shows; a
      // request after super.setVisible(true) would come only once it is hidden.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            requestFocus();
            okButton.requestFocus();
          }
          catch (Exception exc) {
            // -- ignore focus failures
          }
        }
      });
    }
    // Called last because for a modal dialog super.setVisible(true) blocks until the dialog is
    // hidden, so the timer start and the focus request must already be queued.
    super.setVisible(val);
  }
  
  
  
  // ======== panel construction ========
  

  JPanel makeContentsPanel() {
    // All three sections are built before being placed: the image and version panels sit side by
    // side in the top row, with the credits below them.
    Component imagePanel = makeImagePanel();
    Component versionPanel = makeVersionPanel();
    Component creditsPanel = makeCreditsPanel();
    
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout(24,24));
    top.add(imagePanel, BorderLayout.WEST);
    top.add(versionPanel, BorderLayout.CENTER);
    
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout(16,16));
    p.add(top, BorderLayout.NORTH);
    p.add(creditsPanel, BorderLayout.SOUTH);
    // The nesting gives an 8-pixel outer margin, an etched line, then another 8-pixel inner margin
    // around the contents.
    p.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(8, 8, 8, 8), BorderFactory.createCompoundBorder(
      BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8))));
    
    return p;
  }
  
  JPanel makeImagePanel() {
    URL imageURL = getClass().getResource("/modelobjects/mediaframework/magpie.gif");
    // If the image resource is not on the classpath the URL is null and the label is built with a
    // null icon, so the dialog still opens, just without the picture.
    Icon icon = imageURL == null ? null : new ImageIcon(imageURL);
    JLabel label = new JLabel(icon);
    
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.add(label, BorderLayout.NORTH);
    
    return p;
  }
  
  JPanel makeButtonPanel() {
    // Stored in a field because the focus request queued in setVisible targets this button, so
    // pressing Enter or Alt+O activates it right away.
    okButton = new JButton("OK");
    okButton.setMnemonic('O');
    okButton.addActionListener(this);
    
    JPanel p = new JPanel();
    p.setLayout(new FlowLayout());
    p.add(okButton);
    
    return p;
  }

  JPanel makeVersionPanel() {
    JLabel label;
    
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout(20,20));
    label = new JLabel("MAGpie", JLabel.LEFT);
    label.setForeground(Color.black);
    label.setFont(ArialBold56);
    top.add(label, BorderLayout.WEST);
    // The version label reads the instance field versionString rather than the constant, so it
    // shows whatever that field holds when the panel is built.
    label = new JLabel("Version "+versionString, JLabel.LEFT);
    label.setForeground(Color.black);
    label.setFont(ArialBold24);
    top.add(label, BorderLayout.CENTER);
    
    JPanel copyrightPanel = new JPanel();
    copyrightPanel.setLayout(new BorderLayout());
    label = new JLabel("Media Access Generator");
    label.setForeground(Color.black);
    label.setFont(Arial14);
    label.setForeground(Color.black);
    label.setFont(ArialBold16);
    copyrightPanel.add(label, BorderLayout.NORTH);
    label = new JLabel("Copyright (c) 1999-2007  Northwind Broadcasting Trust");
    label.setForeground(Color.black);
    label.setFont(Arial14);
    label.setForeground(Color.black);
    label.setFont(Arial14);
    copyrightPanel.add(label, BorderLayout.SOUTH);
    
    JPanel p1 = new JPanel();
    p1.setLayout(new BorderLayout());
    // The single-space label adds one text line of blank space above the title row.
    JLabel filler = new JLabel(" ");
    p1.add(filler, BorderLayout.NORTH);
    p1.add(top, BorderLayout.CENTER);
    p1.add(copyrightPanel, BorderLayout.SOUTH);
    
    JLabel titleLabel = new JLabel("Northwind Broadcasting Trust", JLabel.LEFT);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(ArialBold30);
    
    JPanel p2 = new JPanel();
    p2.setLayout(new BorderLayout());
    p2.add(titleLabel, BorderLayout.NORTH);
    p2.add(p1, BorderLayout.SOUTH);
    
    return p2;
  }

  JPanel makeCreditsPanel() {
    JPanel creditPanel = new JPanel();
    // Labels are added in one long sequence and the layout places them by add order, so the blank
    // spacer labels between entries hold the other entries in position; adding or removing a
    // single label shifts every label after it.
    creditPanel.setLayout(new PartitionLayout(false, "r,r", 2));
    JLabel label;
    
    label = new JLabel("Developed by:  ", JLabel.RIGHT);
    label.setForeground(Color.black);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    label = new JLabel("Northwind Access Lab (NAL)");
    label.setForeground(Color.blue);
    label.setFont(ArialBold18);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    creditPanel.add(new JLabel(" "));
    label = new JLabel("Funded by:  ", JLabel.RIGHT);
    label.setForeground(Color.black);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    label = new JLabel("Mitsubishi Electric America Foundation (MEAF)");
    label.setForeground(Color.red);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    creditPanel.add(new JLabel(" "));
    label = new JLabel("and:  ", JLabel.RIGHT);
    label.setForeground(Color.black);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    label = new JLabel("- National Institute on Disability and Rehabilitation Research (NIDRR),");
    label.setForeground(Color.red);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    label = new JLabel("- U.S. Department of Education");
    label.setForeground(Color.red);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    label = new JLabel("- SMIL playback provided by the Oratrix GRiNS player. For full SMIL authoring support, visit: ");
    label.setForeground(Color.red);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    label = new JLabel("            http://www.oratrix.com/GRiNS/.");
    label.setForeground(new Color(0, 150, 100));
    label.setFont(ArialBold12);
    creditPanel.add(label);
    creditPanel.add(new JLabel(" "));
    creditPanel.add(new JLabel(" "));
    label = new JLabel("and:  ", JLabel.RIGHT);
    label.setForeground(Color.black);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    label = new JLabel("Bluefield Design Group at Lakeside College (version 1.0)");
    label.setForeground(Color.red);
    label.setFont(ArialBold12);
    creditPanel.add(label);
    
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.add(creditPanel, BorderLayout.NORTH);
    
    return p;
  }
  
  

  // ======== implements ActionListener ========
  
  
  /** Called when the OK button is pressed or the timer fires. */
  public void actionPerformed(ActionEvent event) {
    // Shared by the OK button and the timer, so either path ends in the same stop, hide and
    // dispose sequence.
    closeDialog();
  }



  // ======== public methods ========
  

  public void closeDialog() {
    // The timer is stopped here as well as in setVisible(false), so a timer-triggered close cannot
    // fire again while dispose runs.
    if (timer != null)
      timer.stop();
    setVisible(false);
    // Releases the native window; a later setVisible(true) would recreate it, but the timer would
    // then start counting five seconds again.
    dispose();
  }
  


  // ======== private variables ========
  
  
  private static final String VERSION_STRING = "2.0.2(release)";
  /**
   * Copied per instance from the constant so each dialog could carry its own version text.
   */
  private String versionString = VERSION_STRING;
  private Timer timer;
  private JButton okButton;
  
  /**
   * Shared fonts for the dialog's labels; despite the names they all use the logical SansSerif
   * family.
   */
  private static Font Arial12 = new Font("SansSerif", Font.PLAIN, 12);
  private static Font Arial14 = new Font("SansSerif", Font.PLAIN, 14);
  private static Font ArialBold12 = new Font("SansSerif", Font.BOLD, 12);
  private static Font ArialBold16 = new Font("SansSerif", Font.BOLD, 16);
  private static Font ArialBold18 = new Font("SansSerif", Font.BOLD, 18);
  private static Font ArialBold24 = new Font("SansSerif", Font.BOLD, 24);
  private static Font ArialBold30 = new Font("SansSerif", Font.BOLD, 30);
  private static Font ArialBold56 = new Font("SansSerif", Font.BOLD, 56);
  
}
