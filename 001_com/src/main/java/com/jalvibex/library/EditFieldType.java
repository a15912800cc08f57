/*
 * Sorts a view into one of four editing kinds, with the container flag taking precedence over the
 * view's own type.
 */
package com.jalvibex.library;

import android.view.View;
import android.widget.EditText;

enum EditFieldType {
    None,
    GeneralEdit,
    PasswordEdit,
    EditContainer;

    static EditFieldType classify(View view, boolean isEditContainer) {
        if (isEditContainer) {
            return EditContainer;
        }

        if (view instanceof EditText) {
            EditText edit = (EditText)view;
            // number password, text password and web password input variations
            if (NumericUtils.hasAllFlags(edit.getInputType(), 16)
                    || NumericUtils.hasAllFlags(edit.getInputType(), 128)
                    || NumericUtils.hasAllFlags(edit.getInputType(), 224)) {
                return PasswordEdit;
            } else {
                return GeneralEdit;
            }
        }

        return None;
    }
}
