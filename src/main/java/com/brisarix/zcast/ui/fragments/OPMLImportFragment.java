/*
 * Lets the user pick an .opml file, parses it into OPMLItem rows shown in a RecyclerView, and
 * submits the chosen rows for import. The empty view's button opens the file chooser, and
 * fileSelected parses the picked file, refills the shared item list, refreshes the adapter and
 * enables the buttons. The import button then runs processSelectedFeeds, which drops URLs already
 * stored as feeds, hands the rest to FeedMgr and shows a dialog that finishes the host activity.
 * The texts and icon come from protected hooks, so a subclass can reword the screen without
 * touching the flow.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.parsing.OPMLReader;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.adapters.OPMLAdapter;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.FileChooser;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.view.DividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OPMLImportFragment extends BaseFragment implements FileChooser.FileSelectedListener,
                                                                View.OnClickListener {

    public static final String TAG = OPMLImportFragment.class.getName();

    protected EmptyView mEmptyView;
    protected RecyclerView mRecyclerView;
    /**
     * Created in onCreate and handed to the adapter once; it is cleared and refilled in place
     * rather than reassigned, so the adapter always sees the current entries.
     */
    protected ArrayList<OPMLItem> mOPMLItems;
    protected OPMLAdapter mOPMLAdapter;
    protected TextView mSelectAll;
    protected TextView mImportButton;

    /**
     * Slid to translationY 0 once at least one item is listed; nothing in this class moves it
     * back.
     */
    private View mBottomBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOPMLItems = new ArrayList<>();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.opml_import_fragment;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.opmlRecycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mSelectAll = (TextView) view.findViewById(R.id.selectAllButton);
        mSelectAll.setOnClickListener(this);
        mImportButton = (TextView) view.findViewById(R.id.importOpmlButton);
        mImportButton.setOnClickListener(this);
        mImportButton.setText(getActionButtonText());
        mBottomBar = view.findViewById(R.id.foreground_view);
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
        mEmptyView.setTitle(getEmptyViewTitle());
        mEmptyView.setMessage(getEmptyViewMessage());
        mEmptyView.setImage(getEmptyViewIcon());
        mEmptyView.setButtonText(getEmptyButtonText());
        mEmptyView.setButtonClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewButtonClicked(View v) {
                showFileChooserDialog();
            }
        });
        mEmptyView.showButton(showEmptyButton());
    }

    @NonNull
    protected String getEmptyButtonText() {
        return "SELECT FILE";
    }

    protected boolean showEmptyButton() {
        return true;
    }

    protected int getEmptyViewIcon() {
        return R.drawable.ic_arrow_downward_black_48dp;
    }

    protected String getEmptyViewMessage() {
        return "Select a file to start import.";
    }

    protected String getEmptyViewTitle() {
        return "OPML Import";
    }

    /**
     * The first call builds the adapter over mOPMLItems, and later calls only notify it, since the
     * list object stays the same. For example, a file with 3 outlines gives a count of 3, which
     * hides the empty view and slides the bar in; a count of 0 shows the empty view again.
     */
    protected void setupAdapter() {
        if (mOPMLAdapter == null) {
            mOPMLAdapter = new OPMLAdapter(getActivity(), mOPMLItems);
            mRecyclerView.setAdapter(mOPMLAdapter);
        } else {
            mOPMLAdapter.notifyDataSetChanged();
        }
        if (mOPMLAdapter.getItemCount() > 0 ) {
            mEmptyView.setVisibility(View.GONE);
            mBottomBar.animate().translationY(0).start();
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only files with the opml extension are offered, and the choice comes back through
     * fileSelected because this fragment is the listener.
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
            // Cleared after parsing so a second file replaces the earlier entries instead of
            // appending to them, and a file that fails keeps them.
            ArrayList<OPMLItem> opmlItems = new OPMLReader(getActivity()).readDocument(file);
            mOPMLItems.clear();
            mOPMLItems.addAll(opmlItems);
            Log.i("OPML Parser", "RSS url size: " + mOPMLItems.size());
            setupAdapter();
            enableButtons();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            String error = Helper.getErrorMessage(e);
            Helper.makeShortToast(getActivity(), "Failed to import file " + error);
        }
    }

    /**
     * This only enables the buttons; a later file with no entries does not disable them again.
     */
    protected void enableButtons() {
        if (mOPMLItems.size() > 0) {
            Helper.enableViews(mImportButton, mSelectAll);
        }
    }

    /**
     * The exclusion note is appended only when some selected feeds were skipped. The negative
     * button is hidden, so its handler stays empty, and the positive button dismisses the dialog
     * and finishes the host activity, ending the import screen.
     */
    private void showCloseDialog(int exclusionCount) {

        String import_message = getString(R.string.opml_import_msg);
        if ( exclusionCount > 0 ) {
            import_message += "\n\n"+"NOTE:"+" Excluding "+exclusionCount+" feeds because they are already in you subscription list.";
        }

        QuestionDialog.newInstance("Downloading ", import_message)
                .setPositiveButtonText("Okay")
                .setShowNegativeButton(false)
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {

            }

            @Override
            public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                getActivity().finish();
            }
        }).show(getFragmentManager());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.selectAllButton:
                setAllSelected();
                break;
            case R.id.importOpmlButton:
                // The adapter's own selection state decides what is imported, not mOPMLItems
                // directly.
                ArrayList<OPMLItem> selectedFeeds = mOPMLAdapter.getSelected();
                if (selectedFeeds.size() > 0) {
                    processSelectedFeeds(selectedFeeds);
                } else {
                    Helper.makeShortToast(getActivity(), "No Feed Selected");
                }
                break;
        }
    }

    /**
     * Each selected URL is compared by exact string equality with every stored feed's URL. For
     * example, if A, B and C are selected and B is already stored, A and C are submitted and
     * exclusionCount is 1. If every selection is already stored, nothing is requested and no
     * dialog appears.
     */
    protected void processSelectedFeeds(ArrayList<OPMLItem> selectedFeeds) {
        List<Feed> feeds = ProviderHelper.getAllFeeds(getActivity());
        List<OPMLItem> finalSubmissionList = new ArrayList<>();
        int exclusionCount = 0;
        for (OPMLItem opmlItem : selectedFeeds) {
            boolean alreadyAdded = false;
            for (Feed f : feeds) {
                if (opmlItem.getUrl().equals(f.getUrl())) {
                    exclusionCount++;
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                finalSubmissionList.add(opmlItem);
                Log.d(TAG, "Added " + opmlItem.getUrl()+" for import");
            }
        }
        if (finalSubmissionList.size() > 0) {
            FeedMgr.get().requestOPMLImport(getActivity(), finalSubmissionList);
            showCloseDialog(exclusionCount);
        }
    }

    protected String getActionButtonText() {
        return "IMPORT";
    }

    /**
     * Marks every item selected on the model objects and redraws the list; nothing here clears a
     * selection.
     */
    protected void setAllSelected() {
        if (mOPMLAdapter != null && mOPMLItems != null && mOPMLItems.size() > 0) {
            for (OPMLItem opmlItem : mOPMLItems) {
                opmlItem.setSelected(true);
            }
            mOPMLAdapter.notifyDataSetChanged();
        }
    }
}
