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

		PageBox caja = pedido.currentLine.createBackPage();
		// Pages below maxLines (the original) get the original's colour and the rest the copies';
		// the body frame of the format goes on every page.
		caja.apply(pagina < pedido.maxLines ? pedido.currentLine.colorOriginal : pedido.currentLine.colorCopy);
		caja.apply(pedido.currentLine.bodyDocument);
		return caja;
	}
}
