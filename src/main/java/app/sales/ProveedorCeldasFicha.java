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
		// The blank back of a duplex sheet gets no form.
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
