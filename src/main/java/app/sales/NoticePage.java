/*
 * Builds each notice page after the first from the spec's layout. A delivery-note page stacks two
 * copies of the first-page content, the lower one carrying the copy label. Other pages use the
 * original or copy colour according to the spec's column index.
 */
package app.sales;

import java.awt.Rectangle;

class NoticePage extends PageSource
{
	final NoticeSpec owner;
	
	NoticePage(final NoticeSpec spec, Rectangle rect)
	{
		super(rect);
		owner = spec;
	}
	
	@Override
	public PageBox pageAt(int num)
	{
		// With a duplex page, even numbers return null, so only odd numbers produce a page.
		if (owner.layout == null ||
		(owner.layout.duplexPage != null && num%2 == 0))
		return null;
		
		PageBox page = owner.layout.newPage();
		if (owner.layout.deliveryNote)
		{
			page.add(owner.layout.originalColor);
			PageBox inner1 = owner.layout.newInnerPage();
			PageBox inner2 = owner.layout.newInnerPage();
			page.add(inner1);
			page.add(inner2);
			page.alignBottom(inner2);
			inner1.add(owner.layout.firstPage);
			inner2.add(owner.layout.firstPage);
			inner2.add(owner.layout.copyLabel);
			Rectangle rect = inner2.getBounds();
			page.add(new HorizontalLine(0, 0, rect.width, rect.y+rect.height, Fonts.defaultColor()));
		}
		else 
		{
			page.add(owner.layout.firstPage);
			if (owner.columnIndex(num) == 0)
			page.add(owner.layout.originalColor);
			else
			{
				page.add(owner.layout.copyColor);
				page.add(owner.layout.copyLabel);
			}
		}
		return page;
	}
}
