package com.veltarex.shopandgive.ui.custom;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks every character of a password with an asterisk.
 */
public class TGMPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }
        };
    }
}
