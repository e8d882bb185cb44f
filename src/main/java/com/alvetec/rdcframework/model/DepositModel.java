/*
 * Keeps the remote deposit capture state for the process in one lazily created shared instance. It
 * holds configuration flags, an endpoint settings map, and the deposit accounts and selected
 * account as LiveData. It also wraps the deposit, item and history DAOs, and most writes are
 * queued on the disk executor. Selecting a different account can trigger a registration query on
 * the network queue. The database and key store are built from the static application context
 * during construction, so setApplicationContext must be called before the first sharedInstance().
 */
package com.alvetec.rdcframework.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.VIPImageUtils;
import com.alvetec.viplibrary.RearEndorsementTest.IURearEndorsement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Deposit Model
 */
public class DepositModel {

    /**
     * Every Log.d call in this class uses this tag and runs only when debugMode is true.
     */
    private static final String TAG = "RDCFramework";

    /**
     * RDC registration status
     */
    public enum RDCRegistrationStatus {
        /**
         * UNKNOWN is the starting value and the value release() resets to. setSelectedAccountIndex
         * skips its registration query only while the status is REGISTERED.
         */
        UNKNOWN,
        DISABLED,
        REGISTERED,
        PENDING,
        UNREGISTERED
    }

    public enum RDCImageSide {
        FRONT,
        BACK
    }

    public boolean testMode = true;
    public String serverURL = null;
    public Class pickerAdapter;
    public String title;

    /**
     * Off by default; turns on the debug logging in every model method.
     */
    public boolean debugMode = false;

    // Deposit configuration

    // Allow a deposit item to exceed the deposit limit
    public boolean allowDepositsExceedingLimit = true;

    // Turn on/off endorsement usability warnings
    public boolean enableEndorsementUsabilityWarnings = true;

    // Always show deposit limit
    public boolean showDepositLimitAlways = false;

    // Show memo entry box
    public boolean enableMemo = false;


    //
    // RDC Registration Status
    //
    public RDCRegistrationStatus registrationStatus = RDCRegistrationStatus.UNKNOWN;

    // HTML Content
    @Nullable
    public String htmlContent = null;

    // Deposit limit
    public double depositLimit = 0;

    //
    // Deposit Data
    //
    final RDCDatabase database = RDCDatabase.getInstance( applicationContext );
    /**
     * The database field initializer runs before the constructor body and reads the static
     * applicationContext, so a context must already be set. These DAOs then come from that
     * database in declaration order.
     */
    final DepositDao depositDao = database.depositDao();
    final DepositItemDao depositItemDao = database.depositItemDao();
    final DepositHistoryDao depositHistoryDao = database.depositHistoryDao();

    /**
     * Held For Review Deposit Count
     */
    public final MutableLiveData<Integer> heldForReviewDepositCount;

    /**
     * RDC Key Store
     */
    private final RDCKeyStore keyStore;

    /*
     * Accounts
     */
    private final MutableLiveData<ArrayList<DepositAccount>> depositAccounts;
    /**
     * The index starts at -1, meaning no account is selected. In this class only
     * setSelectedAccountIndex writes the index and selectedAccount, keeping selectedAccount equal
     * to the account at that index, or null when the index is out of range.
     */
    private final MutableLiveData<Integer> selectedAccountIndex;
    public final MutableLiveData<DepositAccount> selectedAccount;

    /*
     * Endorsements
     */
    public short endorsementThreshold = 100;
    public String visionApiUrl;
    public String visionApiKey;
    public ArrayList<String> endorsements;
    public IURearEndorsement iuRearEndorsement;

    /*
     * State
     */
    public long depositId;
    /**
     * deleteDeposit resets these three fields to 0 and null under the class lock.
     */
    public String depositDisposition;
    public String depositDispositionMessage;

    /*
     * Settings
     */
    private final HashMap<String, String> dictSettings;

    public final ArrayList<String> certificatePins;

    @Nullable
    public Date certificatePinExpiry;


