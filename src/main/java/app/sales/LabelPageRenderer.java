/*
 * Fills each page with a grid of labels from the INF_ARTICETIQ procedure, which is run once in the
 * constructor for the chosen warehouse and format. buildLayout computes the rectangles of one
 * label's parts a single time, from the X... flags of the format. addLabel draws one label into a
 * grid slot using those rectangles and the current query row. pageAt walks the slots up to
 * labelsPerPage and repeats a row NUMERO times before advancing the query. The copy counter
 * persists between pages, so the copies of one row can span two pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import lib.util.XDate;

/**
 * Genera una página llena de etiquetas de un formato.
 */
class LabelPageRenderer extends PageSource {
	private SQLQuery query;

	private int		labelWidth, labelHeight;
	/**
	 * Counts the copies of the current query row printed so far; it is reset to 0 whenever the
	 * query advances.
	 */
	private int		labelsPrinted		= 0;

	/**
	 * The part rectangles are null when their part is switched off, and codeArea holds the bounds
	 * of the name box. unitArea is set only when the price shares a line with the references.
	 */
	private Rectangle	codeArea;
	private Rectangle	articleArea;
	private Rectangle	articleBarcodeArea;
	private Rectangle	serialArea;
	private Rectangle	serialBarcodeArea;
	private Rectangle	priceArea;
	private Rectangle	unitArea;
	private Rectangle	detailArea;

	final LabelPageLayout	page;


	LabelPageRenderer(LabelPageLayout page, Rectangle rect, Connection sch) {
		super(rect);
		this.page = page;
		buildLayout();
		query = new SQLQuery(sch, "CALL INF_ARTICETIQ (?,?)");
		query.set(1, page.warehouseId);
		query.set(2, page.printParams.get("CODIGO"));
		query.run();
	}

	private void buildLayout() {
		// The label width is the width of 30 characters in the name font, with no margin added.
		int textWidth = (int)LabelReport.nameFont.stringWidth("123456789012345678901234567890");
		labelWidth = textWidth; // Sin margen

		// mainBox stacks the fixed label lines above a single detail line. addLabel repeats that
		// detail line downward once per expiry or remark line.
		StackBox mainBox = new StackBox(0, 0, labelWidth, 1000, true);

		StackBox labelBox = new StackBox(true);
		mainBox.add(labelBox, 0);

		LayoutBox nameBox = page.printParams.getBoolean("XNOMBRE") ? new LayoutBox() : null;
		LayoutBox codeBox = page.printParams.getBoolean("XCODIGO") ? new LayoutBox() : null;
		LayoutBox cbcodeBox = page.printParams.getBoolean("XCBCODIGO") ? new LayoutBox() : null;
		LayoutBox serieBox = page.printParams.getBoolean("XSERIE") ? new LayoutBox() : null;
		LayoutBox cbserieBox = page.printParams.getBoolean("XCBSERIE") ? new LayoutBox() : null;
		LayoutBox priceBox = page.printParams.getBoolean("XPRECIO") ? new LayoutBox() : null;
		boolean priceOnLine = false;

		if(nameBox != null) {
			labelBox.add(nameBox, LabelReport.nameFont.lineHeight());
		}

		if(codeBox != null || cbcodeBox != null || serieBox != null || cbserieBox != null || priceBox != null) {
			// Grupo de líneas de artículo y precio
			StackBox artBox = new StackBox(false);
			labelBox.add(artBox, 0); // Etiquetas de artículo

			if(codeBox != null || cbcodeBox != null || serieBox != null || cbserieBox != null) {
				// Grupo de líneas de referencia
				StackBox refBox = new StackBox(true);
				artBox.add(refBox, -5); // Referencias
				// Línea de referencia del artículo
				if(codeBox != null || cbcodeBox != null) {
					if(codeBox != null) {
						refBox.add(codeBox, LabelReport.codeFont.lineHeight());
					}
					if(cbcodeBox != null) {
						refBox.add(cbcodeBox, LabelReport.codeFont.lineHeight() * 3);
					}
				}
				if(serieBox != null || cbserieBox != null) {
					// Puts 5 units between the code barcode and a serial barcode that follows it
					// directly.
					if(cbcodeBox != null && serieBox == null) {
						refBox.addSpace(5);
					}
					if(serieBox != null) {
						refBox.add(serieBox, LabelReport.codeFont.lineHeight());
					}
					if(cbserieBox != null) {
						refBox.add(cbserieBox, LabelReport.codeFont.lineHeight() * 3);
					}
				}
			}

			if(priceBox != null) {
				// Precio y medida
				StackBox priceStack = new StackBox(true);
				// The price sits beside the references only when both a code part and a serial
				// part are shown. With the code alone, for example, the price goes below it in
				// labelBox.
				if((codeBox != null || cbcodeBox != null) && (serieBox != null || cbserieBox != null)) {
					// Al lado de las referencias
					artBox.addFill();
					artBox.add(priceStack, -3);
					priceOnLine = true;
				} else {
					// Debajo del código y del número de serie
					labelBox.add(priceStack, 0);
				}

				// When the price is beside the references, its box also reserves one name-font
				// line for the unit, which is split off after layout.
				int nameHeight = priceOnLine ? LabelReport.nameFont.lineHeight() : 0;
				priceStack.add(priceBox, LabelReport.priceFont.lineHeight() + nameHeight);
			}
		}

		LayoutBox detailBox = new LayoutBox();
		mainBox.add(detailBox, LabelReport.articleFont.lineHeight());

		mainBox.addSpace(-1);

		// Calcular alturas
		mainBox.layout();

		// Usar sólo la altura ocupada por las líneas principales de la etiqueta.
		labelHeight = labelBox.getBounds().height;

		codeArea		= nameBox == null ? null : nameBox.getBounds();
		articleArea		= codeBox == null ? null : codeBox.getBounds();
		articleBarcodeArea	= cbcodeBox == null ? null : cbcodeBox.getBounds();
		serialArea		= serieBox == null ? null : serieBox.getBounds();
		serialBarcodeArea	= cbserieBox == null ? null : cbserieBox.getBounds();
		priceArea		= priceBox == null ? null : priceBox.getBounds();
		detailArea		= detailBox.getBounds();

		// Caps the price box to one price line plus one unit line, centring it if taller, then
		// splits off the bottom line as unitArea. For example, with a price line of 12 and a name
		// line of 8 in a box of height 30, y moves down (30 - 20) / 2 = 5. The price height
		// becomes 12 and the unit line starts 12 below it.
		if(priceBox != null && priceOnLine) {
			int minHeight = LabelReport.priceFont.lineHeight() + LabelReport.nameFont.lineHeight();
			if(priceArea.height > minHeight) {
				priceArea.y += (priceArea.height - minHeight) / 2;
				priceArea.height = minHeight;
			}
			priceArea.height -= LabelReport.nameFont.lineHeight();
			unitArea = new Rectangle(priceArea.x, priceArea.y + LabelReport.priceFont.lineHeight(),
					priceArea.width, LabelReport.nameFont.lineHeight());
		}
	}

