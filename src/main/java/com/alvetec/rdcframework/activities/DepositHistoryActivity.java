/*
 * Shows the user's deposit history as a themed list with a toolbar, a loading or empty label,
 * pull-to-refresh and swipe-to-delete. The order of steps in onCreate matters. The empty label
 * must be found before the adapter is built, because the adapter's constructor writes to it. The
 * adapter must exist before the view model's observer and the swipe callback use it. The adapter
 * and SwipeToDeleteCallback read this activity's package-visible fields for the label, the list,
 * the refresh layout and the view model. Leaving the screen clears PDF downloads held by the
 * network queue.
 */
package com.alvetec.rdcframework.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.viewmodel.DepositHistoryViewModel;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

public class DepositHistoryActivity extends AppCompatActivity {
    protected UISchema mSchema;
    /**
     * Always this same instance, so lambdas and helper classes can use it as a context.
     */
    protected DepositHistoryActivity mContext;
    /**
     * Package-visible so the swipe callback can turn refresh off while an undo is pending.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    AppCompatTextView mListEmptyView;
    protected RecyclerView mRecyclerView;
    DepositHistoryViewModel mHistoryViewModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        DepositModel.setApplicationContext(this);
        mSchema = UISchema.sharedInstance();

        // setTheme only takes effect before the layout is inflated, so this must stay ahead of
        // setContentView. A non-positive id keeps the manifest theme.
        if (mSchema.themeResourceId > 0) {
            setTheme(mSchema.themeResourceId);
        }
        setContentView(R.layout.rdc_activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        VIPViewUtils.setToolbarSchema(this, toolbar);
        mContext.setTitle(mContext.getResources().getString(R.string.rdc_deposit_history));

        mListEmptyView = findViewById(R.id.labelEmpty);
        mListEmptyView.setTextColor(mSchema.getColorTextSecondary(mContext));

        mRecyclerView = findViewById(R.id.listDeposits);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        // Built only after mListEmptyView is assigned, because the constructor's row-count logic
        // sets the loading text on that label.
        DepositHistoryListAdapter adapter = new DepositHistoryListAdapter(this, mContext);
        mRecyclerView.setAdapter(adapter);

        mHistoryViewModel = new ViewModelProvider(this).get(DepositHistoryViewModel.class);
        // Each emitted list goes to swapHistory, which compares it with the current list by
        // deposit id.
        mHistoryViewModel.getDepositHistory().observe(this, deposits -> {
            adapter.notifyDataSetChanged();
            adapter.swapHistory(deposits);
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this, adapter, getApplicationContext()));
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mSwipeRefreshLayout = findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setColorSchemeColors(mSchema.getColorOnPrimary(mContext));
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(mSchema.getColorPrimary(mContext));
        // Pulling down asks the view model to reload the history, and the refresh layout is passed
        // along with the request.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mHistoryViewModel.fetchHistory(mSwipeRefreshLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here; the only action bar control used is the up arrow enabled in
        // onCreate.
        return true;
    }

    @Override
    protected void onDestroy() {
        NetworkQueue.getInstance().cleanupPDFDownloads();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes this screen rather than navigating to a parent screen.
            finish();
            return true;
        }

        return false;
    }
}
