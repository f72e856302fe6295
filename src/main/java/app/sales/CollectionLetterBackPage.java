package app.sales;

import java.awt.Rectangle;

/**
 * The frame under each letter page: the company's letterhead, on the first page of each letter
 * only (the continuation pages are in the report's dataStore).
 */
class CollectionLetterBackPage extends PageSource {
	static final int HEAD_HEIGHT = 60;
	final CollectionLetterReport owner;

	CollectionLetterBackPage(CollectionLetterReport owner, Rectangle bounds) {
		super(bounds);
		this.owner = owner;
	}

	@Override
	public PageBox pageAt(int page) {
		PageBox box = toPageBox();
		if (owner.dataStore.contains(page)) return box;
		Letterhead head = new Letterhead(owner.owner.context.getCompany(), null, null);
		head.setBounds(new Rectangle(0, 0, getBounds().width / 2, HEAD_HEIGHT));
		head.layout();
		box.add(head.build());
		return box;
	}
}