	/**
	 * True while the current row still owes copies; its NUMERO column gives how many labels it
	 * prints.
	 */
	private boolean hasNextLabel() {
		return query.hasNext()
				&& labelsPrinted < query.getInt("NUMERO");
	}

	/**
	 * Crea una etiqueta de la posición actual del SQLQuery.
	 * Si se puede imprimir más de una etiqueta (campo NUMERO del SQLQuery),
	 * este método se ejecuta con el SQLQuery parado y el resto hasta completar NUMERO se imprimen
	 * sin volver a cargar datos.
	 */
	private void addLabel(PageBox pbox, int iLabel) {
	    // Only the first copy records the row's CODIGO with the owner, once per row.
	    if(labelsPrinted == 0) {
	        page.owner.storePrinted(query.get("CODIGO"));
	    }
		labelsPrinted++;

		int actualHeight = labelHeight;
		ArrayList details = buildDetailLines();
		int ndetaillin = details.isEmpty() ? 0 : details.size();
		if(ndetaillin > 0) {
			// For example, a labelHeight of 40 with two detail lines of height 8 gives a label 56
			// tall.
			actualHeight += ndetaillin * detailArea.height;
		}

		// The MultiBox is given the page area, this label size, the grid shape, the spacings and
		// slot iLabel; every part below is added to it.
		MultiBox listBox = new MultiBox(pbox.getArea(),
				new Dimension(labelWidth, actualHeight),
				page.rows, page.columns, page.hSpacing, page.vSpacing, iLabel);
		pbox.add(listBox);

		if(codeArea != null) {
			listBox.add(new TextBlock(
					codeArea,
					query.getString("NOMBRE"),
					LabelReport.nameFont));
		}

		if(articleArea != null) {
			String text = spacedText(query.getString("ARTICULO"));
			listBox.add(new TextBlock(articleArea, text, LabelReport.codeFont));
		}

		if(articleBarcodeArea != null) {
			String text = query.getString("ARTICULO");
			// Asignar al código de barras el ancho exacto o centrado en el area asignada.
			int width = textWidth(text);
			int left;
			if(width > articleBarcodeArea.width) {
				width = articleBarcodeArea.width;
				left = articleBarcodeArea.x;
			} else {
				left = articleBarcodeArea.x + (articleBarcodeArea.width - width) / 2;
			}
			listBox.add(new Barcode(
					left, articleBarcodeArea.y, width, articleBarcodeArea.height,
					text));
		}

		// SERIE may be null, in which case neither serial part is drawn.
		String serie = query.getString("SERIE");
		if(serialArea != null && serie != null) {
			String text = spacedText(serie);
			listBox.add(new TextBlock(serialArea, text, LabelReport.codeFont));
		}

		if(serialBarcodeArea != null && serie != null) {
			// Asignar al código de barras el ancho exacto o centrado en el area asignada.
			int width = textWidth(serie);
			int left;
			if(width > serialBarcodeArea.width) {
				width = serialBarcodeArea.width;
				left = serialBarcodeArea.x;
			} else {
				left = serialBarcodeArea.x + (serialBarcodeArea.width - width) / 2;
			}
			listBox.add(new Barcode(left, serialBarcodeArea.y,
					width, serialBarcodeArea.height,
					serie));
		}

		if(priceArea != null) {
			Rectangle precio = new Rectangle(priceArea);
			String text = page.amountFormat.format(query.get("PRECIO"));
			String UM = query.getString("MEDIDA");
			// price starts as the currency symbol and gains " / " plus the unit when MEDIDA is
			// present.
			String price = page.owner.printerName;

			// A formatted amount ending in "00" loses its last three characters, the separator and
			// both zeros. So "12,00" becomes "12", while "12,50" stays as it is.
			if(text.endsWith("00")) {
				text = text.substring(0, text.length() - 3);
			}
			if(UM != null) {
				price = page.owner.printerName + "  /  " + UM;
			}
			// Without a unit or without a separate unit line, the currency and unit text is
			// appended to the price. Otherwise that text goes to unitArea below the price.
			if(UM == null || unitArea == null) { // Para saltarse unitArea si no hay datos.
				text += " " + price;
			}

			listBox.add(new TextBlock(precio, text, LabelReport.priceFont));

			if(UM != null && unitArea != null) {
				String text2 = page.owner.printerName + "  /  " + UM;
				listBox.add(new TextBlock(unitArea, text2, LabelReport.nameFont));
			}
		}

		// Detail lines stack downward from detailArea, one detailArea height apart.
		for(int j = 0; j < details.size(); j++) {
			listBox.add(new TextBlock(
					detailArea.x, detailArea.y + detailArea.height * j,
					detailArea.width, detailArea.height,
					(String)details.get(j),
					LabelReport.articleFont));
		}
	}

