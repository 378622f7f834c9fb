/*
 * Lets the user pick an .opml file, lists the feeds it contains, and asks the feed manager to
 * import the ones the user selected. The chosen file arrives through the FileChooser callback and
 * is parsed by OPMLReader into mOPMLItems. That list is created once in onCreate and is the same
 * instance handed to OPMLAdapter, so later files are applied by clearing and refilling it and then
 * notifying the adapter. The import button passes the adapter's selected items to FeedMgr and
 * shows a dialog whose button moves the host's intro flow to its next page.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.parsing.OPMLReader;
import com.brisarix.zcast.ui.adapters.OPMLAdapter;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.FileChooser;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.view.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles clicks for the next, select-file, select-all and import buttons, and receives the picked
 * file from FileChooser through fileSelected.
 */
@SuppressWarnings("WeakerAccess")
public class InitSettingsOPMLImportFragment extends Fragment
        implements View.OnClickListener, FileChooser.FileSelectedListener{

    private static final String TAG = InitSettingsOPMLImportFragment.class.getSimpleName();

    /**
     * Created lazily by setupAdapter on the first successfully read file, so it stays null until
     * then.
     */
    protected OPMLAdapter mOPMLAdapter;
    /**
     * The adapter keeps a reference to this exact list, so it is only ever mutated in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    protected ArrayList<OPMLItem> mOPMLItems;

    protected TextView mImportButton;
    private View mBottomBar;
    protected TextView mSelectAll;
    protected View mSelectFileView;
    protected RecyclerView mRecyclerView;
    protected View mEmptyView;
    protected View mOPMLListView;

    private Context mContext;
    private IntroPageSwitchListener mPageSwitchListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Built before any view exists so that fileSelected and setAllSelected can always clear,
        // fill or iterate it.
        mOPMLItems = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.init_settings_opml_import_fragment, container, false);

        mSelectFileView = view.findViewById(R.id.select_file_button);
        mSelectFileView.setOnClickListener(this);
        mOPMLListView = view.findViewById(R.id.content);
        mEmptyView = view.findViewById(R.id.empty_view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.opmlRecycler);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        mSelectAll = (TextView) view.findViewById(R.id.selectAllButton);
        mSelectAll.setOnClickListener(this);
        mImportButton = (TextView) view.findViewById(R.id.importOpmlButton);
        mImportButton.setOnClickListener(this);
        // The button text is set in code each time the view is inflated.
        mImportButton.setText("IMPORT");

        // Read by setupAdapter, which animates its translationY back to 0 once the list has items.
        mBottomBar = view.findViewById(R.id.foreground_view);

        view.findViewById(R.id.next_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The listener is picked up on resume, so it stays null until the first resume and
        // whenever the host activity does not implement the interface; both next-page paths check
        // for null.
        if (getActivity() instanceof IntroPageSwitchListener) {
            mPageSwitchListener = (IntroPageSwitchListener) getActivity();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                if (mPageSwitchListener != null) {
                    mPageSwitchListener.switchToNextPage();
                }
                break;
            case R.id.select_file_button:
                showFileChooserDialog();
                break;
            case R.id.selectAllButton:
                setAllSelected();
                break;
            case R.id.importOpmlButton:
                ArrayList<OPMLItem> toBeImported = mOPMLAdapter.getSelected();
                // An empty selection only shows a toast and does not reach the feed manager.
                if (toBeImported.size() > 0) {
                    processSelectedFeeds(toBeImported);
                } else {
                    Helper.makeShortToast(getActivity(), "No Feed Selected");
                }
                break;
        }
    }

    /**
     * Marks every item selected and never clears selections, so repeated clicks leave everything
     * selected. The flags are set on the shared list items, which the adapter renders after
     * notifyDataSetChanged. It does nothing before a file has produced an adapter or when the list
     * is empty.
     */
    protected void setAllSelected() {
        if (mOPMLAdapter != null) {
            if (mOPMLItems != null && mOPMLItems.size() > 0) {
                for (OPMLItem item : mOPMLItems) item.setSelected(true);
                mOPMLAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Queues the import with FeedMgr and then shows the closing dialog straight away, whatever
     * that request later does.
     */
    protected void processSelectedFeeds(ArrayList<OPMLItem> selectedFeeds) {
        FeedMgr.get().requestOPMLImport(getActivity(), selectedFeeds);
        showCloseDialog();
    }

    /**
     * Only the positive button is shown; pressing it dismisses the dialog and advances the intro
     * flow when a listener is present.
     */
    private void showCloseDialog(){
        getString(R.string.opml_import_msg);
        QuestionDialog.newInstance("Downloading ", "You can keep on using the app while feeds are " +
                "being downloaded in background and will appear in your subscription list once they are downloaded.")
                .setPositiveButtonText("Okay")
                .setShowNegativeButton(false)
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {

                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        if (mPageSwitchListener != null) {
                            mPageSwitchListener.switchToNextPage();
                        }
                    }
                }).show(getFragmentManager());
    }

    /**
     * The chooser is limited to the "opml" extension and reports the picked file back through this
     * fragment's fileSelected.
     */
    private void showFileChooserDialog() {
        FileChooser fileChooser = new FileChooser(getActivity());
        fileChooser.setExtension("opml");
        fileChooser.setFileListener(this);
        fileChooser.showDialog();
    }

    @Override
    public void fileSelected(File file) {
        try {
            // Items from a previously chosen file are dropped once the new file is read, so a file
            // that fails keeps them. Each file replaces the list rather than merging into it.
            ArrayList<OPMLItem> opmlItems = new OPMLReader(getActivity()).readDocument(file);
            mOPMLItems.clear();
            mOPMLItems.addAll(opmlItems);
            Log.i("OPML Parser", "RSS url size: " + mOPMLItems.size());
            // setupAdapter runs first so the adapter exists and has been notified before the list
            // area is made visible.
            setupAdapter();
            showOPMLListUI();
        } catch (Exception e) {
            e.printStackTrace();
            String error = Helper.getErrorMessage(e);
            Helper.makeShortToast(getActivity(), "Failed to import file " + error);
        }
    }

    protected void showOPMLListUI() {
        // The buttons are only enabled when there is at least one item; with zero items the list
        // area is still shown, but the buttons keep whatever state they had.
        if (mOPMLItems.size() > 0) {
            mImportButton.setEnabled(true);
            mSelectAll.setEnabled(true);
        }
        mEmptyView.setVisibility(View.GONE);
        mOPMLListView.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter is created once, bound to the shared list; later calls only notify it. For
     * example, a first file with 12 items creates the adapter, hides the select-file button and
     * slides the bottom bar in. A later file with 0 items only notifies the adapter and shows the
     * select-file button again.
     */
    protected void setupAdapter(){
        if(mOPMLAdapter == null){
            mOPMLAdapter = new OPMLAdapter(getActivity(), mOPMLItems);
            mRecyclerView.setAdapter(mOPMLAdapter);
        }else {
            mOPMLAdapter.notifyDataSetChanged();
        }

        if(mOPMLAdapter.getItemCount() > 0){
            mSelectFileView.setVisibility(View.GONE);
            mBottomBar.animate().translationY(0).start();
        }else {
            mSelectFileView.setVisibility(View.VISIBLE);
        }
    }
}
