package app.sales;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Attaches a commit handler to one text field of a FieldMap; the handler is live only while that
 * field holds focus, so it runs for UI events raised during editing of that field.
 */
class FocusCommitter {
    private final String fieldName;        // для какого поля выполняется commit
    private final FieldMap target; // входной FieldMap
    final CodeTable owner;
    private final FormDescriptor binding;    // локальный FormDescriptor
    private final boolean readOnly;        // передаётся далее в load()
    final ActionListener listener;

    FocusCommitter(CodeTable owner, String fieldName, FieldMap target, String key, boolean readOnly) {
        this.owner = owner;
        this.fieldName = fieldName;
        this.target = target;
        this.binding = CodeTable.createDefinition(owner, key);
        this.readOnly = readOnly;

        // обработчик, подключаемый, пока поле в фокусе
        this.listener = e -> {
            try {
                commit();
            } catch (AssertionError | Exception w) {
                CodeTable.reportError(owner, w);
            }
        };

        // регистрируем FocusListener
        ((TextField) target.getField(fieldName)).addFocusListener(new CommitFocusListener(this, owner));
    }

    /**
     * Loads through the descriptor and copies its result back only when a result exists and is
     * non-null; otherwise the target FieldMap is left untouched.
     */
    private void commit() {
        // загружаем данные со входными параметрами
        binding.load(fieldName, target, readOnly);

        if (!binding.hasResult())
            return;

        FieldMap result = binding.getResult();
        if (result == null)
            return;

        // копируем полученные значения в входной FieldMap
        target.copyFrom(result);
        // отмечаем это поле как изменённое
        ((TextField) target.getField(fieldName)).setModified(true);
    }
}
