/*
 * Shows the progress and outcome of committing one deposit. onCreate marks the deposit as
 * processing and observes DepositViewModel. On the first non-null deposit, it sends the commit
 * through NetworkQueue with submitCallback. The callback records the outcome in the activity's
 * fields and then, on the main thread, updates the title, resizes and refreshes the list, and
 * rebuilds the menu. SubmitListAdapter reads those same fields to draw a status row, a detail row
 * once processing ends, and a footer. Back navigation and the close item stay unavailable until
 * processing is over.
 */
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
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvetec.rdcframework.views.VIPViewHolder;
import java.util.Locale;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * DepositSubmitActivity handles the display of the deposit submission process.
 */
public class DepositSubmitActivity extends AppCompatActivity 
{
	/**
	 * Points to this activity; used by the callback's runnables and by the adapter.
	 */
	DepositSubmitActivity			mContext;
	SubmitListAdapter mAdapterSubmit;
    /**
     * Deposit delivered by the view model, kept so it can be deleted from DepositModel after a
     * successful commit.
     */
    Deposit							mDeposit;
	DepositModel 					mModel;

	/**
	 * True from onCreate until either callback fires; while true, back is ignored, the close item
	 * is hidden and the list has two rows.
	 */
	boolean							mDepositIsProcessing;
	/**
	 * Set only in onSuccess, when the model reports a nonzero deposit id.
	 */
	boolean							mDepositSuccessful;
	String							mDepositDisposition 		= null;
	long							mDepositId 					= 0;
	String							mDepositDispositionMessage 	= null;
	/**
	 * Message of the exception passed to onError; the detail row shows it as a bullet.
	 */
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
        // Back is ignored while the commit is in flight.
        if(mDepositIsProcessing)return;
        
