package modelobjects.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

// ColorIcon
//
// A small square swatch of one color, optionally framed by a border and marked with a letter
// (such as 'F' for foreground or 'B' for background) drawn in a color that shows on the swatch.

public class ColorIcon implements Icon
{
	public ColorIcon(Color color, boolean drawBorder) {
		this.color = color;
		this.drawBorder = drawBorder;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}
	public void setLabelChar(char labelChar) {
		this.labelChar = labelChar;
	}
	public int getIconWidth() {
		return SIZE;
	}
	public int getIconHeight() {
		return SIZE;
	}
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (color != null) {
			g.setColor(color);
			g.fillRect(x, y, SIZE, SIZE);
		}
		if (drawBorder) {
			g.setColor(borderColor);
			g.drawRect(x, y, SIZE - 1, SIZE - 1);
		}
		if (labelChar != 0) {
			// Dark swatches get a white letter and light ones a black letter.
			boolean dark = color != null &&
				(color.getRed() * 3 + color.getGreen() * 6 + color.getBlue()) < 1280;
			g.setColor(dark ? Color.white : Color.black);
			g.setFont(LABEL_FONT);
			FontMetrics fm = g.getFontMetrics();
			String label = String.valueOf(labelChar);
			g.drawString(label, x + (SIZE - fm.stringWidth(label)) / 2,
						 y + (SIZE + fm.getAscent() - fm.getDescent()) / 2);
		}
	}

	private static final int SIZE = 14;
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 10);

	private Color color;
	private Color borderColor = Color.black;
	private boolean drawBorder;
	private char labelChar;
}
