/*
 * A horizontal toolbar of font family and size combo boxes, bold/italic/underline and alignment
 * buttons, and foreground/background color choosers that edit the styles of a JTextPane. Every
 * edit goes through a TextAction subclass that finds its target with getTargetTextComponent (an
 * explicitly set component, else the last focused text component) and acts only while the shared
 * changeStyles flag is true. StyleWatcher listens to a pane's document and caret and later runs
 * updateStyles, which clears changeStyles, moves the controls to the styles found in the text,
 * then sets the flag again so the combo events it triggers do not write back. Panes implementing
 * SingleStyle are styled as a whole, and makeSampleTextPane wires up one such pane with a caret
 * whose selection always spans all its text.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;

import modelobjects.mediaframework.Platform;
import modelobjects.util.swing.ColorIcon;

/**
 * Component that composites the notion of style changing menu items into a
 * single coherent graphical user interface.
 */
public class StyleBar extends JPanel {
    // Shortcut modifier for the current platform
    static int CTRL_OR_META = (Platform.isMacintosh() ?
            InputEvent.META_MASK : InputEvent.CTRL_MASK);

    /**
     * Field initializers have already run here, so disabledColorIcon exists. createActions must
     * come before addComponents, because addComponents adds the combo boxes and builds buttons
     * from actions that createActions assigns. changeStyles keeps its default false, so no style
     * action changes any text until updateStyles has completed once.
     */
    public StyleBar() {
        super();
        // The gray border shows on every combo-box color button while it is disabled, because each
        // of them uses this one shared disabled icon.
        disabledColorIcon.setBorderColor(Color.gray);
        createActions();
        addComponents();
    }

    void addComponents() {
        // Children are laid out left to right in this order, with 4-pixel struts separating the
        // font, style, alignment and color groups.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(fontFamilyField);
        add(Box.createHorizontalStrut(4));
        add(fontSizeField);
        add(Box.createHorizontalStrut(4));
        // A ToolbarButton built from an action follows that action's enabled state. The button
        // fields are kept so that updateStyles can mark them selected.
        add(boldButton = new ToolbarButton(boldAction));
        add(italicButton = new ToolbarButton(italicAction));
        add(underlineButton = new ToolbarButton(underlineAction));
        add(Box.createHorizontalStrut(4));
        add(leftAlignButton = new ToolbarButton(leftAlignAction));
        add(centerAlignButton = new ToolbarButton(centerAlignAction));
        add(rightAlignButton = new ToolbarButton(rightAlignAction));
        add(Box.createHorizontalStrut(4));
        add(foregroundChooser);
        add(backgroundChooser);
    }

    /**
     * Builds one entry for a color combo box: a plain JButton whose click runs a
     * FontForegroundAction or FontBackgroundAction for the given color. A null color makes the
     * custom entry, whose action then opens a color dialog. If both flags are false, the button
     * gets no listener. Example: (true, false, "Red", Color.red) yields a button labelled Red with
     * a red swatch marked F.
     */
    JComponent makeColorMenuItem(boolean foreground, boolean background,
                                 String label, Color color) {
        AbstractButton item = null;
        // For the custom entry the foreground chooser reuses the shared white foregroundColorIcon
        // and the background chooser gets a new black icon. When updateStyles matches colors, the
        // named White and Black entries come earlier in the list, so they are found first.
        if (color == null) {
            Icon icon = (foreground ? foregroundColorIcon : new ColorIcon(
                    Color.black, true));
            item = new JButton(label, icon);
        } else {
            ColorIcon colorIcon = new ColorIcon(color, true);
            if (foreground) {
                colorIcon.setLabelChar('F');
            } else if (background) {
                colorIcon.setLabelChar('B');
            }
            item = new JButton(label, colorIcon);
        }
        item.setHorizontalAlignment(SwingConstants.LEFT);
        // Only this combo-box variant sets a border and a disabled icon. ColorChoiceRenderer
        // copies the chooser's enabled state into the button, so the disabled icon shows while the
        // chooser is disabled.
        item.setBorder(EMPTY_BORDER_2);
        item.setDisabledIcon(disabledColorIcon);
        if (foreground) {
            item.addActionListener(new FontForegroundAction(this, label, color));
        } else if (background) {
            item.addActionListener(new FontBackgroundAction(this, label, color));
        }
        return item;
    }

    /**
     * Menu variant of the entry builder, used by makeColorMenu. Named colors become
     * JCheckBoxMenuItems, and the null-color entry becomes a JMenuItem showing foregroundColorIcon
     * whatever the flags are. Each item gets the given mnemonic, but no border or disabled icon.
     */
    JComponent makeColorMenuItem(boolean foreground, boolean background,
                                 String label, Color color, char mnemonic) {
        AbstractButton item = null;
        if (color == null) {
            item = new JMenuItem(label, foregroundColorIcon);
        } else {
            ColorIcon colorIcon = new ColorIcon(color, true);
            if (foreground) {
                colorIcon.setLabelChar('F');
            } else if (background) {
                colorIcon.setLabelChar('B');
            }
            item = new JCheckBoxMenuItem(label, colorIcon);
        }
        item.setMnemonic(mnemonic);
        if (foreground) {
            item.addActionListener(
                    new FontForegroundAction(this, label, color));
        } else if (background) {
            item.addActionListener(
                    new FontBackgroundAction(this, label, color));
        }
        return item;
    }

