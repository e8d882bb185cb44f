/*
 * Binds the deposit-account row of a RecyclerView: a spinner of deposit accounts, a deposit-limit
 * label, and a registration-status label with an info icon. The constructor wires the listeners
 * and two LiveData observers tied to the fragment's lifecycle. One observer locks the spinner
 * whenever the view model's selected item index is nonzero. The other rebuilds the spinner adapter
 * and reselects the saved account whenever the shared DepositModel's account list changes. A
 * chosen account is written back through DepositModel.setSelectedAccountIndex, and
 * updateUIFromModel reads that same shared model to restore the selection and pick the limit or
 * status text.
 */
package com.alvetec.rdcframework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.DepositFragmentInterface;
import com.alvetec.rdcframework.activities.RegistrationActivity;
import com.alvetec.rdcframework.model.AccountPickerAdapter;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ViewHolderDepositAccount extends RecyclerView.ViewHolder {

    private final DepositViewModel mViewModel;
    final Activity mContext;
    final AppCompatSpinner pickerAccount;
    private final AppCompatTextView labelLimit;
    private final AppCompatTextView labelRegistrationStatus;
    private final Group groupRegistrationStatus;

    public ViewHolderDepositAccount(Activity context, DepositFragmentInterface fragment, DepositViewModel model, View itemView) {
        super(itemView);

        DepositModel depositModel = DepositModel.sharedInstance();
        UISchema schema = UISchema.sharedInstance();

        mViewModel = model;
        mContext = context;

        pickerAccount = itemView.findViewById(R.id.pickerAccount);
        labelLimit = itemView.findViewById(R.id.labelDepositLimit);
        labelRegistrationStatus = itemView.findViewById(R.id.labelRegistrationStatus);
        ImageView iconRegistrationInfo = itemView.findViewById(R.id.iconRegistrationInfo);
        groupRegistrationStatus = itemView.findViewById(R.id.groupRegistrationStatus);

        // SRC_ATOP tints only the opaque pixels of the spinner background, so its shape stays and
        // only its colour changes.
        pickerAccount.getBackground().setColorFilter(schema.getColorValue(context), PorterDuff.Mode.SRC_ATOP);

        // The spinner gets entries here before any observer runs; the accounts observer installs a
        // fresh adapter on each later change.
        setAdapter(context);

        pickerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners can also fire this after a programmatic setSelection, so restoring a
                // saved account sends this event and stores the index again.
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.selectAccount);
                DepositModel sharedModel = DepositModel.sharedInstance();
                if (sharedModel.debugMode) {
                    Log.d("RDCFramework", String.format("ViewHolderDepositAccount: pickerAccount.setOnItemSelected=%d", position));
                }
                sharedModel.setSelectedAccountIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The status label and the info icon share one listener, so tapping either opens the same
        // registration screen.
        View.OnClickListener registrationClickListener = view -> {
            Intent intent = new Intent(context, RegistrationActivity.class);
            context.startActivity(intent);
        };
        labelRegistrationStatus.setOnClickListener(registrationClickListener);
        iconRegistrationInfo.setOnClickListener(registrationClickListener);
        iconRegistrationInfo.setColorFilter(schema.getColorAccent(context));

        labelLimit.setTextColor(schema.getColorTextSecondary(context));
        labelRegistrationStatus.setTextColor(schema.getColorTextSecondary(context));

        model.getSelectedItemIndex().observe(fragment, selectedItemIndex -> {
            // Any nonzero index locks the account choice, and only index 0 unlocks it. Child 0 is
            // the view showing the current selection; it is recoloured only when it is a TextView.
            if (selectedItemIndex != 0) {
                pickerAccount.setEnabled(false);
                if (pickerAccount.getChildAt(0) instanceof TextView) {
                    ((TextView) pickerAccount.getChildAt(0)).setTextColor(schema.getColorTextPrimary(pickerAccount.getContext()));
                }
            } else {
                pickerAccount.setEnabled(true);
                if (pickerAccount.getChildAt(0) instanceof TextView) {
                    ((TextView) pickerAccount.getChildAt(0)).setTextColor(schema.getColorValue(pickerAccount.getContext()));
                }
            }
        });

        depositModel.getDepositAccounts().observe(fragment, accounts -> {
            if (depositModel.debugMode) {
                Log.d("RDCFramework", String.format("ViewHolderDepositAccount: mModel.getDepositAccounts().observe onChanged -> %d", accounts.size()));
            }
            // setAdapter reads the list back from the same LiveData, so the new adapter reflects
            // this change.
            setAdapter(context);

            // Restore the previously selected account if any
            Integer selectedAccountIndex = depositModel.getSelectedAccountIndex().getValue();
            // The bounds check skips a saved index that the new list no longer covers. For
            // example, a saved index of 2 with only 2 accounts leaves the spinner at its default.
            if (selectedAccountIndex >= 0 && selectedAccountIndex < accounts.size()) {
                pickerAccount.setSelection(selectedAccountIndex);
            }
        });
    }

    /**
     * When DepositModel names a custom adapter class, this looks through its public constructors
     * for one declared exactly as (Context, ArrayList) and builds it with the account list; the
     * first match wins. The types are compared with ==, so a constructor taking List or a subclass
     * does not match. If nothing matches or construction throws, the stack trace is printed and
     * the spinner keeps whatever adapter it had. Without a custom class, AccountPickerAdapter is
     * used.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    final void setAdapter(Context context) {
        DepositModel depositModel = DepositModel.sharedInstance();
        if (depositModel.pickerAdapter != null) {
            try {
                for (Constructor constructor : depositModel.pickerAdapter.getConstructors()) {
                    Class[] paramTypes = constructor.getParameterTypes();
                    if (paramTypes.length == 2 && paramTypes[0] == Context.class && paramTypes[1] == ArrayList.class) {
                        ArrayAdapter adapter = (ArrayAdapter) constructor.newInstance(context, depositModel.getDepositAccounts().getValue());
                        pickerAccount.setAdapter(adapter);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ArrayAdapter adapter = new AccountPickerAdapter(context, depositModel.getDepositAccounts().getValue());
            pickerAccount.setAdapter(adapter);
        }
    }

    public void updateUIFromModel() {
        DepositModel depositModel = DepositModel.sharedInstance();
        UISchema schema = UISchema.sharedInstance();

        // A negative saved index means no account was chosen, so the spinner is left as it is.
        if (depositModel.getSelectedAccountIndex().getValue() >= 0) {
            pickerAccount.setSelection(depositModel.getSelectedAccountIndex().getValue());
        }
        pickerAccount.setVisibility(View.VISIBLE);
        labelLimit.setText(String.format("%s %s", mContext.getResources().getString(R.string.rdc_deposit_limit), schema.currencyFormatter.format(depositModel.depositLimit)));

        // REGISTERED hides the status group and shows the limit only if it must always be shown or
        // deposits over the limit are refused. Every other status is handled by the check after
        // this switch.
        switch (depositModel.registrationStatus) {
            case REGISTERED:
                labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_deposit_registration));

                groupRegistrationStatus.setVisibility(View.GONE);
                if (depositModel.showDepositLimitAlways || !depositModel.allowDepositsExceedingLimit) {
                    labelLimit.setVisibility(View.VISIBLE);
                } else {
                    labelLimit.setVisibility(View.GONE);
                }

                break;
            case UNREGISTERED:
                labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_deposit_unregistered));
                break;
            case DISABLED:
                labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_deposit_reg_disabled));
                break;
            case PENDING:
                labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_deposit_reg_pending));
                break;
            case UNKNOWN:
                // Once the view model has a deposit and the network queue is empty, the status is
                // truly unknown. Until then it is reported as still loading. In both cases the
                // account picker is hidden.
                if (mViewModel.getDeposit() != null && NetworkQueue.getInstance().getOperationCount() <= 0) {
                    labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_deposit_reg_unknown));
                } else {
                    labelRegistrationStatus.setText(mContext.getResources().getString(R.string.rdc_loading));
                }
                pickerAccount.setVisibility(View.GONE);
                break;
        }

        // This runs after the switch so every non-registered case shows the status group and hides
        // the limit without repeating it in each branch.
        if (depositModel.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED) {
            groupRegistrationStatus.setVisibility(View.VISIBLE);
            labelLimit.setVisibility(View.GONE);
        }
    }
}
