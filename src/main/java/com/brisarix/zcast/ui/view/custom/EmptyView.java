/*
 * A LinearLayout that shows an empty or error state built from error_view: an image tinted light
 * gray, a title, a message and a retry button that starts hidden. Callers fill it through setters
 * and switch it with show and hide. Button clicks go to an optional listener.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisarix.zcast.R;

public class EmptyView extends LinearLayout implements View.OnClickListener {

    private ImageView mImage;
    private TextView mMessage;
    private CustomButton mButton;
    private TextView mTitle;

    /**
     * May stay null, and then button clicks are ignored.
     */
    private EmptyViewClickListener mEmptyViewClickListener;

    /**
     * Read once in the constructor and reused by setImage, so every image gets the same gray.
     */
    private int mImageTint;

    public EmptyView(Context context) {
        // The shorter constructors pass through to the three-argument one, so the setup below runs
        // exactly once whichever constructor is used.
        this(context, null);
    }//EmptyView()

    public EmptyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }//EmptyView()

    public EmptyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as the root attaches the layout's views as children of this view, so the
        // returned view is this view and the lookups search those children.
        View errorView = LayoutInflater.from(context).inflate(R.layout.error_view, this);
        mTitle = (TextView) errorView.findViewById(R.id.error_title);
        mMessage = (TextView) errorView.findViewById(R.id.error_message);
        mImage = (ImageView) errorView.findViewById(R.id.error_image);
        mButton = (CustomButton) errorView.findViewById(R.id.retry_button);

        mImageTint = ContextCompat.getColor(context, R.color.light_gray);
        mImage.setColorFilter(mImageTint);

        // The button stays hidden until showButton(true) is called.
        mButton.setVisibility(GONE);
        mButton.setOnClickListener(this);
    }//EmptyView()

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }//setMessage()

    public void setImage(int resDrawable) {
        mImage.setImageResource(resDrawable);
        // Sets the tint again after swapping the drawable, so each new image stays the same gray.
        mImage.setColorFilter(mImageTint);
    }//setImage()

    public void showButton(boolean show) {
        mButton.setVisibility(show ? VISIBLE : GONE);
    }//showButton()

    public void showMessage(boolean show) {
        mMessage.setVisibility(show ? VISIBLE : GONE);
    }

    public void setButtonText(String text) {
        mButton.setText(text);
    }//setButtonText()

    public void setButtonClickListener(EmptyViewClickListener emptyViewClickListener) {
        mEmptyViewClickListener = emptyViewClickListener;
    }//setButtonClickListener()

    /**
     * GONE also removes the view from layout space, unlike INVISIBLE.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (mEmptyViewClickListener != null) {
            mEmptyViewClickListener.onEmptyViewButtonClicked(v);
        }
    }//onClick()

    public interface EmptyViewClickListener {
        void onEmptyViewButtonClicked(View v);
    }//EmptyViewClickListener
}//EmptyView
