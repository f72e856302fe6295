package app.sales;

import lib.util.XArray;

// Los arrays de albaranes y trabajos llevan un XArray por registro:
//    albaranes: ANYO, SERIE, NUMERO, CLIENTE, FORMAPAGO, DTOCOM,
//               DTOESP, DTOPPAG, PORTES, EMBALAJES, TOTALBARAN
//    trabajos:  ANYO, DEPARTAMENTO, NUMERO, CLIENTE, FORMAPAGO, DTOCOM,
//               DTOESP, DTOPPAG, IVAFIJO, IMPORTEFAC, TOTALMAT, TOTALMOB,
//               PREFACMAT, PREFACMOB
class ClientInvoiceGroup {
	/**
	 * Holds one XArray per delivery note, in the column order listed above.
	 */
	XArray notes = new XArray();
	/**
	 * Holds one XArray per job, in the column order listed above.
	 */
	XArray jobs = new XArray();
}
