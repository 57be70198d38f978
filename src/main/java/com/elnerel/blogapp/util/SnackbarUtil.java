/*
 * Builds Snackbars that stay on screen until dismissed and colours them by a numeric style code.
 */
package com.elnerel.blogapp.util;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.elnerel.blogapp.R;

/**
 * Class used to simplify creation of Snackbars.
 */
public class SnackbarUtil {
    /**
     * Colour ints passed straight to setBackgroundColor and setTextColor.
     */
    public static int colorWarning = 0xFFF44336;
    public static int colorInfo = 0xFF4CAF50;
    public static int colorDanger = 0xFF2195F3;
    public static int colorSuccess = 0xFFFFC107;

    /**
     * Creates a snackbar with the specified information.
     */
    public static Snackbar make(View view, String message, int style) {
        // LENGTH_INDEFINITE keeps the bar visible until the caller dismisses it or another
        // Snackbar replaces it.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        applyStyle(snackbar, style);
        return snackbar;
    }

    /**
     * Applies the appropriate color to the {@link Snackbar}.
     */
    private static void applyStyle(Snackbar snackbar, int style) {
        // Styles 1 to 3 change only the background, and style 4 also sets white text; any other
        // value keeps the default look.
        switch (style) {
            case 1:
                setBackground(snackbar, colorDanger);
                break;
            case 2:
                setBackground(snackbar, colorInfo);
                break;
            case 3:
                setBackground(snackbar, colorSuccess);
                break;
            case 4:
                setColors(snackbar, Color.WHITE, colorWarning);
                break;
        }
    }

    /**
     * Changes the {@link Snackbar} background color.
     */
    public static void setBackground(Snackbar snackbar, int color) {
        // The view is checked for null before it is coloured, and nothing happens if it is
        // missing.
        View view = snackbar.getView();
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Change the {@link Snackbar} background color and text color.
     */
    public static void setColors(Snackbar snackbar, int textColor, int backgroundColor) {
        View view = snackbar.getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
            // Looks up the design library's snackbar_text view inside the Snackbar layout in order
            // to colour its message.
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(textColor);
        }
    }

    /**
     * Update the {@link Snackbar} text
     */
    public static void setText(Snackbar snackbar, String message) {
        View view = snackbar.getView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setText(message);
        }
    }
}
