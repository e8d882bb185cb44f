package com.alvetec.rdcframework.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.views.UISchema;

import java.util.ArrayList;

/**
 * Spinner adapter for deposit accounts, with separate layouts for the selected view and the
 * dropdown rows. Passing 0 as the resource is fine because both views are inflated here.
 */
public class AccountPickerAdapter extends ArrayAdapter<DepositAccount> {

    public AccountPickerAdapter(Context context, ArrayList<DepositAccount> users) {
        super(context, 0, users);
    }

    // Setup custom template for dropdown rows
    private View accountDropdown(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        DepositAccount user = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rdc_picker_accounts_dropdown, parent, false);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.labelDepositAccount);

        // Populate the data into the template view using the data object
        if( user != null ) {
            // Shows the account title when there is one, and falls back to the raw account value
            // otherwise.
            tvName.setText(user.accountTitle == null? user.account : user.accountTitle);
        }

        return convertView;
    }

    // Setup custom template for the selected view
    private View accountView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        DepositAccount user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rdc_picker_accounts_view, parent, false);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.labelDepositAccount);
        // Only the selected view takes the schema's value color. Dropdown rows keep their layout's
        // color.
        tvName.setTextColor(UISchema.sharedInstance().getColorValue(tvName.getContext()));

        // Populate the data into the template view using the data object
        if( user != null ) {
            tvName.setText(user.accountTitle == null? user.account : user.accountTitle);
        }
        // Return the completed view to render on screen
        return convertView;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return accountDropdown(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return accountView(position, convertView, parent);
    }
}
