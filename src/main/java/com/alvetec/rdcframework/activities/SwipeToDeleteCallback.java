/*
 * Lets the user swipe a held-for-review deposit off the history list in either direction. While
 * the row moves, a badge-colored strip with a tinted delete icon is painted behind it. On a swipe
 * the row is removed from the adapter at once and swipe-to-refresh is turned off. Tapping undo on
 * the 4-second snackbar reinserts the entry. After 4.25 seconds the deposit is deleted through the
 * activity's view model unless undo was tapped. While the snackbar is shown, the adapter's
 * isDeleting flag stops other rows from being swiped.
 */
package com.alvetec.rdcframework.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.VIPViewUtils;

class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    final Context context;
    final DepositHistoryActivity activity;
    final DepositHistoryListAdapter adapter;
    Rect backgroundRect;
    /**
     * Scratch geometry values that the helpers below overwrite on each draw.
     */
    int top;
    int bottom;
    int left;
    int right;
    int padding;
    int iconTop;
    int iconLeft;
    int iconRight;
    int iconBottom;

    public SwipeToDeleteCallback(DepositHistoryActivity activity, DepositHistoryListAdapter adapter, Context context) {
        // No drag directions are allowed. Left and right swipes are the defaults, narrowed per row
        // in getMovementFlags.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.activity = activity;
        this.adapter = adapter;
        this.context = context;
    }

    /**
     * The strip runs from the row's edge to the finger. Rightward swipes fill from the row's left
     * edge to x = dX. Leftward swipes have a negative dX, so a right edge of 1080 with dX of -200
     * gives x 880 to 1080.
     */
    public Rect getBackgroundRect(int direction, float dX, RecyclerView.ViewHolder viewHolder) {
        top = viewHolder.itemView.getTop();
        bottom = viewHolder.itemView.getBottom();
        if (direction == ItemTouchHelper.RIGHT) {
            left = viewHolder.itemView.getLeft();
            right = (int) dX;
        } else {
            left = viewHolder.itemView.getRight() + (int) dX;
            right = viewHolder.itemView.getRight();
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Centers a roughly 75-pixel icon vertically and keeps it near the edge the swipe started
     * from. Example: a 200-pixel-high strip gives padding 100 - 37 = 63, so the icon spans
     * rect.top + 63 to rect.bottom - 63. On a rightward strip starting at 0 that is wider than 63
     * + 75 + 63, the icon spans x 63 to 138.
     */
    public Rect getIconRect(Rect rect, int direction) {
        int sizeIcon = 75;
        padding = (rect.height() / 2) - 37;
        iconTop = rect.top + padding;
        iconBottom = rect.bottom - padding;
        iconLeft = rect.left + padding;
        iconRight = rect.right - padding;
        if (direction == ItemTouchHelper.RIGHT) {
            if (rect.right > iconLeft + sizeIcon + padding)
                iconRight = padding + sizeIcon;
        } else {
            // On a leftward strip wider than the icon plus both paddings, the icon is fixed at 75
            // pixels, set in by the padding from the right edge. On a narrower strip it is
            // squeezed between the two paddings.
            if (rect.left < iconRight - sizeIcon - padding)
                iconLeft = rect.right - sizeIcon - padding;
        }
        return new Rect(iconLeft, iconTop, iconRight, iconBottom);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        int rowType = 0;
        // While the undo snackbar is showing, every row reports no swipe directions.
        if (!adapter.isDeleting) {
            rowType = adapter.getItemViewType(position);
            // only deposits held for review can be swiped away
            if (rowType == 1) {
                rowType = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                rowType = 0;
            }
        }
        return makeMovementFlags(0, rowType);
    }

    public void onChildDraw(
            @NonNull Canvas canvas,
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        int direction;
        // A zero offset counts as a leftward swipe.
        if (dX > 0) {
            direction = ItemTouchHelper.RIGHT;
        } else {
            direction = ItemTouchHelper.LEFT;
        }

        Paint p = new Paint();
        p.setColor(activity.mSchema.getColorBadgeBackground(context));
        Drawable drawable = VIPViewUtils.getTintedDrawable(context, R.drawable.rdc_delete, activity.mSchema.getColorBadgeText(context));
        backgroundRect = getBackgroundRect(direction, dX, viewHolder);
        canvas.drawRect(backgroundRect, p);

        Rect destRect = getIconRect(backgroundRect, direction);
        drawable.setBounds(destRect);
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();

        // A strip narrower than twice the padding gives an empty or inverted icon box, so the icon
        // is drawn only when both sides are positive.
        if (width > 0 && height > 0) {
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Rows cannot be reordered.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // A one-element array lets the anonymous undo listener set a flag that the delayed
        // runnable reads later.
        final boolean[] deleteCancel = {false};
        final int position = viewHolder.getAdapterPosition();
        // The entry is captured before deleteHistoryRecord removes it, so undo can put the same
        // object back at the same position.
        final DepositHistory deposit = (DepositHistory) adapter.mDepositHistory.get(position);
        Snackbar bar = Snackbar.make(viewHolder.itemView, activity.mContext.getResources().getString(R.string.rdc_deposit_deleted), 4*1000);
        bar.setAction(activity.mContext.getResources().getString(R.string.rdc_undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.deleteUndoHistoryItem);
                deleteCancel[0] = true;
                adapter.insertHistoryRecord(position, deposit);
                activity.mRecyclerView.scrollToPosition(position);
            }
        });
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                adapter.isDeleting = false;
                super.onDismissed(snackbar, event);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                adapter.isDeleting = true;
                super.onShown(snackbar);
            }
        });

        bar.show();

        // Delete on the server once the undo period is over, unless the user undid it.
        Handler timer = new Handler(Looper.getMainLooper());
        // The account is read at swipe time and used for the later delete.
        final DepositAccount account = DepositModel.sharedInstance().getCurrentAccount().getValue();

        // The 4250 ms delay outlasts the 4000 ms snackbar. Refresh is turned back on here whether
        // or not the delete was sent.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!deleteCancel[0])
                    activity.mHistoryViewModel.deleteDeposit(account, deposit, null);

                activity.mSwipeRefreshLayout.setEnabled(true);
            }
        }, 4250);

        // Refresh stays off during the undo window, so a reload cannot replace the list while an
        // entry is waiting to be deleted.
        activity.mSwipeRefreshLayout.setEnabled(false);

        // The row leaves the list at once; the server copy stays until the timer fires.
        adapter.deleteHistoryRecord(position);
    }
}
