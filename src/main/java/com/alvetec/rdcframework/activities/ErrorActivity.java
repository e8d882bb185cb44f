/*
 * Shows the errors and warnings of one deposit item, chosen by an index passed in the intent.
 * onCreate applies the shared UISchema theme before inflating the layout, then observes the
 * DepositViewModel's deposit. On each update it builds a fresh ErrorListAdapter for that item, or
 * finishes when the deposit is null or the index is out of range. The adapter flattens the front
 * results and then the back results into parallel lists. In those lists a null code is a side
 * header showing that side's image, and every other entry is one result row.
 */
package com.alvetec.rdcframework.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.ResultsConverters;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;
import com.alvetec.rdcframework.views.BorderedImageView;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewHolder;
import com.alvetec.rdcframework.views.VIPViewUtils;

import java.util.ArrayList;

/**
 * Read-only list of the selected item's errors and warnings: for each side that has results, its
 * image followed by one row per result with icon, title and text.
 */
public class ErrorActivity extends AppCompatActivity {
    protected UISchema mSchema;
    protected RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DepositModel.setApplicationContext(this);
        mSchema = UISchema.sharedInstance();

        // setTheme must run before setContentView so the inflated views pick up the theme; a
        // non-positive id keeps the theme the activity already has.
        if (mSchema.themeResourceId > 0) {
            setTheme(mSchema.themeResourceId);
        }
        setContentView(R.layout.rdc_activity_errors);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        VIPViewUtils.setToolbarSchema(this, toolbar);
        setTitle(getResources().getString(R.string.rdc_error));

        mRecyclerView = findViewById(R.id.listErrors);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The index comes with the intent: a new view model here would start at item 0.
        final int index = getIntent().getIntExtra("com.alvetec.deposit.selectedItemIndex", 0);
        // With this activity as the lifecycle owner, updates stop when it is destroyed, and every
        // change rebuilds the rows from the item's current results.
        new ViewModelProvider(this).get(DepositViewModel.class).getDeposit().observe(this, deposit -> {
            if (deposit == null || index < 0 || index >= deposit.items.size()) {
                finish();
                return;
            }
            mRecyclerView.setAdapter(new ErrorListAdapter(deposit.items.get(index)));
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow only finishes, returning to the screen below; any other item returns false
        // so normal handling continues.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Rows hold a side flag and either no code (the side's image) or a result code.
     */
    class ErrorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final DepositItem mItem;
        /**
         * mSides and mCodes are parallel: entry i of each describes row i, so they are only ever
         * appended together.
         */
        final ArrayList<Boolean> mSides = new ArrayList<>();
        final ArrayList<String> mCodes = new ArrayList<>();

        ErrorListAdapter(DepositItem item) {
            mItem = item;
            // The front is added before the back, so its rows come first. For example, front
            // ["A","B"] and empty back give rows: front header, A, B, a count of 3.
            addSide(true, item.getImageResultsFront());
            addSide(false, item.getImageResultsBack());
        }

        private void addSide(boolean isFront, ArrayList<String> codes) {
            // A side with no results gets no header, so a side image appears only when it has
            // something to explain.
            if (codes.isEmpty()) return;
            mSides.add(isFront);
            mCodes.add(null);
            for (String code : codes) {
                mSides.add(isFront);
                mCodes.add(code);
            }
        }

        @Override
        public int getItemCount() {
            return mCodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a side header and 1 a result row; onCreateViewHolder and the casts in
            // onBindViewHolder rely on this mapping.
            return mCodes.get(position) == null ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0)
                return new VIPViewHolder.ErrorImgViewHolder(inflater.inflate(R.layout.rdc_list_error_image, parent, false));
            return new VIPViewHolder.ErrorInfoViewHolder(inflater.inflate(R.layout.rdc_list_error_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ErrorActivity context = ErrorActivity.this;
            final boolean isFront = mSides.get(position);
            final String code = mCodes.get(position);
            if (code == null) {
                final VIPViewHolder.ErrorImgViewHolder vh = (VIPViewHolder.ErrorImgViewHolder) holder;
                // A header exists only for a side with results, so a side with results but no
                // errors is bordered in the warning colour.
                final boolean hasErrors = isFront ? mItem.hasFrontErrors() : mItem.hasBackErrors();
                ((BorderedImageView) vh.myImage).setBorderColor(hasErrors ? mSchema.getColorError(context) : mSchema.getColorWarning(context));
                // The schema flag decides whether the header shows the colour or the
                // black-and-white image of that side.
                DepositItem.RDCImageType type = mSchema.showColorThumbs
                        ? (isFront ? DepositItem.RDCImageType.FRONTCOLOR : DepositItem.RDCImageType.BACKCOLOR)
                        : (isFront ? DepositItem.RDCImageType.FRONTBW : DepositItem.RDCImageType.BACKBW);
                DepositModel.sharedInstance().getBitmap(mItem, type, 0, bitmap -> vh.myImage.setImageBitmap(bitmap));
                return;
            }
            final VIPViewHolder.ErrorInfoViewHolder vh = (VIPViewHolder.ErrorInfoViewHolder) holder;
            // Warnings get a tinted caution icon and errors a tinted stop icon, each in the
            // matching schema colour.
            final boolean isWarning = ResultsConverters.isWarning(code);
            vh.mIcon.setImageDrawable(isWarning
                    ? VIPViewUtils.getTintedDrawable(context, R.drawable.rdc_caution, mSchema.getColorWarning(context))
                    : VIPViewUtils.getTintedDrawable(context, R.drawable.rdc_stop, mSchema.getColorError(context)));
            vh.mTitle.setText(ResultsConverters.getErrorTitle(context, isFront, code));
            vh.mTitle.setTextColor(mSchema.getColorTextPrimary(context));
            // The body string is HTML, so it is rendered through Html.fromHtml rather than set as
            // plain text.
            vh.mDescription.setText(Html.fromHtml(ResultsConverters.getErrorStringBody(context, mItem, isFront, code)));
            vh.mDescription.setTextColor(mSchema.getColorTextSecondary(context));
        }
    }
}
