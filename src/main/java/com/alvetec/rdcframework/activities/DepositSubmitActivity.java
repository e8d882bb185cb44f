package com.alvetec.rdcframework.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

/**
 * DepositSubmitActivity handles the display of the deposit submission process.
 */
public class DepositSubmitActivity extends AppCompatActivity 
{
	/**
	 * Only finished submissions allow leaving; the close item appears once processing ends.
	 */
	DepositSubmitActivity			mContext;
	DepositSubmitActivity$SubmitListAdapter mAdapterSubmit;
    Deposit							mDeposit;
	DepositModel 					mModel;

	boolean							mDepositIsProcessing;
	boolean							mDepositSuccessful;
	String							mDepositDisposition 		= null;
	long							mDepositId 					= 0;
	String							mDepositDispositionMessage 	= null;
	String							mSubmitError 				= null;

	/**
	 * onClose
	 *
	 *    triggered by the close menu item
	 */
	private void onClose()
	{
		finish();
	}

    @Override
	public void onBackPressed()
    {
        // Back is ignored while the commit is in progress.
        if(mDepositIsProcessing)return;
        
        super.onBackPressed();
    }

	/**
	 * These callbacks update state fields first, then post the UI refresh to the main thread,
	 * where the adapter reads those fields.
	 */
	final NetworkQueue.NetworkQueueCallback submitCallback = new NetworkQueue.NetworkQueueCallback() 
	{
		public void onError(Exception error)
		{
			mDepositIsProcessing = false;
			mSubmitError 		 = error.getMessage();
			
			AppExecutors.getInstance().mainThread().execute(new Runnable()
			{
				@Override
				public void run() 
				{
					mContext.setTitle(mContext.getResources().getString(R.string.rdc_error));
					mAdapterSubmit.setRowCount();
					mAdapterSubmit.notifyDataSetChanged();
					mContext.invalidateOptionsMenu();
				}
			});
		}

        public void onSuccess()
		{
			mDepositIsProcessing = false;
			// A depositId of 0 counts as a failure even though the callback reported success.
			if(mModel.depositId != 0)
			{
				mDepositSuccessful			= true;
				mDepositId 					= mModel.depositId;
				mDepositDisposition 		= mModel.depositDisposition;
				mDepositDispositionMessage	= mModel.depositDispositionMessage;
			}
			
			AppExecutors.getInstance().mainThread().execute(new Runnable()
			{
				@Override
				public void run() 
				{
					if(mDepositSuccessful)
                    {
                        mContext.setTitle(mContext.getResources().getString(R.string.rdc_processed));
                        // The local deposit is deleted only after a nonzero deposit id, and result
                        // 1 tells the caller it went through.
                        mModel.deleteDeposit(mDeposit);
                        setResult(1);
                    }
                    else
                    {
					    mContext.setTitle(mContext.getResources().getString(R.string.rdc_error));
                    }
					mAdapterSubmit.setRowCount();
					mAdapterSubmit.notifyDataSetChanged();
					mContext.invalidateOptionsMenu();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.mContext = this;
		
		DepositModel.setApplicationContext(this);
		mModel = DepositModel.sharedInstance();
		UISchema schema	= UISchema.sharedInstance();

		if(schema.themeResourceId > 0)
		{
			setTheme	(schema.themeResourceId);
		}

		mDepositIsProcessing = true;
		mDepositSuccessful	 = false;

		// Result 0 stays in effect unless a successful commit replaces it.
		setResult(0);
		setContentView(R.layout.rdc_activity_deposit_submit);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (null != getSupportActionBar()) 
		{
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		VIPViewUtils.setToolbarSchema(this, toolbar);

		mContext.setTitle		(getResources().getString(R.string.rdc_processing));
		toolbar.setBackgroundColor(schema.getColorPrimary(mContext));

		final RelativeLayout rvLayoutView = (RelativeLayout) findViewById(R.id.layoutView);

		//---[RecyclerView]-----------------------------------------------------------------------------------------

		final RecyclerView rvSubmit = (RecyclerView) findViewById(R.id.listDepositSubmit);
		rvSubmit.setLayoutManager	(new LinearLayoutManager(mContext));
		rvSubmit.setAdapter			(mAdapterSubmit = new DepositSubmitActivity$SubmitListAdapter(this, mContext));


        //---[DepositLiveData]-----------------------------------------------------------------------------------------
        
        final DepositViewModel model = new ViewModelProvider(this).get(DepositViewModel.class);

        model.getDeposit().observe(this, new Observer<Deposit>()
		{
			@Override
			public void onChanged(@Nullable final Deposit deposit) 
			{
				if(deposit != null)
                {
                    // The observer detaches on the first non-null deposit, so the commit is sent
                    // only once per observer.
                    model.getDeposit().removeObserver(this);

                    mDeposit = deposit;
					
					NetworkQueue.getInstance().sendDepositCommit(deposit, submitCallback);        
				}
			}
		});
	}

	//==[OptionsMenu]==================================================================================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(!mDepositIsProcessing)
		{
			UISchema schema	= UISchema.sharedInstance();
			// Item id 1103 is matched in onOptionsItemSelected.
			MenuItem mCloseMenuItem = menu.add(Menu.NONE, 1103, Menu.NONE, getResources().getString(R.string.rdc_close));

			if(schema.hasBarButtonColor())
			{
				mCloseMenuItem.setIcon(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_close, schema.getColorBarButton(mContext)));    
			}
			else
			{
				mCloseMenuItem.setIcon(R.drawable.rdc_close);    
			}
			mCloseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) 
	{
		final int nID = item.getItemId();

        if (nID == 1103)
        {
            onClose();

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);            
        }
    }    
}
