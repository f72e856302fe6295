/*
 * Builds note 2 of the annual report, on the basis of presentation, from eight text items numbered
 * 2.1 to 2.8 and no tables. Each addText call passes an identifier, a heading and prose, and the
 * result goes into its own field of the shared report. Only the comparison text depends on data:
 * it embeds the current and previous year taken from the report period.
 */
package app.sales;

class PresentationBasisNote extends NoteSection {

  final AnnualReport report;

  PresentationBasisNote(AnnualReport report) {
    super(report, "2. Bases de presentación de las cuentas anuales");
    this.report = report;

    // Paragraphs within one text are separated by a blank line ("\n\n"), as in every multi-part
    // item of this note.
    report.trueAndFairViewText = addText("ImagenFiel",
        "2.1. Imagen fiel",
        "a) Las cuentas anuales reflejan la imagen fiel del patrimonio, de la situación financiera "+
        "y de los resultados de la empresa y se presentan de acuerdo con la legislación mercantil vigente y con las normas "+
        "establecidas en el Plan General de Contabilidad.\n\n"+
        "b) No existen razones excepcionales por las que la empresa haya incumplido alguna disposición legal en manera contable "+
        "para mostrar la imagen fiel.\n\n"+
        "c) No es necesario incluir informaciones complementarias en la memoria, puesto que la aplicación de las "+
        "disposiciones legales, es suficiente para mostrar la imagen fiel."
    );
    report.nonMandatoryPrinciplesText = addText("PrincipiosContablesNoObligatorios",
        "2.2. Principios contables no obligatorios aplicados",
        "Durante el ejercicio social sólo se han aplicado aquellos principios contables que son obligatorios "+
        "según el Código de Comercio y el Plan General de Contabilidad, esto es, empresa en funcionamiento, "+
        "devengo, uniformidad, prudencia, no compensación e importancia relativa."
    );
    report.criticalValuationAspectsText = addText("AspectosCriticosValoracion",
        "2.3. Aspectos críticos de la valoración y estimación de la incertidumbre",
        "a) No existen cambios en ninguna estimación contable que sean significativos y que afecten al "+
        "ejercicio actual o a ejercicios futuros.\n\n"+
        "b) La dirección de la empresa no es consciente de incertidumbres que puedan aportar dudas sobre la posibilidad "+
        "de que la empresa siga funcionando normalmente."
    );
    // The years are read from report.context.period once, while the section is built, and
    // concatenated into the body; a period year of Y gives Y and then Y-1, and later changes to
    // the period do not reach this string. The parentheses matter: without them, "previo " + year
    // - 1 would try to subtract from a String and not compile.
    report.comparisonText = addText("ComparacionInformacion",
        "2.4. Comparación de la información",
        "a) La información contenida en esta memória está referida al ejercicio "+ (report.context.period.getYear()) +
        " y se presenta a efectos comparativos con la información del ejercicio "+
        "previo "+ (report.context.period.getYear() - 1) +".\n\n" +

        "No se ha efectuado ninguna modificación de la estructura del balance, de la cuenta de pérdidas "+
        "y ganancias y del estado de cambios en el patrimonio neto respecto al ejercicio anterior.\n\n" +

        "b) No existen causas que impidan la comparación de las cuentas anuales del ejercicio con las del "+
        "precedente, ni que puedan afectar a ejercicios futuros.\n\n"+

        "c) Los importes del ejercicio precedente no han necesitado ninguna adaptación para ser comparables "+
        "con los del ejercicio actual."
    );
    report.itemsInSeveralHeadingsText = addText("ElementosRecogidosVariasPartidas",
        "2.5. Elementos recogidos en varias partidas",
        "Todos los elementos patrimoniales están recogidos en una única partida del balance."
    );
    report.accountingPolicyChangesText = addText("CambiosCriteriosContables",
        "2.6. Cambios en criterios contables",
        "En el ejercicio no se han efectuado ajustes por cambios en criterios contables"
    );
    report.errorCorrectionText = addText("CorreccionErrores",
        "2.7. Corrección de errores",
        "En el ejercicio, no se han efectuado ajustes por corrección de errores."
    );
    report.goingConcernText = addText("EmpresaFuncionamiento",
        "2.8. Empresa en funcionamiento",
        "No existe ninguna incertidumbre respecto al funcionamiento normal de la empresa, ni que "+
        "indique que pueda plantearse un proceso de quiebra del principio de empresa en funcionamiento."
    );
  }
}
