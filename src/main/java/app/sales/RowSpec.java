package app.sales;

// внутренний класс для ячейки, в которой ввод информации производится непосредственно в текущем окне
class RowSpec extends FieldSpec {
    /**
     * Spec for an input row; it registers itself in the owner's rowSpecs and fieldSpecs.
     */
    final FormGrid owner3;

    String key2;      // ключ поля
    boolean initialFocus; // true, если строка с данным полем получает фокус первой

    RowSpec(FormGrid owner, String key, String headerKey,
            int column, int width, int maxLength, boolean editable, boolean initialFocus) {
        super(owner, headerKey, column, width, maxLength, editable);
        owner3 = owner;
        // первая строка с initialFocus становится текущей
        if (owner.focusRow == -1 && initialFocus)
            owner.focusRow = owner.rowSpecs.size();

        this.key2 = key;
        this.initialFocus = initialFocus;

        owner.rowSpecs.add(this);
    }
}
