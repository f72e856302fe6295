/*
 * Lays out the parameters page of the annual report by placing the report's own fields in bordered
 * form panels; the panel keeps no state of its own. The same report fields are read elsewhere, for
 * example by the activity text. Company identity sits on the left, the accounting period and
 * employee counts in the centre, and the main activity below. A second group stacks the mercantile
 * registry, three beneficial-owner rows and the presenter.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class ParametersPanel extends NoteSection {

	ParametersPanel(AnnualReport owner) {
		super(owner, "Parámetros");

		/* Identificación de la empresa */

		FormPanel2 pId = new FormPanel2();
		pId.setBorder(new FormBorder("Identificación de la empresa"));
		pId.addRow("NIF:", owner.nif);
		pId.addRow("Razón social:", owner.companyName);
		pId.addRow("Forma jurídica:", owner.legalForm);
		pId.addRow("Domicilio:", owner.address);
		pId.addRow("Municipio:", owner.municipality);
		pId.addRow("C. postal:", owner.postalCode);
		pId.addRow("Provincia:", owner.province);
		pId.addRow("E-mail:", owner.email);
		pId.addRow("Teléfono:", owner.phone);
		pId.addRow("1er administrador:", owner.firstAdministrator);

		/* Período de las cuentas y empleados */
		FormPanel2 pPeriodo = new FormPanel2();
		pPeriodo.setBorder(new FormBorder("Período de las cuentas"));
		pPeriodo.addRow("Fecha de inicio:", owner.startDate);
		pPeriodo.addRow("Fecha de cierre:", owner.endDate);

		// Column headers follow the session year, so a year Y gives the headers Y and Y-1.
		int year = owner.window.company.getYear();
		int prevYear = year - 1;

		FormPanel2 pEmpleados = new FormPanel2();
		pEmpleados.setBorder(new FormBorder());
		// An empty cell keeps the label column blank, so the two year headers sit over the value
		// columns.
		pEmpleados.addEmpty();
		pEmpleados.addHeader(Integer.toString(year), 1, FormPanel2.CENTER);
		pEmpleados.addHeader(Integer.toString(prevYear), 1, FormPanel2.CENTER);
		pEmpleados.newRow();
		// Each row puts the current-year field under the first header and the matching Prev field
		// under the second.
		pEmpleados.addLabeledField("Empleados fijos:", owner.permanentEmployees);
		pEmpleados.addTrailingField(owner.permanentEmployeesPrev);
		pEmpleados.addLabeledField("''  no fijos:", owner.temporaryEmployees);
		pEmpleados.addTrailingField(owner.temporaryEmployeesPrev);
		// The gaps split the six rows into three pairs: fixed and non-fixed, then fixed by sex,
		// then non-fixed by sex.
		pEmpleados.addGap(4);
		pEmpleados.addLabeledField("Empleados fijos hombres:", owner.permanentMen);
		pEmpleados.addTrailingField(owner.permanentMenPrev);
		pEmpleados.addLabeledField("''  fijos mujeres:", owner.permanentWomen);
		pEmpleados.addTrailingField(owner.permanentWomenPrev);
		pEmpleados.addGap(4);
		pEmpleados.addLabeledField("Empleados no fijos hombres:", owner.temporaryMen);
		pEmpleados.addTrailingField(owner.temporaryMenPrev);
		pEmpleados.addLabeledField("''  no fijos mujeres:", owner.temporaryWomen);
		pEmpleados.addTrailingField(owner.temporaryWomenPrev);

		// Period above employees, so together they fill the centre of the data panel.
		JPanel pComplementario = new JPanel(new BorderLayout());
		pComplementario.add(pPeriodo, BorderLayout.NORTH);
		pComplementario.add(pEmpleados, BorderLayout.CENTER);

		/* Actividad principal */

		FormPanel2 pActividad = new FormPanel2();
		pActividad.setBorder(new FormBorder());
		pActividad.addRow("Actividad principal:", owner.mainActivity);
		pActividad.addRow("Código CNAE:", owner.cnaeCode);

		JPanel pDatos = new JPanel(new BorderLayout());
		pDatos.add(pId, BorderLayout.WEST);
		pDatos.add(pComplementario, BorderLayout.CENTER);
		pDatos.add(pActividad, BorderLayout.SOUTH);

		/* Registro mercantil */

		FormPanel2 pRegistro = new FormPanel2();
		pRegistro.setBorder(new FormBorder());
		pRegistro.addRow("Registro mercantil:", owner.registry);
		// Volume, folio and sheet are appended to the registry row instead of starting new rows.
		pRegistro.appendField(" Tomo:", owner.registryVolume);
		pRegistro.appendField(" Folio:", owner.registryFolio);
		pRegistro.appendField(" Hoja:", owner.registrySheet);

		/* Titulares reales */

		FormPanel2 pTitulares = new FormPanel2();
		pTitulares.setBorder(new FormBorder("Titulares reales personas físicas con " +
				"participación superior al 25%"));
		pTitulares.addColumnLabel("Apellidos, nombre:");
		pTitulares.addColumnLabel("X:");
		pTitulares.addColumnLabel("Tipo:");
		pTitulares.addColumnLabel("Documento:");
		pTitulares.addColumnLabel("Fecha nacim:");
		pTitulares.addColumnLabel("N:");
		pTitulares.addColumnLabel("R:");
		pTitulares.addColumnLabel("%d:");
		pTitulares.addColumnLabel("%i:  *");
		pTitulares.newRow();
		// Exactly three owner rows are built. Each owner array needs at least three entries, and
		// index i of every array belongs to the same person.
		for (int i = 0; i < 3; i++) {
			pTitulares.addCell(owner.ownerNames[i]);
			pTitulares.addCell(owner.documentCountries[i]);
			pTitulares.addCell(owner.documentTypes[i]);
			pTitulares.addCell(owner.documentNumbers[i]);
			pTitulares.addCell(owner.birthDates[i]);
			pTitulares.addCell(owner.nationalities[i]);
			pTitulares.addCell(owner.residenceCountries[i]);
			pTitulares.addCell(owner.directShares[i]);
			pTitulares.addCell(owner.indirectShares[i]);
			pTitulares.newRow();
		}
		// The note spans all nine columns and explains the abbreviated column labels.
		pTitulares.addNote("*  X (país expedición documento), N (nacionalidad), R (país " +
				"residencia), %d (% participación directa), %i (% participación " +
				"indirecta)", 9);

		/* Presentante */

		FormPanel2 pPresentante = new FormPanel2();
		pPresentante.setBorder(new FormBorder("Identificación del presentante" +
				" que hace la solicitud"));
		pPresentante.addRow("Nombre y apellidos:", owner.presenterName);
		pPresentante.addRow("DNI:", owner.presenterDni);
		pPresentante.addRow("Domicilio:", owner.presenterAddress);
		pPresentante.addRow("Ciudad:", owner.presenterCity);
		// Postal code shares the city row, and fax shares the phone row.
		pPresentante.appendField("C. postal:", owner.presenterPostalCode);
		pPresentante.addRow(" Teléfono:", owner.presenterPhone);
		pPresentante.appendField(" Fax:", owner.presenterFax);
		pPresentante.addRow("E-mail:", owner.presenterEmail);

		JPanel pMercantil = new JPanel(new BorderLayout());
		pMercantil.add(pRegistro, BorderLayout.NORTH);
		pMercantil.add(pTitulares, BorderLayout.CENTER);
		pMercantil.add(pPresentante, BorderLayout.SOUTH);

		// Identification data first, then the registry text label and its editor, then the
		// mercantile group.
		addBlock(pDatos);

		addBlock(new JLabel(" Texto del registro mercantil:"));
		addBlock(owner.registryText);

		addBlock(pMercantil);
	}

}
