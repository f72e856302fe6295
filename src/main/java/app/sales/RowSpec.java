package app.sales;

// внутренний класс для ячейки, в которой ввод информации производится непосредственно в текущем окне
class RowSpec extends FieldSpec {
    /**
     * Spec for an input row; it registers itself in the owner's rowSpecs and fieldSpecs.
     */
    final BrowsePanel owner3;

    String fieldName; // ключ поля
    boolean initialFocus; // true, если строка с данным полем получает фокус первой

    RowSpec(BrowsePanel owner, String key, String headerKey,
            int column, int width, int maxLength, boolean editable, boolean initialFocus) {
        super(owner, headerKey, column, width, maxLength, editable);
        owner3 = owner;
        // первая строка с initialFocus становится текущей
        if (owner.selectedColumn == -1 && initialFocus)
            owner.selectedColumn = owner.fields.size();

        this.fieldName = key;
        this.initialFocus = initialFocus;

        owner.fields.add(this);
    }
}
