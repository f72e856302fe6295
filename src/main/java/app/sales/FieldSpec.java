package app.sales;

/**
 * Base field description; every instance adds itself to the owner's fieldSpecs on construction.
 */
class FieldSpec {
    final BrowsePanel owner;

    String label;    // заголовок для ячейки
    int column;      // столбец для размещения данного заголовка
    int width;   //ширина компонента
    int maxLength;   //максимальная длина поля
    boolean editable; //поле редактируется

    FieldSpec(BrowsePanel owner, String label, int column, int width, int maxLength, boolean editable) {
        this.owner = owner;
        this.label = label;
        this.column = column;
        this.width = width;
        this.maxLength = maxLength;
        this.editable = editable;

        owner.columns.add(this);
    }
}