    /**
     * The LiveData fields are seeded so their values are never null at first read.
     * setSelectedAccountIndex unboxes the index, and release() and deleteDepositAccounts call
     * clear() on the account list. Because setValue is used, the first sharedInstance() call has
     * to happen on the main thread.
     */
    public DepositModel() {
        heldForReviewDepositCount = new MutableLiveData<>();
        heldForReviewDepositCount.setValue(0);
        // The key store is built from the same static context as the database, so it also depends
        // on setApplicationContext being called first.
        keyStore = new RDCKeyStore(applicationContext);
        depositAccounts = new MutableLiveData<>();
        depositAccounts.setValue(new ArrayList<>());
        selectedAccountIndex = new MutableLiveData<>( -1 );
        selectedAccount = new MutableLiveData<>();

        endorsementThreshold = 100;
        visionApiUrl = null;
        visionApiKey = null;
        endorsements = new ArrayList<>();
        iuRearEndorsement = IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;

        depositId = 0;
        depositDisposition = null;
        depositDispositionMessage = null;

        // Default endpoints
        dictSettings = new HashMap<>();
        // These are relative endpoint paths keyed by setting name. getSetting returns them and
        // putSetting can replace any of them.
        dictSettings.put("RDC_SETTING_URL_REGISTRATION_QUERY", "rdc/api/v2/dep_regquery.ashx");
        dictSettings.put("RDC_SETTING_URL_GET_EUA", "rdc/api/v2/dep_reggeteua.ashx");
        dictSettings.put("RDC_SETTING_URL_REGISTRATION_ACCEPT", "rdc/api/v2/dep_regaccept.ashx");
        dictSettings.put("RDC_SETTING_URL_DEPOSIT_INIT", "rdc/api/v2/dep_init.ashx");
        dictSettings.put("RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE", "rdc/api/v2/dep_item_update.ashx");
        dictSettings.put("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE", "rdc/api/v2/dep_item_delete.ashx");
        dictSettings.put("RDC_SETTING_URL_DEPOSIT_DELETE", "rdc/api/v2/dep_submitqueuedelete.ashx");
        dictSettings.put("RDC_SETTING_URL_DEPOSIT_COMMIT", "rdc/api/v2/dep_commit.ashx");
        dictSettings.put("RDC_SETTING_URL_HISTORY_QUERY", "rdc/api/v2/dep_historyaudit.ashx");
        dictSettings.put("RDC_SETTING_URL_REVIEW_REPORT", "rdc/api/v2/dep_reviewreport.ashx");
        dictSettings.put("RDC_SETTING_URL_REVIEW_DELETE", "rdc/api/v2/dep_reviewdelete.ashx");
        dictSettings.put("RDC_SETTING_URL_HISTORY_REPORT", "rdc/api/v2/dep_historyreport.ashx");

        certificatePins = new ArrayList<>();
        certificatePinExpiry = null;
    }

    //
    // Singleton
    //
    private static DepositModel _instance;
    /**
     * Holds only the application context, so the static reference follows the application lifetime
     * rather than any one activity.
     */
    private static Context applicationContext;

    /**
     * deleteAll() queues a wipe of the stored deposits and history, and status returns to UNKNOWN.
     * Index -1 makes setSelectedAccountIndex set selectedAccount to null, unless the index is
     * already -1. The singleton is then dropped, so the next sharedInstance() builds a fresh
     * model. setSelectedAccountIndex uses setValue, so this must run on the main thread.
     */
    public static void release() {
        synchronized (DepositModel.class) {
            if ( _instance != null ) {
                _instance.deleteAll();
                _instance.registrationStatus = RDCRegistrationStatus.UNKNOWN;
                _instance.setSelectedAccountIndex(-1);

                ArrayList<DepositAccount> accounts = _instance.depositAccounts.getValue();
                // The list is emptied in place without setValue, so getDepositAccounts observers
                // get no new emission.
                accounts.clear();
            }
            _instance = null;
        }
    }