	/**
	 * The expiry line comes first, then the remark lines.
	 */
	private ArrayList buildDetailLines() {
		ArrayList lines = new ArrayList();
		addExpiryLine(lines);
		addObservLines(lines);
		return lines;
	}

	private void addExpiryLine(ArrayList list) {
		if(!page.printParams.getBoolean("XCADUCIDAD")) {
			return;
		}
		// No expiry line is added when the row has no date, even with XCADUCIDAD on. The line's
		// prefix is the format's CADUCIDAD text.
		XDate expiry = query.getDate("CADUCIDAD");
		if(expiry != null) {
			StringBuilder line = new StringBuilder();
			line.append(page.printParams.get("CADUCIDAD"));
			line.append(":  ");
			line.append(page.dateFormat.format(expiry));
			list.add(line.toString());
		}
	}

	private void addObservLines(ArrayList list) {
		if(!page.printParams.getBoolean("XOBSERV")) {
			return;
		}
		String observ = query.getString("OBSERV");
		if(observ != null) {
			// Remarks are split on newlines, and lines that are blank after trimming are dropped.
			StringTokenizer line = new StringTokenizer(observ, "\n");
			while(line.hasMoreTokens()) {
				String text = line.nextToken().trim();
				if(text.length() > 0) {
					list.add(text);
				}
			}
		}
	}

	/**
	 * Turns "AB12" into "A B 1 2". The code must be non-empty, because charAt(0) throws on an
	 * empty string.
	 */
	private String spacedText(String code) {
		// Pone un espacio entre cada carácter.
		StringBuilder spaced = new StringBuilder(2 * code.length());
		spaced.append(code.charAt(0));
		for(int i = 1; i < code.length(); i++) {
			spaced.append(' ');
			spaced.append(code.charAt(i));
		}
		return spaced.toString();
	}

	/**
	 * Ancho del código de barras: cuatro veces el ancho del texto en la letra de código.
	 */
	private int textWidth(String code) {
		return (int)(4 * LabelReport.codeFont.stringWidth(code));
	}

	@Override
	public PageBox pageAt(int nPage) {
		PageBox pbox = toPageBox();

		// Only page 1 starts at the INICIO slot, so the slots before it on the first sheet stay
		// empty.
		int iLabel = nPage == 1 ? page.firstIndex : 0;
		for(; iLabel < page.labelsPerPage; iLabel++) {
			// Once the current row has printed all its NUMERO copies, the counter resets and the
			// query moves to the next row.
			if(!hasNextLabel()) {
				labelsPrinted = 0;
				query.next();
			}
			if(!query.hasNext()) {
				break;
			}
			addLabel(pbox, iLabel);
		}

		// Returns null when the loop placed no label, which ends the page sequence.
		return iLabel == (nPage == 1 ? page.firstIndex : 0) ? null : pbox;
	}
}
