/*
 * Hosts a search fragment under a search box, choosing a grid fragment when the inflated layout
 * contains the tablet container and a list fragment otherwise, and seeding it with the query
 * passed in the QUERY_KEY extra. The search action, the clear button and the back button all act
 * on the same mSearchFragment field. Because of this, createFragmentOne must have run before any
 * of the listeners fire.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.fragments.BaseSearchFragment;
import com.brisarix.zcast.ui.fragments.SearchFragmentGrid;
import com.brisarix.zcast.ui.fragments.SearchFragmentList;

public class FeedsSearchActivity extends BaseSingleFragmentActivity {

    public static final String QUERY_KEY = "QUERY_KEY";
    private EditText mSearchQueryInput;
    /**
     * Assigned only in createFragmentOne; every listener set up in onCreate dereferences it.
     */
    private BaseSearchFragment mSearchFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.search_activity_phone;
    }

    @Override
    protected Fragment createFragmentOne() {
        // The view lookup depends on the layout already being set. A missing QUERY_KEY extra
        // yields null from getStringExtra, and that null is handed to newInstance unchanged.
        if (findViewById(R.id.search_tablet_container) != null) {
            mSearchFragment = SearchFragmentGrid.newInstance(getIntent().getStringExtra(QUERY_KEY));
        } else {
            mSearchFragment = SearchFragmentList.newInstance(getIntent().getStringExtra(QUERY_KEY));
        }
        return mSearchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSearchQueryInput = (EditText) findViewById(R.id.input_search_query);
        mSearchQueryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // event is null for plain IME actions, so it is checked before use. A hardware
                // search key or the IME search action both run the search. Any other action
                // returns false and is left to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    mSearchFragment.performSearch(mSearchQueryInput.getText().toString());
                    hideSoftKeyboard();
                    handled = true;
                }

                return handled;
            }
        });

        findViewById(R.id.clear_search_query_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchQueryInput.setText("");
                // After setText("") the text is empty, so this runs performSearch(""), and the
                // keyboard is then reopened for a new query.
                mSearchFragment.performSearch(mSearchQueryInput.getText().toString());
                showSoftKeyboard(mSearchQueryInput);
            }
        });

        findViewById(R.id.back_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
