/*
 * Binds the deposit action row, which holds Add Item and Submit buttons. Add Item calls the view
 * model's addItem, and Submit hands off to the fragment's submitDeposit. An observer on the view
 * model's deposit LiveData, scoped to the fragment's lifecycle, calls updateUIFromModel on each
 * change, so both buttons follow deposit.canSubmit().
 */
package com.alvetec.rdcframework.views;

import android.os.Build;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.DepositFragmentInterface;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

public class ViewHolderDepositActions extends RecyclerView.ViewHolder {
    public final MaterialButton buttonAddItem;
    public final MaterialButton buttonSubmit;

    public ViewHolderDepositActions(DepositFragmentInterface fragment, DepositViewModel model, View itemView) {
        super(itemView);

        UISchema schema = UISchema.sharedInstance();

        buttonAddItem = itemView.findViewById(R.id.buttonAddItem);
        schema.setMaterialButtonStyle(itemView.getContext(), buttonAddItem, true);
        buttonAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.addItem();
            }
        });
        buttonSubmit = itemView.findViewById(R.id.buttonSubmit);
        schema.setMaterialButtonStyle(itemView.getContext(), buttonSubmit, false);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.submitDeposit();
            }
        });

        model.getDeposit().observe(fragment, new Observer<Deposit>() {
            @Override
            public void onChanged(Deposit deposit) {
                updateUIFromModel(deposit);
            }
        });
    }

    public void updateUIFromModel(Deposit deposit) {
        // A null deposit leaves both buttons in whatever enabled and alpha state they already had.
        if (deposit == null) {
            return;
        }
        UISchema schema = UISchema.sharedInstance();
        // A single canSubmit result gates both buttons, so adding an item is blocked whenever
        // submitting is. Disabled buttons are drawn at half opacity so the state is visible.
        boolean isValid = deposit.canSubmit();
        buttonAddItem.setEnabled(isValid);
        buttonSubmit.setEnabled(isValid);
        buttonAddItem.setAlpha(isValid ? 1.0f : 0.5f);
        buttonSubmit.setAlpha(isValid ? 1.0f : 0.5f);
        // Tint the button drawables manually on API levels before 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            VIPViewUtils.setButtonDrawableColor(buttonAddItem, schema.getColorAccent(buttonAddItem.getContext()));
            VIPViewUtils.setButtonDrawableColor(buttonSubmit, schema.getColorAccent(buttonSubmit.getContext()));
        }
    }
}
