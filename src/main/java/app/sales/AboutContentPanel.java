/*
 * Paints the about box's centered text lines and reports the size they need. The text, fonts and
 * compact flag come from the owning AboutPanel. When the panel is not compact, a product title
 * line is drawn first, and any ® in it is split out and drawn raised in the small font. A version
 * line in the subtitle font follows. getPreferredSize adds up the same font ascents, descents and
 * string widths that paintComponent uses, so the two must change together.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class AboutContentPanel extends JPanel
{
	final AboutPanel panel;

	AboutContentPanel(AboutPanel panel) 
	{
		this.panel = panel;
	}

	@Override 
	public void paintComponent(Graphics graphics)
	{
		((Graphics2D)graphics).setRenderingHint
				(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
		Insets insets = getInsets();
		FontMetrics fm; 
		// y is the running baseline: each line adds its font's ascent before it is drawn and its
		// descent after.
		int y = insets.top, x;
		
		if (!panel.compact)
		{
			graphics.setFont(panel.titleFont);
			fm = graphics.getFontMetrics();
			y += fm.getAscent();
			// Centering example: a 300 px wide panel and a 200 px title give x = (300 - 200) / 2 =
			// 50.
			x = (getWidth() - fm.stringWidth(panel.productName))/2;
			
			graphics.setColor(Color.black);
			if (panel.productName.indexOf('®') == -1)
				graphics.drawString(panel.productName, x, y);
			 else
			{
				// Draws the registered sign raised and in a smaller font
				String first, trade = " ®", second;
				int i = panel.productName.indexOf('®');
				// For "Cont4 ® Pro", first becomes "Cont4" and second becomes "Pro", which gets a
				// leading space back so it is not glued to the sign.
				first = panel.productName.substring(0, i).trim();
				second = panel.productName.substring(i+1).trim();
				if (second.length() > 0) second = " " + second;
				
				int wFirst = fm.stringWidth(first), 
					wSecond = fm.stringWidth(second), 
					wTrade, ascent;
				
				graphics.setFont(panel.smallFont);
				fm = graphics.getFontMetrics();
				wTrade = graphics.getFontMetrics().stringWidth(trade);
				// The sign is lifted by two thirds of the small font's ascent; for an ascent of 12
				// it sits 8 px above the baseline, then 1 px back down.
				ascent = graphics.getFontMetrics().getAscent()*2/3;
				
				// The three widths are summed so the whole split title is centered as one piece.
				x = (getWidth() - (wFirst + wTrade + wSecond))/2;
				graphics.drawString(trade, x + wFirst, y-ascent + 1);
				graphics.setFont(panel.titleFont);
				graphics.drawString(first, x, y);
				graphics.drawString(second, x + wFirst+ wTrade, y);
			}
			// In the ® branch, fm still holds the small font's metrics at this point, so the
			// descent comes from that font.
			y += fm.getDescent();
		}
			
		graphics.setFont(panel.subtitleFont);
		fm = graphics.getFontMetrics();
		y += fm.getAscent();
		x = (getWidth() - fm.stringWidth(panel.versionText))/2;
		graphics.drawString(panel.versionText, x, y);
	}

	@Override public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		FontMetrics fm;
		
		int width = 0, height = 0;
		if (!panel.compact)
		{
			fm = getFontMetrics(panel.titleFont);
			width = fm.stringWidth(panel.productName);
			height = fm.getAscent() + fm.getDescent();
		}
		fm = getFontMetrics(panel.subtitleFont);
		// The width is that of the wider line, and the height is the sum of each shown line's
		// ascent plus descent.
		width = Math.max(width, fm.stringWidth(panel.versionText));
		height += fm.getAscent() + fm.getDescent();
		
		return new Dimension(width + insets.left + insets.right, 
				height + insets.top + insets.bottom);
	}
}
