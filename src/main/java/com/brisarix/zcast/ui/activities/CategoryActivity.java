/*
 * Shows one category passed in the "Category" extra: a header image loaded by Glide whose colors,
 * on API 21+, feed BaseActivity's palette handling, the category title, a back button that
 * finishes, and a grid or list fragment of its content. initUI runs inside BaseActivity.onCreate
 * before BaseSingleFragmentActivity adds the fragment, so both methods read the extra lazily into
 * the same field.
 */
package com.brisarix.zcast.ui.activities;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.fragments.CategoryGridFragment;
import com.brisarix.zcast.ui.fragments.CategoryListFragment;

public class CategoryActivity extends BaseSingleFragmentActivity {

    private CategoryItem mCategoryItem;

    @Override
    protected int getLayoutResId() {
        return R.layout.category_activity_phone;
    }

    @Override
    protected Fragment createFragmentOne() {

        if (mCategoryItem == null)
            mCategoryItem = (CategoryItem) getIntent().getSerializableExtra("Category");

        if (mCategoryItem != null) {
            // The tablet layout variant holds a main_content_tablet view, which selects the grid;
            // any other layout gets the list.
            if (findViewById(R.id.main_content_tablet) != null) {
                return CategoryGridFragment.newInstance(mCategoryItem);
            } else {
                return CategoryListFragment.newInstance(mCategoryItem);
            }
        }

        // With no category extra the fragment is null and addFragmentToView adds nothing.
        return null;
    }

    @Override
    protected void initUI() {

        super.initUI();

        if (mCategoryItem == null)
            mCategoryItem = (CategoryItem) getIntent().getSerializableExtra("Category");

        if (mCategoryItem != null) {

            ImageView headerImage = (ImageView) findViewById(R.id.category_picture);

            // The picture value is loaded as an Integer model and decoded as a bitmap so a Palette
            // can be built from it.
            Glide.with(this)
                    .load(Integer.valueOf(mCategoryItem.getPicture()))
                    .asBitmap()
                    .listener(new RequestListener<Integer, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Palette generation runs asynchronously and reports back to this
                                // activity's onGenerated.
                                Palette.from(resource).generate(CategoryActivity.this);
                            }
                            // Returning false lets Glide still put the bitmap into the header
                            // view.
                            return false;
                        }
                    })
                    .into(headerImage);

            TextView channelName = (TextView) findViewById(R.id.channel_name);

            channelName.setText(mCategoryItem.getTitle());

            findViewById(R.id.secondary_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
