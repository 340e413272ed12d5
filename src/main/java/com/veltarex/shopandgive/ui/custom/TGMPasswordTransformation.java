/*
 * Replaces what a password field shows with asterisks of the same length, while the text it hides
 * is left as it is.
 */
package com.veltarex.shopandgive.ui.custom;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Masks every character of a password with an asterisk.
 */
public class TGMPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        // Reads source on every call rather than copying it, so length follows the field as the
        // user types and every index reads as an asterisk.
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
                // For start 2 and end 5 this gives three asterisks, a new string each time.
                return mask(end - start);
            }

            @Override
            public String toString() {
                return mask(length());
            }
        };
    }

    private static String mask(int length) {
        char[] stars = new char[length];
        Arrays.fill(stars, '*');
        return new String(stars);
    }
}
