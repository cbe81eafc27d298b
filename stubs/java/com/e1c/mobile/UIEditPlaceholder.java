// Placeholder for the project's own text field, src/main/java/com/e1c/mobile/UIEdit.java, which is still
// on the not-yet-compiling list: UIView's desktop asks whether the focused view is one. The file has
// another name because that list's exclude would leave out a UIEdit.java here too. Delete this file
// when UIEdit.java comes off the list.
package com.e1c.mobile;

import android.content.Context;
import android.widget.EditText;

class UIEdit extends EditText {
    UIEdit(Context context) {
        super(context);
    }
}
