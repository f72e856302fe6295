/*
 * Builds an about box from a Labeled provider, with its label as the product name and its
 * description as the version text. It stores the fonts and texts that AboutContentPanel reads when
 * painting, and it lays that content out with an optional logo above and a footer below.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Labeled;

public class AboutPanel extends JPanel
{
	/**
	 * True only when the label is exactly "Cont4 ®"; the title text is then skipped and a
	 * LogoPanel takes its place.
	 */
	boolean compact;
	
	String productName;
	String versionText;
	
	Font titleFont;
	Font subtitleFont;
	Font smallFont;
	
	public AboutPanel(Labeled provider)
	{
		super(new BorderLayout());

		productName = provider.getLabel();
		this.compact = productName.equals("Cont4 ®");
		versionText = "Versión " + provider.getDescription();
		
		int fontSize = ButtonFactory.getFontSize();
		// The fonts scale from the base button size; with a base of 12 they are 20, 14 and 11
		// points, and with 18 they are 30, 21 and 16, using integer division.
		titleFont = new Font("SansSerif", Font.PLAIN, fontSize * 20/12);
		subtitleFont = new Font("SansSerif", Font.PLAIN, fontSize * 14/12);
		smallFont = new Font("SansSerif", Font.PLAIN, fontSize * 11/12);

		JPanel content = createContentPanel();
		// In compact mode the top padding is dropped because the logo already sits above the
		// content.
		content.setBorder(compact? new EmptyBorder(0, 20, 15, 20):
					new EmptyBorder(15, 20, 15, 20));
		if (compact) add(new LogoPanel(), BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		add(createFooter(provider), BorderLayout.SOUTH);
	}
	
	/**
	 * Subclasses may override this; the default shows the provider's code above a light gray
	 * separator line.
	 */
	protected JComponent createFooter(Labeled provider)
	{
		FooterPanel panel = new FooterPanel(provider.getCode());
		
		Border topLine = new MatteBorder(1, 0, 0, 0, Color.lightGray);
		panel.setBorder(new CompoundBorder(topLine, new EmptyBorder(14, 20, 15, 20)));
		return panel;
	}
	
	private JPanel createContentPanel()
	{
		return new AboutContentPanel(this);
	}	
}