        super.onBackPressed();
    }

	/**
	 * The callbacks update fields directly and post all view work to the main-thread executor.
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
					// Processing is now false, so the row count grows from 2 to 3 for the detail
					// row before the adapter is refreshed.
					mAdapterSubmit.setRowCount();
					mAdapterSubmit.notifyDataSetChanged();
					// Rebuilds the menu so the close item appears now that processing is over.
					mContext.invalidateOptionsMenu();
				}
			});
		}

        public void onSuccess()
		{
			mDepositIsProcessing = false;
			// A depositId of 0 counts as failure: the success fields stay unset and the error
			// title is shown.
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
                        // On success the stored deposit is removed from the model, and the result
                        // becomes RESULT_FIRST_USER instead of the RESULT_CANCELED set in
                        // onCreate.
                        mModel.deleteDeposit(mDeposit);
                        setResult(RESULT_FIRST_USER);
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
		
		// The application context is handed to DepositModel before its shared instance is fetched.
		DepositModel.setApplicationContext(this);
		mModel = DepositModel.sharedInstance();
		UISchema schema	= UISchema.sharedInstance();

		// The theme is applied before setContentView so the inflated layout uses it.
		if(schema.themeResourceId > 0)
		{
			setTheme	(schema.themeResourceId);
		}

		// Set before the adapter is created so its first row count is 2.
		mDepositIsProcessing = true;
		mDepositSuccessful	 = false;

		// The activity returns this result unless a successful commit replaces it.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.rdc_activity_deposit_submit);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (null != getSupportActionBar()) 
		{
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		VIPViewUtils.setToolbarSchema(this, toolbar);

		mContext.setTitle		(getResources().getString(R.string.rdc_processing));
		toolbar.setBackgroundColor(schema.getColorPrimary(mContext));

		final RelativeLayout rvLayoutView = findViewById(R.id.layoutView);

		//---[RecyclerView]-----------------------------------------------------------------------------------------

		final RecyclerView rvSubmit = findViewById(R.id.listDepositSubmit);
		rvSubmit.setLayoutManager	(new LinearLayoutManager(mContext));
		rvSubmit.setAdapter			(mAdapterSubmit = new SubmitListAdapter(this, mContext));


        //---[DepositLiveData]-----------------------------------------------------------------------------------------
        
        final DepositViewModel model = new ViewModelProvider(this).get(DepositViewModel.class);

        // The commit is sent once, because the observer removes itself on the first non-null
        // deposit; later LiveData changes do not resend it.
        model.getDeposit().observe(this, new Observer<Deposit>()
		{
			@Override
			public void onChanged(@Nullable final Deposit deposit) 
			{
				if(deposit != null)
                {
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
		// The close item is added only after processing ends; the callbacks call
		// invalidateOptionsMenu so the menu is rebuilt then.
		if(!mDepositIsProcessing)
		{
			UISchema schema	= UISchema.sharedInstance();
			// Item id 1103 must match the check in onOptionsItemSelected.
			MenuItem closeMenuItem = menu.add(Menu.NONE, 1103, Menu.NONE, getResources().getString(R.string.rdc_close));

			if(schema.hasBarButtonColor())
			{
				closeMenuItem.setIcon(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_close, schema.getColorBarButton(mContext)));    
			}
			else
			{
				closeMenuItem.setIcon(R.drawable.rdc_close);    
			}
			closeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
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

	/**
	 * Holds no data of its own and reads the activity's state fields; after they change, call
	 * setRowCount and notify the adapter.
	 */
	static class SubmitListAdapter extends RecyclerView.Adapter 
	{
	    final DepositSubmitActivity activity;
	    private int		mRows = 0;
    
	    SubmitListAdapter(DepositSubmitActivity activity, Context context)
	    {
	        super();
        
	        this.activity = activity;

	        setRowCount();
	    }

	    @Override
	    public int getItemCount()
	    {
	        return mRows;
	    }

	    @Override
	    public int getItemViewType(final int position)
	    {
	        int row = -1;

	        // The last row is always the footer (type 2). With 2 rows, position 0 is the status
	        // row and position 1 the footer. With 3 rows, the order is status, detail, footer. Any
	        // other position gives -1, which onCreateViewHolder rejects.
	        if (position == mRows - 1)
	        {
	            row = 2;
	        }
	        else if (position == 0)
	        {
	            row = 0;
	        }
	        else if (position == 1)
	        {
	            row = 1;
	        }

	        return row;
	    }

	    @Override
	    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position)
	    {
	        Spanned sb = null;
	        TextView viewLabel = null;

	        switch (viewHolder.getItemViewType())
	        {
	            case 0:
	            {
	                final ViewHolderSpinnerImageLabel vh = (ViewHolderSpinnerImageLabel) viewHolder;

	                // While processing, the spinner replaces the icon and the label reads the
	                // processing string in bold.
	                if (activity.mDepositIsProcessing)
	                {
	                    vh.mSpinner.setVisibility(View.VISIBLE);
	                    vh.mImageIcon.setVisibility(View.INVISIBLE);
	                    final SpannableString bold = new SpannableString(activity.mContext.getResources().getString(R.string.rdc_processing));
	                    bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
	                    sb = bold;
	                    viewLabel = vh.mTextLabel;
	                }
	                else
	                {
	                    vh.mSpinner.setVisibility(View.INVISIBLE);
	                    vh.mImageIcon.setVisibility(View.VISIBLE);

	                    if (activity.mDepositSuccessful)
	                    {
	                        // Known dispositions get a tinted check icon and an animation: success
	                        // color for Accepted and warning color for Held for Review, compared
	                        // ignoring case. Any other disposition keeps the layout's icon.
	                        if (activity.mDepositDisposition.equalsIgnoreCase("Accepted"))
	                        {
	                            vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
	                                    R.drawable.rdc_check_circle,
	                                    UISchema.sharedInstance().getColorSuccess(activity.mContext)));
	                            VIPViewUtils.scaleAndRotateAnimation(vh.mImageIcon, 0, 1);
	                        }
	                        else if (activity.mDepositDisposition.equalsIgnoreCase("Held for Review"))
	                        {
	                            vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
	                                    R.drawable.rdc_check_circle,
	                                    UISchema.sharedInstance().getColorWarning(activity.mContext)));
	                            VIPViewUtils.scaleAndRotateAnimation(vh.mImageIcon, 0, 1);
	                        }

	                        // The label shows the disposition text itself in bold.
	                        final SpannableString bold = new SpannableString(activity.mDepositDisposition);
	                        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
	                        sb = bold;
	                        viewLabel = vh.mTextLabel;
	                    }
	                    else
	                    {
	                        // Failure covers both onError and a success callback that reported
	                        // depositId 0.
	                        vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
	                                R.drawable.rdc_stop,
	                                UISchema.sharedInstance().getColorError(activity.mContext)));
	                        final SpannableString bold = new SpannableString(activity.mContext.getResources().getString(R.string.rdc_error));
	                        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
	                        sb = bold;
	                        viewLabel = vh.mTextLabel;
	                    }
	                }
	            }
	            break;

	            case 1:
	            {
	                final VIPViewHolder.ViewHolderLabel vh = (VIPViewHolder.ViewHolderLabel) viewHolder;

	                if (activity.mDepositSuccessful)
	                {
	                    final StringBuilder errors = new StringBuilder();
	                    // For example, id 4521 gives the line "Deposit reference #4521", followed
	                    // by the disposition message as an HTML paragraph.
	                    errors.append(String.format(Locale.US, "Deposit reference #%d", activity.mDepositId));
	                    errors.append("<p>");
	                    errors.append(activity.mDepositDispositionMessage);
	                    errors.append("</p>");
	                    sb = Html.fromHtml(errors.toString());
	                }
	                else
	                {
	                    final StringBuilder errors = new StringBuilder();
	                    // With no error message the HTML is empty, so the row shows no text.
	                    if (activity.mSubmitError != null)
	                    {
	                        final String bullet = "&#8226; %s<br/>";

	                        // Produces an HTML bullet, the message and a line break.
	                        errors.append(String.format(bullet, activity.mSubmitError));
	                    }
	                    sb = Html.fromHtml(errors.toString());
	                }
	                viewLabel = vh.mTextLabel;
	            }
	            break;
	        }

	        // Footer rows set no label, so nothing is written for type 2.
	        if (viewLabel != null)
	        {
	            viewLabel.setText(sb);
	        }
	    }

	    @Override
	    @NonNull
	    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
	                                                      final int viewType)
	    {
	        RecyclerView.ViewHolder vh = null;

	        switch (viewType)
	        {
	            case 0:
	            {
	                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_row_spinner_icon_label, parent, false);
	                // No click handler is passed, so taps on the status row do nothing.
	                vh = new ViewHolderSpinnerImageLabel(view, null);
	            }
	            break;

	            case 1:
	            {
	                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_row_text, parent, false);
	                vh = new VIPViewHolder.ViewHolderLabel(view);
	            }
	            break;

	            case 2:
	            {
	                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_footer, parent, false);
	                vh = new VIPViewHolder.ViewHolderFooterWatermark(view);
	            }
	            break;

	            default:
	            {
	                throw new IllegalArgumentException("unexpected viewType: " + viewType);
	            }
	        }

	        return vh;
	    }

	    void setRowCount()
	    {
	        // Two rows (status, footer) while processing, and three (status, detail, footer)
	        // afterwards.
	        mRows = activity.mDepositIsProcessing ? 2 : 3;
	    }
	}

	/**
	 * Status row with a spinner, an icon and a label; onBindViewHolder decides whether the spinner
	 * or the icon is visible.
	 */
	static class ViewHolderSpinnerImageLabel extends RecyclerView.ViewHolder implements View.OnClickListener
	{
	    public final ProgressBar mSpinner;
	    public final ImageView mImageIcon;
	    public final TextView mTextLabel;

	    final VIPViewHolder.IViewHolderClickHandler mListener;

	    public ViewHolderSpinnerImageLabel(final View view,
	                                                             final VIPViewHolder.IViewHolderClickHandler clickHandler)
	    {
	        super(view);
	        mSpinner = view.findViewById(R.id.progressBar);
	        mImageIcon = view.findViewById(R.id.iconRow);
	        mTextLabel = view.findViewById(R.id.textLabel);
	        mListener = clickHandler;

	        view.setOnClickListener(this);
	    }

	    @Override
	    public void onClick(final View view)
	    {
	        // Guards against the null handler passed by onCreateViewHolder.
	        if (mListener != null)
	        {
	            mListener.onClick(view, getAdapterPosition());
	        }
	    }
	}
}