    public static void setApplicationContext(Context context) {
        synchronized (DepositModel.class) {
            applicationContext = context.getApplicationContext();
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first callers share one
     * model.
     */
    public static DepositModel sharedInstance() {
        synchronized (DepositModel.class) {
            if ( _instance == null ) {
                _instance = new DepositModel();
            }
            return _instance;
        }
    }

    //
    // Deposit Accounts
    //

    @NonNull
    public LiveData<ArrayList<DepositAccount>> getDepositAccounts() {
        return depositAccounts;
    }

    /**
     * Replaces the list only. selectedAccountIndex and selectedAccount stay as they were until
     * setSelectedAccountIndex is called with a different index.
     */
    public void setDepositAccounts(ArrayList<DepositAccount> accounts ) {
        depositAccounts.setValue( accounts );
    }

    @NonNull
    public LiveData<Integer> getSelectedAccountIndex() {
        return selectedAccountIndex;
    }

    @Nullable
    public LiveData<DepositAccount> getCurrentAccount() {
        return selectedAccount;
    }

    /**
     * Get the deposit for an account
     * @param account The account (Optional)
     * @return LiveData of the account's deposit
     */
    public LiveData<Deposit> getDepositByMember(@Nullable final DepositAccount account) {
        // A null account queries with a null member.
        return depositDao.getDepositByMember(account == null ? null : account.member);
    }

    /**
     * Runs on the disk executor. A null deposit is dropped there, and only the underlying deposit
     * row (deposit.deposit) is written.
     */
    public void updateDeposit( @Nullable final Deposit deposit ) {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                DepositModel model = DepositModel.sharedInstance();
                if ( deposit == null) return;
                if ( model.debugMode) Log.d(TAG, String.format("DepositModel: updateDeposit %d", deposit.getDepositId()));
                model.depositDao.update( deposit.deposit );
            }
        });
    }

    /**
     * The row delete is queued, but the state fields are cleared at once on the calling thread, so
     * they can read as reset before the row is gone. Exceptions thrown while queuing are printed,
     * not rethrown.
     */
    public void deleteDeposit(@NonNull final Deposit deposit) {
        try {
            final DepositModel model = DepositModel.sharedInstance();

            AppExecutors.getInstance().diskIO().execute( new Runnable() {
                @Override
                public void run() {
                    if ( model.debugMode) Log.d( TAG, String.format("DepositModel: deleteDeposit %s", deposit.deposit.member));
                    model.depositDao.deleteDepositByMember( deposit.deposit.member );
                }
            });

            synchronized (DepositModel.class)
            {
                model.depositId = 0;
                model.depositDisposition = null;
                model.depositDispositionMessage = null;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a selected account. Otherwise it inserts, in one transaction, a deposit
     * row for the member with zero and empty values plus its first item, so a new deposit never
     * starts without an item.
     */
    public void insertDeposit() {
        final DepositAccount account = selectedAccount.getValue();
        if ( account == null ) return;

        AppExecutors.getInstance().diskIO().execute( new Runnable() {
            @Override
            public void run() {
                database.runInTransaction( new Runnable() {
                    @Override
                    public void run() {
                        if ( debugMode) Log.d( TAG, String.format( "DepositModel: insertDeposit creating deposit for %s", account.member) );
                        DepositBase depositBase = new DepositBase( account.member,0, "", "" );
                        depositDao.insert( depositBase );
                        // Item ids start at 1; insertItemForDeposit derives each later id from the
                        // last item.
                        long itemId = 1;
                        depositItemDao.insertDepositItemImage( account.member, itemId );
                    }
                });
            }
        });
    }

    /**
     * Empties the current list in place with no LiveData emission. It requires a non-null value,
     * which the constructor seeds.
     */
    public void deleteDepositAccounts() {
        ArrayList<DepositAccount> accounts = depositAccounts.getValue();
        accounts.clear();
    }

    /**
     * Queues deletion of every deposit and every history row for all members. Exceptions from
     * queuing are printed.
     */
    public void deleteAll() {
        try {
            AppExecutors.getInstance().diskIO().execute( new Runnable() {
                @Override
                public void run() {
                    depositDao.deleteAll();
                    depositHistoryDao.deleteAll();
                }
            });
        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    //
    // Settings
    //
    public String getSetting( String key ) {
        // Returns null for any key that was never put.
        return dictSettings.get( key );
    }
    public void putSetting( String key, String value ) {
        dictSettings.put( key, value );
    }


    //
    // Handle changing user selected account
    //
    public void setSelectedAccountIndex(int accountIndex) {
        if ( debugMode ) Log.d(TAG, String.format("DepositModel: setSelectedAccountIndex %d->%d", selectedAccountIndex.getValue(), accountIndex) );
        // The stored index is never null, because it is seeded with -1. Re-selecting the same
        // index, for example 2 to 2, returns here with no change and no registration query.
        if ( accountIndex == (int)selectedAccountIndex.getValue() ) return;

        // The previous account is captured before the index changes so it can be compared with the
        // new account below.
        DepositAccount currentAccount = selectedAccount.getValue();

        selectedAccountIndex.setValue( accountIndex );

        ArrayList<DepositAccount> accounts = depositAccounts.getValue();
        // Any out-of-range index still gets stored. For example, with 3 accounts, index 5 stores 5
        // and clears selectedAccount to null.
        if ( accountIndex >= 0 && accountIndex < accounts.size() ) {
            DepositAccount account = accounts.get( accountIndex );
            selectedAccount.setValue( account );
            // The selected account's account value is saved as the last-used account preference.
            getKeyStore().putPreference( "settings.deposit.lastAccount", account.account );
            // The query is skipped only for the same member, with matching or missing profiles,
            // while already REGISTERED. Moving between two profile-less accounts of one registered
            // member sends nothing, while a different member always re-queries.
            if ( currentAccount != null
                    && currentAccount.member.equals( account.member )
                    && (currentAccount.profile == null || account.profile == null || currentAccount.profile.equals( account.profile) )
                    && registrationStatus == RDCRegistrationStatus.REGISTERED ) {
                return;
            }
            if ( debugMode ) Log.d( TAG, String.format("DepositModel: setSelectedAccountIndex member=%s sendRegistrationQuery", account.member));
            NetworkQueue.getInstance().sendRegistrationQuery(null);
        }
        else {
            selectedAccount.setValue( null );
        }
    }

    /**
     * The current account is read when the task runs on the disk executor, not when this method is
     * called.
     */
    public void insertDepositHistoryList( List<DepositHistory> list ) {
        AppExecutors.getInstance().diskIO().execute( new Runnable() {
            @Override
            public void run() {
                // Old history for the current account is deleted before the new list is stored, so
                // the list replaces that history instead of adding to it. With no current account
                // left (released or cleared) there is no history to replace.
                DepositAccount account = getCurrentAccount().getValue();
                if ( account == null ) return;
                depositHistoryDao.deleteAll( account.member );
                depositHistoryDao.bulkInsert( list );
            }
        });
    }

    /**
     * Queues removal of one history row matched by member and deposit id. The account is
     * dereferenced on the disk thread, so it must be non-null.
     */
    public void deleteDepositHistoryItem( final DepositAccount account, final long depositId  ) {
        AppExecutors.getInstance().diskIO().execute( new Runnable() {
            @Override
            public void run() {
                depositHistoryDao.deleteDepositForMember(account.member, depositId );
            }
        });
    }

    public RDCKeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * A null account queries with a null member, the same convention the deposit and item queries
     * use.
     */
    public LiveData<List<DepositHistory>> getDepositHistory(@Nullable final DepositAccount account) {
        return depositHistoryDao.selectHistoryForMember(account == null ? null : account.member);
    }

    /**
     * Clears the current member's history, if one is selected, and resets the held-for-review
     * count. postValue is used because this runs on the disk thread, not the main thread.
     */
    public void clearHistory() {
        try {
            AppExecutors.getInstance().diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    DepositAccount account = getCurrentAccount().getValue();
                    if (account != null) {
                        depositHistoryDao.deleteAll(account.member);
                    }

                    synchronized (DepositModel.class) {
                        heldForReviewDepositCount.postValue( 0 );
                    }
                }
            });
        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * deleteDepositItem calls this on the disk executor thread, not the main thread.
     */
    public interface CompletionHandler {
        void completion();
    }

    public LiveData<List<DepositItem>> getItemsForDeposit(@Nullable final DepositAccount account ) {
        return depositItemDao.selectItemsForDeposit( account == null ? null : account.member );
    }

    /**
     * The new item id is the last item's id plus one, so items with ids 1, 2 and 3 yield 4.
     * deposit.items must be non-empty, with its highest id last. The member comes from the current
     * account, not from the deposit.
     */
    public void insertItemForDeposit(@Nullable final Deposit deposit) {
        final DepositAccount account = getCurrentAccount().getValue();
        if ( deposit == null || account == null ) return;

        if ( debugMode ) Log.d( TAG, String.format("DepositModel: addItem %d", deposit.getDepositId()));

        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                List<DepositItem> items = deposit.items;
                long newItemId = items.get( items.size() - 1).getItemId() + 1;
                depositItemDao.insertDepositItemImage(account.member, newItemId);
            }
        });
    }

    /**
     * With more than one item the row is deleted. The only remaining item is reset instead, so the
     * deposit keeps one item; for example, 2 items delete and 1 item resets. A null deposit
     * returns before the handler runs.
     */
    public void deleteDepositItem(final Deposit deposit, final DepositItem item, @NonNull final CompletionHandler handler)
    {
        AppExecutors.getInstance().diskIO().execute( new Runnable() {
            @Override
            public void run() {
                if ( deposit == null ) return;
                if ( deposit.items.size() > 1 )
                {
                    DepositModel.sharedInstance().depositItemDao.delete( item );
                }
                else
                {
                    if ( debugMode ) Log.d( TAG, String.format("DepositModel: deleteDepositItem %d use resetDepositItem()", item.getItemId()));
                    depositItemDao.resetDepositItem ( item.getMember(), item.getItemId() );
                }
                // The handler is called on the disk thread after either the delete or the reset.
                handler.completion();
            }
        });
    }

    /**
     * The write is queued on the disk executor. ALL writes the whole row. FRONTIMAGEONLY and
     * AMOUNTONLY write the amount, CAR amount and front results, while BACKIMAGEONLY writes only
     * the back results. Any other type writes nothing.
     */
    public void updateDepositItem(final DepositItem item, final RDCDepositItemUpdateOperationType itemupdate)
    {
        final DepositModel model = DepositModel.sharedInstance();

        AppExecutors.getInstance().diskIO().execute( new Runnable() {
            @Override
            public void run() {
                if ( debugMode ) Log.d( TAG, String.format("DepositModel: updateDepositItem %s %d / %.2f F %dx%d B %dx%d",
                        itemupdate.toString(), item.getItemId(), item.getAmount(), item.getWidthFront(), item.getHeightFront(), item.getWidthBack(), item.getHeightBack()));
                switch ( itemupdate )
                {
                    case ALL:
                        model.depositItemDao.update( item );
                        break;

                    case FRONTIMAGEONLY:
                    case AMOUNTONLY:
                        // Result lists are stored in serialized form through
                        // ResultsConverters.fromArrayList.
                        model.depositItemDao.updateFrontAmountResults( item.getMember(), item.getItemId(), item.getAmount(), item.getAmountCAR(), ResultsConverters.fromArrayList( item.getImageResultsFront() )
                        );
                        break;

                    case BACKIMAGEONLY:
                        model.depositItemDao.updateBackResults( item.getMember(), item.getItemId(), ResultsConverters.fromArrayList( item.getImageResultsBack() )
                        );
                        break;
                }
            }
        });
    }

    /**
     * A new DepositItem is built from the item's fields rather than changing the passed item's
     * amount. The CAR flag is then re-checked, the local AMOUNTONLY write is queued, and the item
     * update is sent on the network queue with no callback.
     */
    public void updateDepositItemAmount( final Deposit deposit, DepositItem item, final double newValue ) {
        if ( debugMode ) Log.d( TAG, String.format("DepositModel: updateDepositItemAmount %.2f --> %.2f", item.getAmount(), newValue));

        DepositModel.sharedInstance();
        // Exact double comparison: changing 12.50 to 12.50 returns with no local write and no
        // network request.
        if ( item.getAmount() == newValue ) return;

        DepositItem newItem = new DepositItem(item.getMember(), item.getItemId(), item.getAmount(), item.getAmountCAR(),
                item.getFrontHash(), item.getWidthFront(), item.getHeightFront(), item.getBackHash(),
                item.getWidthBack(), item.getHeightBack(), item.getImageResultsFront(), item.getImageResultsBack() );
        newItem.setAmount(newValue);
        checkCARUsability( newItem );

        final RDCDepositItemUpdateOperationType itemupdate = RDCDepositItemUpdateOperationType.AMOUNTONLY;

        // Update local store
        updateDepositItem(newItem, itemupdate);

        // Send network request
        NetworkQueue.getInstance().sendDepositItemUpdate(deposit, newItem, itemupdate, null);
    }

    /**
     * If the amount equals the CAR amount, the CARUsability flag is removed. If they differ and
     * both are positive, the flag is added once. Otherwise it is left alone: amount 100 with CAR
     * 90 adds it, while 100 with CAR 0 changes nothing. The front results list must be non-null.
     */
    public void checkCARUsability( DepositItem item )
    {
        if ( item.getAmount() == item.getAmountCAR() ) {
            item.getImageResultsFront().remove("CARUsability");
        }
        else if ( item.getAmountCAR() > 0 && item.getAmount() > 0 )
        {
            if ( !item.getImageResultsFront().contains("CARUsability") ) {
                item.addResultFront("CARUsability");
            }
        }
    }

    /**
     * Runs the DAO query on the calling thread and returns null when no image is stored. getBitmap
     * is the asynchronous counterpart.
     */
    public byte[] getImageSync( @NonNull DepositItem item, DepositItem.RDCImageType type) {
        byte[] imageData = null;

        switch ( type ) {
            case FRONTBW:
                imageData = depositItemDao.selectFrontImageForItem(item.getMember(), item.getItemId());
                break;
            case FRONTCOLOR:
                imageData = depositItemDao.selectFrontImageColorForItem(item.getMember(), item.getItemId());
                break;
            case BACKBW:
                imageData = depositItemDao.selectBackImageForItem(item.getMember(), item.getItemId());
                break;
            case BACKCOLOR:
                imageData = depositItemDao.selectBackImageColorForItem(item.getMember(), item.getItemId());
                break;
        }

        return imageData;
    }

    /**
     * Decodes the full image when thumbWidth is 0 or less, or a thumbnail of thumbWidth otherwise.
     * Missing data yields a null bitmap, and undecodable bytes also give null from BitmapFactory.
     * The result is delivered on the main thread, or discarded if callback is null.
     */
    public void getBitmap( @NonNull DepositItem item, DepositItem.RDCImageType type, int thumbWidth, DepositItem.ImageBitmapCallback callback) {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                byte[] imageData = null;

                switch ( type ) {
                    case FRONTBW:
                        imageData = depositItemDao.selectFrontImageForItem(item.getMember(), item.getItemId());
                        break;
                    case FRONTCOLOR:
                        imageData = depositItemDao.selectFrontImageColorForItem(item.getMember(), item.getItemId());
                        break;
                    case BACKBW:
                        imageData = depositItemDao.selectBackImageForItem(item.getMember(), item.getItemId());
                        break;
                    case BACKCOLOR:
                        imageData = depositItemDao.selectBackImageColorForItem(item.getMember(), item.getItemId());
                        break;
                }

                final Bitmap bitmap;
                if ( imageData != null ) {
                    if ( thumbWidth <= 0 ) {
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length );
                    }
                    else {
                        bitmap = VIPImageUtils.getBitmapThumbFromBytes(imageData, thumbWidth);
                    }
                }
                else
                {
                    bitmap = null;
                }

                if ( callback != null ) {
                    AppExecutors.getInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback( bitmap );
                        }
                    });
                }
            }
        });
    }

    public void setFrontImages( DepositItem item, byte[] data, byte[] dataColor )
    {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                final DepositModel model = DepositModel.sharedInstance();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With only bounds requested, decoding fills outWidth and outHeight without
                // allocating pixels; they are -1 if the bytes cannot be decoded.
                opts.inJustDecodeBounds = true;

                // With null data, the front is stored with an empty hash and 0 by 0 dimensions.
                String imageHash = "";
                int width = 0;
                int height = 0;

                if ( data != null )
                {
                    BitmapFactory.decodeByteArray( data, 0, data.length, opts);
                    width = opts.outWidth;
                    height = opts.outHeight;
                    imageHash = VIPImageUtils.getHashMD5( data );

                    // Flag the back image if its size differs too much from the front
                    if ( item.isBackImagePresent() && ( Math.abs( item.getHeightBack() - height ) >= 100 || Math.abs( item.getWidthBack() - width) >= 80 ) ) {
                        // OutOfScale is added only when the back has no results yet. For example,
                        // a 1200x550 back against a 1200x700 front differs by 150 in height, which
                        // is at least 100, so it is flagged.
                        if ( item.getImageResultsBack().size() == 0 ) {
                            item.addResultBack("OutOfScale");
                            model.depositItemDao.updateBackResults( item.getMember(), item.getItemId(), ResultsConverters.fromArrayList( item.getImageResultsBack() ) );
                        }
                    }
                }

                // The passed item's front size is updated in memory on the disk thread as well as
                // in the stored row.
                item.setWidthFront( width );
                item.setHeightFront( height );

                // Update
                model.depositItemDao.updateFrontImageDataForItem(item.getMember(), item.getItemId(), data, dataColor, imageHash, width, height, ResultsConverters.fromArrayList( item.getImageResultsFront() ) );
            }
        });
    }

    /**
     * Mirrors setFrontImages but has no size check and writes no result list. The OutOfScale
     * comparison happens only when a front image is set after the back.
     */
    public void setBackImages( DepositItem item, byte[] data, byte[] dataColor  )
    {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                final DepositModel model = DepositModel.sharedInstance();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;

                int width = 0;
                int height = 0;
                String imageHash = "";

                if ( data != null )
                {
                    BitmapFactory.decodeByteArray( data, 0, data.length, opts);
                    width = opts.outWidth;
                    height = opts.outHeight;
                    imageHash = VIPImageUtils.getHashMD5( data );
                }

                item.setWidthBack( width );
                item.setHeightBack( height );

                // Update
                model.depositItemDao.updateBackImageDataForItem(item.getMember(), item.getItemId(), data, dataColor, imageHash, width, height );
            }
        });
    }

}
