/*
 * Checkbox that stores a signature value and shows as checked whenever that value is not null.
 */
package app.sales;

/**
 * Campo "Firmado".
 */
public class SignatureBox extends CheckBox {

  private Object signature;

  public SignatureBox() {
    super("Firmado");
    addActionListener(
            x -> {
              // Checking keeps any stored signature and creates a new date code only when none
              // exists.
              if (isSelected()) {
                // A firmar...
                if (signature == null)
                  signature = SignatureItem.dateCode();
              } else {
                // Pedir confirmación antes de anular la firma.
                setSelected(true);
                if (Dialogs.confirm(
                        this,
                        "Firma",
                        "¿Desea anular la firma?",
                        "Sí", "No",
                        Dialogs.QUESTION)) {
                  setSelected(false);
                  signature = null;
                }
              }
            });
  }

  @Override
  public void setValue(Object vl) {
    setSelected(vl != null);
    signature = vl;
  }

  @Override
  public void setObject(Object vl) {
    setValue(vl);
  }

  @Override
  public Object getObject() {
    // Returns the stored signature, not the checked state.
    return signature;
  }

}
