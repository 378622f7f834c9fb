/*
 * A SearchView that sets the shared FontCache font and a gray text color on its own query field as
 * it is built.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brisarix.zcast.R;

public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
        applyCustomFont(context);
    }//CustomSearchView()

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }//CustomSearchView()

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }//CustomSearchView()

    private void applyCustomFont(Context context) {
        Typeface customFont = FontCache.getTypeface();

        // A null font means the system-font setting is active, and then the text color is left
        // alone as well, since both are set only inside this branch.
        if (customFont != null) {
            // Looks up the query text field inside the SearchView's inflated layout; if no such
            // view is found, nothing is changed.
            EditText searchBox = (EditText) findViewById(R.id.search_src_text);

            if (searchBox != null) {
                searchBox.setTypeface(customFont);
                searchBox.setTextColor(Color.GRAY);
            }
        }//if
    }//applyCustomFont()
}