    /**
     * Builds a popup of 13 named colors plus a "More colors..." entry that opens the color dialog.
     * fg and bg choose which action every item runs. All 14 mnemonics are distinct; for example
     * Blue uses 'u' because Black has 'b'.
     */
    JPopupMenu makeColorMenu(boolean fg, boolean bg) {
        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createRaisedBevelBorder());
        popup.add(makeColorMenuItem(fg, bg, "Black", Color.black, 'b'));
        popup.add(makeColorMenuItem(fg, bg, "White", Color.white, 'w'));
        popup.add(makeColorMenuItem(fg, bg, "Red", Color.red, 'r'));
        popup.add(makeColorMenuItem(fg, bg, "Orange", Color.orange, 'o'));
        popup.add(makeColorMenuItem(fg, bg, "Yellow", Color.yellow, 'y'));
        popup.add(makeColorMenuItem(fg, bg, "Green", Color.green, 'g'));
        popup.add(makeColorMenuItem(fg, bg, "Blue", Color.blue, 'u'));
        popup.add(makeColorMenuItem(fg, bg, "Magenta", Color.magenta, 'm'));
        popup.add(makeColorMenuItem(fg, bg, "Cyan", Color.cyan, 'n'));
        popup.add(makeColorMenuItem(fg, bg, "Pink", Color.pink, 'p'));
        popup.add(makeColorMenuItem(fg, bg, "Dark Gray", Color.darkGray, 'd'));
        popup.add(makeColorMenuItem(fg, bg, "Gray", Color.gray, 'a'));
        popup.add(makeColorMenuItem(fg, bg, "Light Gray", Color.lightGray, 'l'));
        popup.addSeparator();
        popup.add(makeColorMenuItem(fg, bg, "More colors...", null, 'c'));
        return popup;
    }

    /**
     * Returns the 14 button entries for a color combo box, in the order that updateStyles searches
     * them. Index 13 is the custom entry, which has a null color.
     */
    Object[] getColorChoices(boolean fg, boolean bg) {
        Object[] result = new Object[]{
                makeColorMenuItem(fg, bg, "Black", Color.black),
                makeColorMenuItem(fg, bg, "White", Color.white),
                makeColorMenuItem(fg, bg, "Red", Color.red),
                makeColorMenuItem(fg, bg, "Orange", Color.orange),
                makeColorMenuItem(fg, bg, "Yellow", Color.yellow),
                makeColorMenuItem(fg, bg, "Green", Color.green),
                makeColorMenuItem(fg, bg, "Blue", Color.blue),
                makeColorMenuItem(fg, bg, "Magenta", Color.magenta),
                makeColorMenuItem(fg, bg, "Cyan", Color.cyan),
                makeColorMenuItem(fg, bg, "Pink", Color.pink),
                makeColorMenuItem(fg, bg, "Dark Gray", Color.darkGray),
                makeColorMenuItem(fg, bg, "Gray", Color.gray),
                makeColorMenuItem(fg, bg, "Light Gray", Color.lightGray),
                makeColorMenuItem(fg, bg, "Custom...", null)
        };
        return result;
    }

    /**
     * Creates every control that addComponents later places. getAllFonts(null) runs on this
     * thread, so the static fontFamilyNames array is filled before the family combo box is built
     * from it. The size entries match FONT_SIZES.
     */
    void createActions() {
        foregroundColorIcon = new ColorIcon(Color.white, true);
        foregroundColorIcon.setLabelChar('F');
        backgroundColorIcon = new ColorIcon(Color.black, true);
        backgroundColorIcon.setLabelChar('B');
        getAllFonts(null);
        fontFamilyField = new JComboBox(fontFamilyNames);
        // The family and size combo boxes fire their actions on every selection change, including
        // the ones updateStyles makes itself. Those calls are ignored because changeStyles is
        // false at that time.
        fontFamilyField.addActionListener(new FontFamilyAction(this));
        fontFamilyField.setToolTipText("Font Family");
        fontSizeField = new JComboBox(new Integer[]{
                new Integer(8), new Integer(10), new Integer(12),
                new Integer(14), new Integer(18), new Integer(24),
                new Integer(36), new Integer(48)
        });
        fontSizeField.addActionListener(new FontSizeAction(this));
        fontSizeField.setToolTipText("Font Size");

        // getIcon returns null when the image resource is absent; ToolbarButton then keeps the
        // action's name as its text.
        boldAction = new BoldAction(this, "Bold", "Bold",
                getIcon("text/Bold16.gif"));
        italicAction = new ItalicAction(this, "Italic", "Italic",
                getIcon("text/Italic16.gif"));
        underlineAction = new UnderlineAction(this, "Underline", "Underline",
                getIcon("text/Underline16.gif"));
        // The display name, icon and tooltip of the alignment actions are set below. The putValue
        // of NAME replaces the hyphenated label passed to the constructor.
        leftAlignAction = new AlignAllAction(this, "Align-Left",
                StyleConstants.ALIGN_LEFT);
        centerAlignAction = new AlignAllAction(this, "Align-Center",
                StyleConstants.ALIGN_CENTER);
        rightAlignAction = new AlignAllAction(this, "Align-Right",
                StyleConstants.ALIGN_RIGHT);
        leftAlignAction.putValue(Action.NAME, "Align Left");
        centerAlignAction.putValue(Action.NAME, "Align Center");
        rightAlignAction.putValue(Action.NAME, "Align Right");
        leftAlignAction.putValue(Action.SMALL_ICON,
                getIcon("text/AlignLeft16.gif"));
        centerAlignAction.putValue(Action.SMALL_ICON,
                getIcon("text/AlignCenter16.gif"));
        rightAlignAction.putValue(Action.SMALL_ICON,
                getIcon("text/AlignRight16.gif"));
        leftAlignAction.putValue(Action.SHORT_DESCRIPTION, "Left Align");
        centerAlignAction.putValue(Action.SHORT_DESCRIPTION, "Center Align");
        rightAlignAction.putValue(Action.SHORT_DESCRIPTION, "Right Align");
        // The choosers are built last because their entries use the color icons created at the top
        // of this method.
        foregroundChooser = makeColorChooser(true, false);
        backgroundChooser = makeColorChooser(false, true);
    }

    /**
     * The combo box holds buttons rather than colors, and selecting an entry clicks that button,
     * whose action applies the color. The listener reads the chooser through the field rather than
     * the local variable. That works because the field is assigned as soon as this method returns,
     * before any selection event can arrive.
     */
    JComboBox makeColorChooser(final boolean foreground,
                               final boolean background) {
        JComboBox colorChooser = new JComboBox(getColorChoices(foreground,
                background));
        colorChooser.setRenderer(new ColorChoiceRenderer(colorChooser));
        colorChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Object choice = (foreground ? foregroundChooser
                        .getSelectedItem() : backgroundChooser.getSelectedItem());
                // doClick fires the button's action listeners at once, as if it had been pressed;
                // for the custom entry that opens a modal color dialog.
                if (choice instanceof AbstractButton) {
                    ((AbstractButton) choice).doClick();
                }
            }
        });
        return colorChooser;
    }

    /**
     * Renders entries that are components by returning the component itself, so the list shows
     * each color button with its icon and label. Other values fall back to the default label
     * rendering.
     */
    static class ColorChoiceRenderer extends DefaultListCellRenderer {
        JComboBox comboBox;

        ColorChoiceRenderer(JComboBox comboBox) {
            this.comboBox = comboBox;
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean selected, boolean hasFocus) {
            // The same button instance serves as its own renderer, so its enabled state and colors
            // are rewritten on every paint to match the combo box and the row's selection state.
            if (value instanceof JComponent) {
                JComponent comp = (JComponent) value;
                comp.setEnabled(comboBox.isEnabled());
                if (selected) {
                    comp.setBackground(list.getSelectionBackground());
                    comp.setForeground(list.getSelectionForeground());
                } else {
                    comp.setBackground(list.getBackground());
                    comp.setForeground(list.getForeground());
                }
                return (Component) value;
            }
            return super.getListCellRendererComponent(list, value, index,
                    selected, hasFocus);
        }
    }

    public void addActionKeymapBindings(JTextComponent
                                                textComponent) {
        // Define Bold, Italic, Underline keymap bindings...
        Hashtable actions = new Hashtable();
        // Indexes the component's built-in actions by NAME, so that the editor kit's copy, cut and
        // paste actions can be looked up with the DefaultEditorKit name constants.
        Action[] actionsArray = textComponent.getActions();
        for (int i = 0; i < actionsArray.length; i++) {
            Action a = actionsArray[i];
            actions.put(a.getValue(Action.NAME), a);
        }
        Keymap keymap = JTextComponent
                .addKeymap("ExtraBindings", textComponent.getKeymap());
        KeyStroke key;
        Action a;
        key = KeyStroke.getKeyStroke(KeyEvent.VK_B, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, boldAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_I, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, italicAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_U, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, underlineAction);
        a = (Action) actions.get(DefaultEditorKit.copyAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        a = (Action) actions.get(DefaultEditorKit.cutAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_X, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        a = (Action) actions.get(DefaultEditorKit.pasteAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        // One IncreaseFontSizeAction instance serves three keys. Equals is included because on
        // common keyboard layouts the plus sign is Shift on that same key.
        a = new StyleBar.IncreaseFontSizeAction(this);
        a.putValue(Action.NAME, "Larger");
        key =
                KeyStroke
                        .getKeyStroke(KeyEvent.VK_UP, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        a = new StyleBar.DecreaseFontSizeAction(this);
        a.putValue(Action.NAME, "Smaller");
        key =
                KeyStroke
                        .getKeyStroke(KeyEvent.VK_DOWN, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, CTRL_OR_META);
        keymap.addActionForKeyStroke(key, a);
        textComponent.setKeymap(keymap);
    }

    /**
     * Update the toolbar state based on the text settings in the editor
     */
    void updateStyles(JTextPane textPane, int selectionStart,
                      int selectionEnd) {
        // Clearing changeStyles first matters: the setSelectedItem and setSelectedIndex calls
        // below fire the combo boxes' listeners. The actions those listeners run return early
        // while the flag is false, so syncing the controls does not restyle the text.
        changeStyles = false;
        StyledDocument doc = textPane.getStyledDocument();
        AttributeSet attrs = doc.getCharacterElement(selectionStart)
                .getAttributes();
        AttributeSet paraAttrs = doc.getParagraphElement(selectionStart)
                .getAttributes();
        String fontFamily = (String) attrs.getAttribute(StyleConstants.FontFamily);

        // Convert to native one
        if (fontFamily != null) {
            // Converts the name to the same native form used when getAllFonts built the family
            // list, so that equals can match an entry.
            fontFamily = FontInfo.getNativeFontFamily(fontFamily, true);
        }
        String currFamily = (String) fontFamilyField.getSelectedItem();
        // When the attributes carry no family, the combo box keeps its current choice. The
        // selection is changed only on a difference, which avoids firing extra action events.
        if (fontFamily != null && !fontFamily.equals(currFamily)) {
            fontFamilyField.setSelectedItem(fontFamily);
        }
        // StyleConstants.getFontSize returns 12 when no size is set, so unstyled text shows 12 in
        // the size box.
        int fontSize = StyleConstants.getFontSize(attrs);
        Integer currSize = (Integer) fontSizeField.getSelectedItem();
        if (fontSize != currSize.intValue()) {
            fontSizeField.setSelectedItem(new Integer(fontSize));
        }
        // ToolbarButton.setSelected swaps the border, so the pressed look mirrors the bold, italic
        // and underline state of the character.
        boldButton.setSelected(StyleConstants.isBold(attrs));
        italicButton.setSelected(StyleConstants.isItalic(attrs));
        underlineButton.setSelected(StyleConstants.isUnderline(attrs));
        // At most one of the three alignment buttons ends up selected. Justified text leaves all
        // three unselected.
        int alignment = StyleConstants.getAlignment(paraAttrs);
        leftAlignButton.setSelected(alignment == StyleConstants.ALIGN_LEFT);
        centerAlignButton.setSelected(alignment == StyleConstants.ALIGN_CENTER);
        rightAlignButton.setSelected(alignment == StyleConstants.ALIGN_RIGHT);

        // Pick the proper color in foreground and background chooser.
        Color foreground = StyleConstants.getForeground(attrs);
        // Linear search for the first entry whose icon color equals the character's foreground.
        // The first match wins, so white picks index 1 rather than the custom entry at 13, and a
        // color not in the list leaves the selection unchanged. The ColorIcon cast holds because
        // getColorChoices gives every entry a ColorIcon.
        int numColorChoices = foregroundChooser.getItemCount();
        for (int i = 0, n = numColorChoices;
             i < n; i++) {
            AbstractButton item = (AbstractButton)
                    foregroundChooser.getItemAt(i);
            Color c = ((ColorIcon) item.getIcon()).getColor();
            if (c.equals(foreground)) {
                // Setting the index makes the chooser's listener click that entry's button. Its
                // action returns early because changeStyles is still false.
                if (foregroundChooser.getSelectedIndex() != i) {
                    foregroundChooser.setSelectedIndex(i);
                }
                break;
            }
        }
        // The same first-match search, for the background color.
        Color background = StyleConstants.getBackground(attrs);
        numColorChoices = backgroundChooser.getItemCount();
        for (int i = 0, n = numColorChoices; i < n; i++) {
            AbstractButton item = (AbstractButton)
                    backgroundChooser.getItemAt(i);
            Color c = ((ColorIcon) item.getIcon()).getColor();
            if (c.equals(background)) {
                if (backgroundChooser.getSelectedIndex() != i) {
                    backgroundChooser.setSelectedIndex(i);
                }
                break;
            }
        }
        changeStyles = true;
    }

    /**
     * Builds a Style menu from the same action objects the toolbar buttons use, so enabling or
     * disabling an action affects both. The accelerators use the shortcut modifier with B, I, U,
     * L, M for center, and R. The four color items are Swing's own
     * StyledEditorKit.ForegroundAction, which does not check changeStyles or the target component
     * set here.
     */
    protected JMenu createStyleMenu() {
        JMenu menu = new JMenu("Style");
        menu.setMnemonic('s');
        JMenuItem item = menu.add(boldAction);
        item.setMnemonic('b');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                CTRL_OR_META));
        item = menu.add(italicAction);
        item.setMnemonic('i');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                CTRL_OR_META));
        item = menu.add(underlineAction);
        item.setMnemonic('u');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U,
                CTRL_OR_META));
        menu.addSeparator();
        item = menu.add(leftAlignAction);
        item.setMnemonic('l');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                CTRL_OR_META));
        item = menu.add(centerAlignAction);
        item.setMnemonic('c');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                CTRL_OR_META));
        item = menu.add(rightAlignAction);
        item.setMnemonic('r');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                CTRL_OR_META));
        menu.addSeparator();
        menu.add(new StyledEditorKit.ForegroundAction("Red", Color.red));
        menu.add(new StyledEditorKit.ForegroundAction("Green", Color.green));
        menu.add(new StyledEditorKit.ForegroundAction("Blue", Color.blue));
        menu.add(new StyledEditorKit.ForegroundAction("Black", Color.black));
        return menu;
    }

    /**
     * Loads an image from the classpath; for example "text/Bold16.gif" becomes
     * "/toolbarButtonGraphics/text/Bold16.gif". When the resource is absent it returns null rather
     * than throwing.
     */
    Icon getIcon(String name) {
        URL imageURL = getClass().getResource(new StringBuffer().append(
                "/toolbarButtonGraphics/").append(name).toString());
        return (imageURL == null ? null : new ImageIcon(imageURL));
    }

    /**
     * Fills the static fontFamilyNames once for the class. With a null combo box it scans the
     * fonts on the calling thread. With a combo box it scans on a low-priority "font-gatherer"
     * thread, then installs the list and selects the native SansSerif name. A later call with a
     * combo box reuses the cached array right away; a later call with null does nothing.
     */
    synchronized static void getAllFonts(
            final JComboBox fontFamilyField) {
        if (fontFamilyNames == null) {
            // Find out all font families and sort them in a tree set
            final GraphicsEnvironment g
                    = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Runnable r = new Runnable() {
                public void run() {
                    // Each family name goes through FontInfo.getNativeFontFamily with true. The
                    // TreeSet both sorts and drops duplicates, so two system names that convert to
                    // the same native name appear only once. The empty string sorts before every
                    // other name, giving the list a blank first entry that FontFamilyAction
                    // ignores.
                    String[] familyNames = g.getAvailableFontFamilyNames();
                    TreeSet sortedFamilyNames = new TreeSet();
                    sortedFamilyNames.add("");
                    for (int i = 0, n = familyNames.length; i < n; i++) {
                        String familyName = familyNames[i];
                        familyName = FontInfo.getNativeFontFamily(familyName,
                                true);
                        sortedFamilyNames.add(familyName);
                    }
                    fontFamilyNames = new String[sortedFamilyNames.size()];
                    sortedFamilyNames.toArray(fontFamilyNames);
                    if (fontFamilyField != null) {
                        fontFamilyField.setModel(new DefaultComboBoxModel(
                                fontFamilyNames));
                        String defaultFont = FontInfo.getNativeFontFamily(
                                "SansSerif");
                        fontFamilyField.setSelectedItem(defaultFont);
                    }
                }
            };
            if (fontFamilyField != null) {
                // Gather the fonts in the background when a combo box is waiting
                Thread t = new Thread(r, "font-gatherer");
                // Priority 3 is below the normal thread priority of 5.
                t.setPriority(3);
                t.start();
            } else {
                r.run();
            }
        } else if (fontFamilyField != null) {
            fontFamilyField.setModel(new DefaultComboBoxModel(
                    fontFamilyNames));
            String defaultFont = FontInfo.getNativeFontFamily(
                    "SansSerif");
            fontFamilyField.setSelectedItem(defaultFont);
        }
    }  // getAllFonts

    /**
     * Disabling the actions also disables the toolbar buttons and menu items built from them. The
     * combo boxes are disabled directly, and ColorChoiceRenderer then draws their buttons with the
     * disabled icon.
     */
    public void setEnabled(boolean enabled) {
        boldAction.setEnabled(enabled);
        italicAction.setEnabled(enabled);
        underlineAction.setEnabled(enabled);
        leftAlignAction.setEnabled(enabled);
        centerAlignAction.setEnabled(enabled);
        rightAlignAction.setEnabled(enabled);
        fontFamilyField.setEnabled(enabled);
        fontSizeField.setEnabled(enabled);
        foregroundChooser.setEnabled(enabled);
        backgroundChooser.setEnabled(enabled);
        super.setEnabled(enabled);
    }  // setEnabled

    /**
     * @return the explicitly set target text component, or else the last
     * focused text component.
     */
    public JTextComponent getTargetTextComponent() {
        // The fallback asks leftAlignAction, a TextAction, for the text component that most
        // recently had focus. The result may be null or a component that is not a JTextPane; every
        // style action here then does nothing.
        return targetTextComponent != null ? targetTextComponent :
                leftAlignAction.getLastFocusedComponent();
    }  // getTargetTextComponent

    /**
     * Sets the target text component for style actions.
     */
    public void setTargetTextComponent(JTextComponent
                                               targetTextComponent) {
        // Passing null brings back the last-focused fallback.
        this.targetTextComponent = targetTextComponent;
    }  // setTargetTextComponent

    //    ------------------------------------------------------------
    //                       Instance Variables
    //    ------------------------------------------------------------
    protected static String[] fontFamilyNames = null;
    /**
     * Holds Integer items, which FontSizeAction and updateStyles cast to Integer.
     */
    protected JComboBox fontSizeField;
    protected JComboBox fontFamilyField;
    /**
     * The items of both choosers are the buttons from getColorChoices, not Color objects.
     */
    protected JComboBox foregroundChooser;
    protected JComboBox backgroundChooser;
    protected ColorIcon foregroundColorIcon;
    protected ColorIcon backgroundColorIcon;
    protected ColorIcon disabledColorIcon = new ColorIcon(Color.lightGray,
            true);
    protected Action boldAction;
    protected Action italicAction;
    protected Action underlineAction;
    /**
     * Typed as AlignAllAction so that getTargetTextComponent can call getLastFocusedComponent on
     * it.
     */
    protected AlignAllAction leftAlignAction;
    protected AlignAllAction centerAlignAction;
    protected AlignAllAction rightAlignAction;
    protected ToolbarButton boldButton;
    protected ToolbarButton italicButton;
    protected ToolbarButton underlineButton;
    protected ToolbarButton leftAlignButton;
    protected ToolbarButton centerAlignButton;
    protected ToolbarButton rightAlignButton;
    // False while the toolbar is being synced to the text, so the actions
    // do not change styles
    protected transient boolean changeStyles;
    /**
     * 2-pixel padding on every side, used for the combo-box color buttons and inside both toolbar
     * button borders.
     */
    protected static final Border EMPTY_BORDER_2 = BorderFactory
            .createEmptyBorder(2, 2, 2, 2);
    // Explicit target for style actions; if null, the last focused text
    // component is used
    protected JTextComponent targetTextComponent;

    //    ------------------------------------------------------------
    //                       Inner Classes
    //    ------------------------------------------------------------
    public static class ToolbarButton extends JButton {
        /**
         * When the action has an icon, the text is cleared so the button shows only the icon. With
         * no icon, for example when the image is missing, the action's name stays as the text.
         */
        ToolbarButton(Action a) {
            super(a);
            if (getIcon() != null) {
                setText(null);
            }
            setBorder(normalBorder);
        }  // constructor

        ToolbarButton(Icon icon) {
            super(icon);
            setBorder(normalBorder);
        }  // constructr

        /**
         * Sizes the button to its icon plus the border insets and ignores any text. Example: a
         * 16x16 icon inside normalBorder (etched 2 plus empty 2 on each side) gives 24x24. Without
         * an icon, the usual JButton size is used.
         */
        public Dimension getPreferredSize() {
            Icon icon = getIcon();
            if (icon != null) {
                Insets i = getInsets();
                return new Dimension(icon.getIconWidth() + i.left + i.right,
                        icon.getIconHeight() + i.top + i.bottom);
            }
            return super.getPreferredSize();
        }  // getPreferredSize

        /**
         * Minimum size equals preferred size, so the BoxLayout cannot shrink the button below its
         * icon.
         */
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }  // getMinimumSize

        /**
         * Selection is shown by switching from the etched border to a lowered bevel. updateStyles
         * calls this to mirror the text's state, and it does not fire the button's action.
         */
        public void setSelected(boolean on) {
            super.setSelected(on);
            setBorder(on ? selectedBorder : normalBorder);
            repaint();
        }  // setSelected

        static Border normalBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(), EMPTY_BORDER_2);
        static Border selectedBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(), EMPTY_BORDER_2);

    }  // ToolbarButton inner class

    /**
     * Sets one alignment on every paragraph of the target pane's document, from offset 0 to its
     * length, not only on the selected paragraphs. Passing false merges the alignment into the
     * existing paragraph attributes instead of replacing them.
     */
    public static class AlignAllAction extends TextAction {
        private final StyleBar styleBar;

        AlignAllAction(StyleBar target, String label, int alignmentType) {
            super(label);
            styleBar = target;
            alignment = alignmentType;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                StyledDocument doc = comp.getStyledDocument();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setAlignment(attrs, alignment);
                doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
            }
        }  // actionPerformed

        /**
         * Makes the protected TextAction.getFocusedComponent available to the enclosing bar, which
         * uses it as the fallback target.
         */
        public JTextComponent getLastFocusedComponent() {
            return getFocusedComponent();
        }  // getLastFocusedComponent

        int alignment;

    }  // inner class AlignAllAction

    /**
     * Applies the family selected in the family combo box. A null or empty selection, such as the
     * blank first entry, changes nothing.
     */
    static class FontFamilyAction extends TextAction {
        private final StyleBar styleBar;

        FontFamilyAction(StyleBar target) {
            super("SetFontFamily");
            styleBar = target;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                String fontFamily = (String) styleBar.fontFamilyField
                        .getSelectedItem();
                if (fontFamily != null && fontFamily.length() > 0) {
                    SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setFontFamily(attrs, fontFamily);
                    // For a SingleStyle pane the family is first set on the whole document. The
                    // call after it applies the family to the selection, or to the input
                    // attributes when nothing is selected, so newly typed text uses it too.
                    if (comp instanceof SingleStyle) {
                        StyledDocument doc = comp.getStyledDocument();
                        doc.setCharacterAttributes(0, doc.getLength(), attrs,
                                false);
                    }
                    comp.setCharacterAttributes(attrs, false);
                }
            }
        }  // actionPerformed
    }  // inner class FontFamilyAction

    /**
     * Follows the same two steps as FontFamilyAction, for the selected size; the cast relies on
     * the Integer items that createActions puts in the combo box.
     */
    static class FontSizeAction extends TextAction {
        private final StyleBar styleBar;

        FontSizeAction(StyleBar target) {
            super("SetFontSize");
            styleBar = target;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                int fontSize = ((Integer) styleBar.fontSizeField
                        .getSelectedItem()).intValue();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setFontSize(attrs, fontSize);
                if (comp instanceof SingleStyle) {
                    StyledDocument doc = comp.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attrs,
                            false);
                }
                comp.setCharacterAttributes(attrs, false);
            }
        }  // actionPerformed
    }  // inner class FontSizeAction

    /**
     * Holds the same sizes as the size combo box, in ascending order. The increase and decrease
     * searches depend on that order.
     */
    protected static final int[] FONT_SIZES = {
            8, 10, 12, 14, 18, 24, 36, 48
    };

    /**
     * Steps the size found at the selection start up to the next listed size: 12 becomes 14, 13
     * becomes 14, and 48 or more stays as it is because no entry is larger. The new size is
     * applied only through setCharacterAttributes, so it covers the selection; in a sample pane,
     * SpecialCaret makes that selection all of its text.
     */
    protected static class IncreaseFontSizeAction extends TextAction {
        private final StyleBar styleBar;

        IncreaseFontSizeAction(StyleBar target) {
            super("increase-font-size");
            styleBar = target;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                StyledDocument doc = comp.getStyledDocument();
                int p1 = comp.getSelectionStart();
                Element para = doc.getCharacterElement(p1);
                AttributeSet oldAttrs = para.getAttributes();
                int fontSize = StyleConstants.getFontSize(oldAttrs);
                for (int i = 0, n = FONT_SIZES.length; i < n; i++) {
                    if (fontSize < FONT_SIZES[i]) {
                        fontSize = FONT_SIZES[i];
                        break;
                    }
                }
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setFontSize(attrs, fontSize);
                comp.setCharacterAttributes(attrs, false);
            }
        }  // actionPerformed
    }  // inner class IncreaseFontSizeAction

    /**
     * Scans from the end to step down to the next smaller listed size: 12 becomes 10, 9 becomes 8,
     * 100 becomes 48, and 8 or less stays as it is.
     */
    protected static class DecreaseFontSizeAction extends TextAction {
        private final StyleBar styleBar;

        DecreaseFontSizeAction(StyleBar target) {
            super("decrease-font-size");
            styleBar = target;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                StyledDocument doc = comp.getStyledDocument();
                int p1 = comp.getSelectionStart();
                Element para = doc.getCharacterElement(p1);
                AttributeSet oldAttrs = para.getAttributes();
                int fontSize = StyleConstants.getFontSize(oldAttrs);
                for (int i = FONT_SIZES.length - 1; i >= 0; i--) {
                    if (fontSize > FONT_SIZES[i]) {
                        fontSize = FONT_SIZES[i];
                        break;
                    }
                }
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setFontSize(attrs, fontSize);
                comp.setCharacterAttributes(attrs, false);
            }
        }  // actionPerformed
    }  // inner class DecreaseFontSizeAction

    /**
     * Applies a fixed foreground color. When the color is null, it asks for one with a modal
     * JColorChooser dialog that starts at the pane's foreground; cancelling returns null and
     * nothing changes. The buttons in the foreground combo box each carry one of these actions.
     */
    static class FontForegroundAction extends TextAction {
        Color color;
        private final StyleBar styleBar;

        /**
         * Passes a null color, so every use of this action opens the dialog.
         */
        FontForegroundAction(StyleBar target) {
            this(target, "SetFontForeground", null);
        }  // constructor

        FontForegroundAction(StyleBar target, String label, Color color) {
            super(label);
            styleBar = target;
            this.color = color;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                Color color = (this.color != null ? this.color : JColorChooser
                        .showDialog(styleBar, "Select Foreground Color",
                                comp.getForeground()));
                if (color != null) {
                    SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setForeground(attrs, color);
                    // Same two steps as FontFamilyAction: the whole text for SingleStyle panes,
                    // then the selection or the input attributes.
                    if (comp instanceof SingleStyle) {
                        StyledDocument doc = comp.getStyledDocument();
                        doc.setCharacterAttributes(0, doc.getLength(), attrs,
                                false);
                    }
                    comp.setCharacterAttributes(attrs, false);
                }
            }
        }  // actionPerformed
    }  // inner class FontForegroundAction

    /**
     * Background counterpart of FontForegroundAction; its dialog starts at the pane's background.
     */
    static class FontBackgroundAction extends TextAction {
        Color color;
        private final StyleBar styleBar;

        FontBackgroundAction(StyleBar target) {
            this(target, "SetFontBackground", null);
        }  // constructr

        FontBackgroundAction(StyleBar target, String label, Color color) {
            super(label);
            styleBar = target;
            this.color = color;
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                Color color = (this.color != null ? this.color : JColorChooser
                        .showDialog(styleBar, "Select Background Color",
                                comp.getBackground()));
                if (color != null) {
                    SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setBackground(attrs, color);
                    if (comp instanceof SingleStyle) {
                        StyledDocument doc = comp.getStyledDocument();
                        doc.setCharacterAttributes(0, doc.getLength(), attrs,
                                false);
                    }
                    comp.setCharacterAttributes(attrs, false);
                }
            }
        }  // actionPerformed
    }  // inner class FontBackgroundAction

    /**
     * Toggles bold rather than setting it. The state is read from the character at the selection
     * start and the opposite is applied to the whole selection. So if the first selected character
     * is bold, the whole selection becomes non-bold, including parts that were not bold. For
     * SingleStyle panes the selection is first widened to the whole document.
     */
    public static class BoldAction extends StyledEditorKit.BoldAction {
        private final StyleBar styleBar;

        BoldAction(StyleBar target, String name, String shortDescription,
                   Icon icon) {
            // super() gives the kit's own action name, which the putValue below replaces. The
            // toolbar, the menu and the keymap all use these same instances.
            super();
            styleBar = target;
            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, shortDescription);
            putValue(Action.SMALL_ICON, icon);
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                if (comp instanceof SingleStyle) {
                    comp.setSelectionStart(0);
                    comp.setSelectionEnd(comp.getDocument().getLength());
                }
                // Math.max keeps the offset passed to getCharacterElement at 0 or above.
                int p1 = Math.max(0, comp.getSelectionStart());
                Element toggle = comp.getStyledDocument()
                        .getCharacterElement(p1);
                AttributeSet attrs = toggle.getAttributes();
                boolean isBold = StyleConstants.isBold(attrs);
                SimpleAttributeSet sas = new SimpleAttributeSet();
                StyleConstants.setBold(sas, !isBold);
                comp.setCharacterAttributes(sas, false);
            }
        }  // actionPerformed
    }  // inner class BoldAction

    /**
     * Italic counterpart of BoldAction, with the same toggle rule and the same widening for
     * SingleStyle panes.
     */
    public static class ItalicAction extends StyledEditorKit.ItalicAction {
        private final StyleBar styleBar;

        ItalicAction(StyleBar target, String name, String shortDescription,
                     Icon icon) {
            super();
            styleBar = target;
            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, shortDescription);
            putValue(Action.SMALL_ICON, icon);
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                if (comp instanceof SingleStyle) {
                    comp.setSelectionStart(0);
                    comp.setSelectionEnd(comp.getDocument().getLength());
                }
                int p1 = Math.max(0, comp.getSelectionStart());
                Element toggle = comp.getStyledDocument()
                        .getCharacterElement(p1);
                AttributeSet attrs = toggle.getAttributes();
                boolean isItalic = StyleConstants.isItalic(attrs);
                SimpleAttributeSet sas = new SimpleAttributeSet();
                StyleConstants.setItalic(sas, !isItalic);
                comp.setCharacterAttributes(sas, false);
            }
        }  // actionPerformed
    }  // inner class ItalicAction

    /**
     * Underline counterpart of BoldAction, with the same toggle rule and the same widening for
     * SingleStyle panes.
     */
    public static class UnderlineAction
            extends StyledEditorKit.UnderlineAction {
        private final StyleBar styleBar;

        UnderlineAction(StyleBar target, String name, String shortDescription,
                        Icon icon) {
            super();
            styleBar = target;
            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, shortDescription);
            putValue(Action.SMALL_ICON, icon);
        }  // constructor

        public void actionPerformed(ActionEvent e) {
            JTextComponent textComp = styleBar
                    .getTargetTextComponent();
            if (styleBar.changeStyles && textComp instanceof JTextPane) {
                JTextPane comp = (JTextPane) textComp;
                if (comp instanceof SingleStyle) {
                    comp.setSelectionStart(0);
                    comp.setSelectionEnd(comp.getDocument().getLength());
                }
                int p1 = Math.max(0, comp.getSelectionStart());
                Element toggle = comp.getStyledDocument()
                        .getCharacterElement(p1);
                AttributeSet attrs = toggle.getAttributes();
                boolean isUnderline = StyleConstants.isUnderline(attrs);
                SimpleAttributeSet sas = new SimpleAttributeSet();
                StyleConstants.setUnderline(sas, !isUnderline);
                comp.setCharacterAttributes(sas, false);
            }
        }  // actionPerformed
    }  // inner class UnderlineAction

    /**
     * Caret for the sample panes that shows neither itself nor a selection. It always reports dot
     * 0 and mark at the end of the text, so getSelectionStart and getSelectionEnd span the whole
     * text. Example: for "Sample Text" the selection runs from 0 to 11, so the size and toggle
     * actions restyle the entire sample.
     */
    static class SpecialCaret extends DefaultCaret {
        JTextPane textPane;

        SpecialCaret(JTextPane textPane) {
            this.textPane = textPane;
        }  // constructor

        // Set the caret to be invisible in any case.
        public void focusGained(java.awt.event.FocusEvent e) {
            // Hiding the caret and the selection on both focus events keeps the full-text
            // selection reported below from ever being drawn.
            setVisible(false);
            setSelectionVisible(false);
        }  // focusGained

        public void focusLost(java.awt.event.FocusEvent e) {
            setVisible(false);
            setSelectionVisible(false);
        }  // focusLost

        // Caret dot is always at the beginning of the text
        // thus always show the beginning of text
        public int getDot() {
            return 0;
        }  // getDot

        public int getMark() {
            return textPane.getText().length();
        }  // getMark

    }  // inner class SpecialCaret

    /**
     * Forwards a pane's document and caret events to the enclosing bar's updateStyles, so the bar
     * mirrors that pane's styles. It is a non-static inner class so it can reach updateStyles;
     * focus events are accepted and ignored.
     */
    public class StyleWatcher implements DocumentListener, CaretListener,
            FocusListener, Runnable {
        JTextPane textPane;

        StyleWatcher(JTextPane textPane) {
            this.textPane = textPane;
        }  // constructor

        public void changedUpdate(DocumentEvent e) {
            update();
        }  // changedUpdate

        public void insertUpdate(DocumentEvent e) {
            update();
        }  // insertUpdate

        public void removeUpdate(DocumentEvent e) {
            update();
        }  // removeUpdate

        public void caretUpdate(CaretEvent event) {
            update();
        }  // caretUpdate

        public void focusGained(FocusEvent event) {
        }  // focusGained

        public void focusLost(FocusEvent event) {
        }  // focusLost

        void update() {
            // invokeLater defers the refresh until the current event has been handled, so it reads
            // the document and caret after the change. Several quick events queue several
            // refreshes.
            SwingUtilities.invokeLater(this);
        }  // update

        public void run() {
            // For SingleStyle panes the start is 0; otherwise it is the selection start. Both ends
            // are collapsed to the smaller value, so styles are read at one position; a
            // SingleStyle pane is always read at position 0, whatever its length.
            int start = textPane instanceof SingleStyle ? 0 : textPane
                    .getSelectionStart();
            int end = (textPane instanceof SingleStyle ? textPane.getText()
                    .length() : textPane.getSelectionEnd());
            start = end = Math.min(start, end);
            updateStyles(textPane, start, end);
        }  // run
    }  // inner class StyleWatcher

    /**
     * A JTextField marked SingleStyle. Every style action here requires a JTextPane, so none of
     * them acts on this field.
     */
    public static class SingleStyleJTextField extends JTextField implements
            SingleStyle {
        public SingleStyleJTextField() {
        }  // constructor

        public SingleStyleJTextField(int size) {
            super(size);
        }  // constructor
    }  // inner class SingleStyleJTextField

    /**
     * A JTextPane marked SingleStyle, so the actions here style all of its text rather than just
     * the selection.
     */
    public static class SingleStyleJTextPane extends JTextPane implements
            SingleStyle {
    }  // inner class SingleStyleJTextPane

    /**
     * Wraps the pane in a FocusPanel, with a 2-pixel black line plus 2-pixel padding as the
     * focused border and 4 pixels of empty padding otherwise. Both borders are 4 pixels wide on
     * each side, so a switch between them does not move the pane.
     */
    public FocusPanel makeSampleArea(JTextPane samplePane) {
        Border nonFocusBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        Border focusBorder = BorderFactory.createCompoundBorder(BorderFactory
                .createLineBorder(Color.black, 2),
                EMPTY_BORDER_2);
        FocusPanel sampleArea = new FocusPanel(focusBorder, nonFocusBorder,
                false);
        sampleArea.setLayout(new BorderLayout());
        sampleArea.add(samplePane, BorderLayout.CENTER);
        return sampleArea;
    }  // makeSampleArea

    /**
     * Make a fixed-size, non-editable single-style sample JTextPane with a
     * hidden caret, whose style is tracked by this style bar.
     */
    public JTextPane makeSampleTextPane() {
        // Fixed sizes: preferred 400x50, minimum 300x50, maximum 3000x200. Returning true from
        // isManagingFocus sends Tab and Shift-Tab key events to the pane instead of moving focus.
        JTextPane samplePane = new SingleStyleJTextPane() {
            public Dimension getPreferredSize() {
                return new Dimension(400, 50);
            }  // getPreferredSize

            public Dimension getMinimumSize() {
                return new Dimension(300, 50);
            }  // getMinimumSize

            public Dimension getMaximumSize() {
                return new Dimension(3000, 200);
            }  // getMaximumSize

            public boolean isManagingFocus() {
                return true;
            }  // isManagingFocus
        };
        Font standardFont = new Font("SansSerif", Font.PLAIN, 14);
        samplePane.setEditable(false);
        samplePane.setText("Sample Text");
        samplePane.setForeground(Color.white);
        samplePane.setBackground(Color.black);
        samplePane.setCaretColor(Color.white);
        samplePane.setFont(standardFont);
        // One StyleWatcher fills all three listener roles for this pane. In the code here, this
        // watcher's refresh is the only path that calls updateStyles, and updateStyles is what
        // first sets changeStyles to true.
        StyleWatcher styleWatcher = new StyleWatcher(samplePane);
        samplePane.addFocusListener(styleWatcher);
        samplePane.addCaretListener(styleWatcher);
        samplePane.getStyledDocument().addDocumentListener(styleWatcher);
        // With SpecialCaret installed, every action that works on the selection targets the whole
        // sample text.
        samplePane.setCaret(new SpecialCaret(samplePane));
        // Binds the shortcut keys on the sample pane to this bar's shared actions.
        addActionKeymapBindings(samplePane);
        return samplePane;

    }  // makeSampleTextPane

    /**
     * Builds one sample pane, watched by this bar and wrapped in its focus border.
     */
    Component makeSampleComponent() {
        return makeSampleArea(makeSampleTextPane());
    }  // makeSampleComponent


    /**
     * Demo with one bar shared by three sample panes. No explicit target is set, so the actions
     * act on whichever sample last had focus.
     */
    public static void main(String[] args) {
        JFrame window = new JFrame("StyleBar Test");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        StyleBar styleBar = new StyleBar();
        window.getContentPane().add(styleBar, BorderLayout.NORTH);
        Component sample1 = styleBar.makeSampleComponent();
        Component sample2 = styleBar.makeSampleComponent();
        Component sample3 = styleBar.makeSampleComponent();
        JPanel holder = new JPanel();
        holder.add(sample1);
        holder.add(sample2);
        holder.add(sample3);
        window.getContentPane().add(holder, BorderLayout.CENTER);
        window.setBounds(20, 20, 675, 350);
        window.setVisible(true);
        // The focus request runs on the event thread after the window is shown. It moves focus to
        // the component that follows sample1 in focus traversal order.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                FocusManager fm = FocusManager.getCurrentManager();
                fm.focusNextComponent(sample1);
            }  // run
        });
    }  // main
}  // StyleBar
