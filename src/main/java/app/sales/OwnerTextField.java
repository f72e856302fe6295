/*
 * A text field that sends its value, selection, parent and focus listeners on to its owning
 * SerialField, so code that treats it as an ObjectHolder or as a component acts on the owner.
 */
package app.sales;

import java.awt.Container;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import lib.util.ObjectHolder;

class OwnerTextField extends JTextField implements ObjectHolder {

    final SerialField owner;

    OwnerTextField(SerialField owner) {

        this.owner = owner;
    }

    @Override
    public Object getObject() {

        // Reads and writes go through SerialField's static helpers with the owner, not through
        // this field's own text.
        return SerialField.readValue(owner);
    }

    @Override
    public void setObject(Object obj) {

        SerialField.writeValue(owner, obj);
    }

    @Override
    public void selectAll() {

        owner.selectAll();
    }

    @Override
    public Container getParent() {

        return owner == null ? super.getParent() : owner.getParent();
    }

    @Override
    public void addFocusListener(FocusListener listener) {

        // JTextField's constructor calls this and getParent before owner is set.
        if (owner == null) super.addFocusListener(listener);
        else owner.addFocusListener(listener);
    }
}
