package app.sales;

import java.awt.Rectangle;

class ProveedorCeldasFicha extends PageSource {
	final PedidoReportDefinition pedido;

	ProveedorCeldasFicha(PedidoReportDefinition pedido, Rectangle r) {
		super(r);
		this.pedido = pedido;
	}

	@Override
	public PageBox pageAt(int pagina) {
		// Returns null once the buffer reports this page as finished, which signals that there are
		// no more pages.
		if (pedido.buffer.isFinished(pagina))
			return null;

		PageBox caja = pedido.currentLine.createBox();
		// Pages below maxLines get the header layout and the rest get the footer. The margins are
		// applied after either one.
		caja.apply(pagina < pedido.maxLines ? pedido.currentLine.header : pedido.currentLine.footer);
		caja.apply(pedido.currentLine.margins);
		return caja;
	}
}
