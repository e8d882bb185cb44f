/*
 * Routes every deposit, item, report, registration and audit request onto the shared network
 * executor as operation objects, with PDF downloads and cleanup on the I/O executors. A counter,
 * mirrored into LiveData, tracks outstanding operations, and drain() defers work until that
 * counter reaches zero. Commits, deletes and some item updates use drain() to run after earlier
 * work, and initialize the deposit first when needed. Several send methods first remove any
 * matching operation still waiting in the executor queue. Item updates are also recorded by id so
 * callers can ask whether one is in progress, and pinned HTTPS connections can be checked against
 * SHA-256 public-key pins.
 */
package com.alvetec.rdcframework.network;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Process-wide singleton; all shared state below is guarded by the NetworkQueue class monitor
 * rather than the instance.
 */
public class NetworkQueue {
    /**
     * Completion callback for operations that return nothing but success or failure.
     */
    public interface NetworkQueueCallback {
        void onSuccess();
        void onError(Exception exception);
    }

    /**
     * Completion callback for getPDF, handing back the written file.
     */
    public interface NetworkQueueCallbackWithFile {
        void onSuccess(File file);
        void onError(Exception exception);
    }

    /**
     * Completion callback for operations that return a JSON result, such as deposit reports.
     */
    public interface NetworkQueueCallbackWithResults {
        void onSuccess(JSONObject results);
        void onError(Exception exception);
    }

    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static NetworkQueue sInstance;

    final AppExecutors mExecutors = AppExecutors.getInstance();
    final DepositModel mModel = DepositModel.sharedInstance();

    /**
     * Maps each update UUID to its DepositItem while that update is pending; several UUIDs may
     * point at the same item.
     */
    private final HashMap runningItemUpdates = new HashMap();
    /**
     * Set only if certificate pins were configured when the singleton was built;
     * isCertificatePinValid uses it to build the trusted chain.
     */
    private X509TrustManagerExtensions x509TrustManagerExtensions;
    /**
     * LiveData copy of operationCounter, updated with postValue so it can be changed from any
     * thread; drain() observes it.
     */
    final MutableLiveData operationCount = new MutableLiveData(0);
    /**
     * Count of outstanding operations; changed only by the increment, decrement, cancel and clear
     * methods below.
     */
    private int operationCounter = 0;

    private NetworkQueue() {}

    /**
     * Removes at most one waiting runnable whose exact class matches, so a newer request replaces
     * an older one still in the queue; running operations are not touched.
     */
    private void cancelOperationsOfClass(Class operationClass) {
        synchronized (NetworkQueue.class) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) mExecutors.networkIO();
            for (Runnable runnable : executor.getQueue()) {
                if (runnable.getClass() == operationClass) {
                    if (mModel.testMode) Log.d("RDCFramework", "Removing queued runnable!");
                    executor.getQueue().remove(runnable);
                    // A removed operation will never run, so the count is reduced here on its
                    // behalf to keep drain() from waiting forever.
                    --operationCounter;
                    operationCount.postValue(operationCounter);
                    // Stops after the first match; any further queued instances of the same class
                    // stay queued.
                    return;
                }
            }
        }
    }

    /**
     * Builds the singleton on first use; pins read later do not rebuild the trust manager until
     * release() is called.
     */
    public static NetworkQueue getInstance() {
        synchronized (NetworkQueue.class) {
            if (sInstance == null) {
                sInstance = new NetworkQueue();

                // The trust manager is prepared only when pins exist, since isCertificatePinValid
                // returns early without them.
                if (DepositModel.sharedInstance().certificatePins.size() > 0) {
                    try {
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // A null KeyStore makes the factory use the platform's default trust
                        // store.
                        trustManagerFactory.init((KeyStore) null);
                        // The first X509TrustManager found is used and the rest are ignored.
                        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                            if (trustManager instanceof X509TrustManager) {
                                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                                sInstance.x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return sInstance;
        }
    }

    /**
     * Drops the singleton so the next getInstance builds a new one and re-reads the pin
     * configuration; the old instance's state is not carried over.
     */
    public static void release() {
        synchronized (NetworkQueue.class) {
            sInstance = null;
        }
    }

    /**
     * Registers the update as running, makes sure the deposit is initialized, then queues the item
     * update operation; the update id travels with the operation.
     */
    final void sendDepositItemUpdateExec(
            Deposit deposit,
            DepositItem item,
            RDCDepositItemUpdateOperationType type,
            NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", String.format("NetworkQueue: sendDepositItemUpdateExec %s item #%d", type.toString(), item.getItemId()));
        // A fresh UUID per call lets two updates of the same item be tracked and removed
        // independently.
        final UUID updateId = UUID.randomUUID();
        try {
            // Registered before any network work so isItemUpdateRunning reports true even while
            // the deposit init is still pending.
            addItemUpdate(updateId, item);
            if (!deposit.isInitialized()) {
                sendDepositInit(deposit, new NetworkQueueCallback() {
                    @Override
                    public void onSuccess() {
                        // Runs in the init callback, so the item update is queued only after the
                        // server accepted the deposit.
                        mExecutors.networkIO().execute(new DepositItemUpdateOperation(deposit, item, type, updateId, callback));
                    }

                    @Override
                    public void onError(Exception exception) {
                        // The update never started, so it is unregistered and the failure is
                        // written into the item's results instead of calling the caller's
                        // callback.
                        removeItemUpdate(updateId);

                        switch (type) {
                            // ALL has no break: it records the front error and falls through to
                            // record the back error too.
                            case ALL:
                                item.addResultFront("ConnectionError");
                            case BACKIMAGEONLY:
                                item.addResultBack("ConnectionError");
                                break;
                            case FRONTIMAGEONLY:
                                item.addResultFront("ConnectionError");
                                break;
                        }
                        // Publishes the error results to the model for the same update type.
                        mModel.updateDepositItem(item, type);
                    }
                });
            } else {
                // Deposit already initialized, so the update is queued straight away.
                mExecutors.networkIO().execute(new DepositItemUpdateOperation(deposit, item, type, updateId, callback));
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Guarded by the class monitor because updates are added and removed from different threads.
     */
    protected void addItemUpdate(UUID updateId, DepositItem item) {
        synchronized (NetworkQueue.class) {
            runningItemUpdates.put(updateId, item);
        }
    }

    /**
     * Deletes every file ending in .pdf, in any letter case, from files/pdf on the disk executor;
     * other files are left.
     */
    public void cleanupPDFDownloads() {
        mExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = mModel.getApplicationContext();
                    File reportsLocation = new File(context.getFilesDir(), "pdf");
                    String[] fileList = reportsLocation.list();
                    // When the folder does not exist list() returns null, which throws here and is
                    // caught below, so nothing is deleted.
                    Objects.requireNonNull(fileList);
                    for (String s : fileList) {
                        if (s.toUpperCase().endsWith(".PDF")) new File(reportsLocation, s).delete();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Empties all waiting runnables of any class and forces the count to zero, which releases any
     * drain() waiting on it even if operations are still running.
     */
    public void clearQueue() {
        synchronized (NetworkQueue.class) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) mExecutors.networkIO();
            for (Runnable runnable : executor.getQueue()) {
                if (mModel.testMode) Log.d("RDCFramework", "Removing queued runnable!");
                executor.getQueue().remove(runnable);
            }
            operationCounter = 0;
            operationCount.postValue(operationCounter);
        }
    }

    /**
     * Paired with incrementOperationCount; every increment needs one decrement or drain() never
     * fires.
     */
    public void decrementOperationCount() {
        synchronized (NetworkQueue.class) {
            --operationCounter;
            operationCount.postValue(operationCounter);
        }
    }

    /**
     * Runs the runnable once the operation count is zero, on the main thread; if the count is
     * already zero it runs as soon as the observer is added.
     */
    protected void drain(Runnable runnable) {
        // observeForever must be called on the main thread, hence the hop there first.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkQueue.class) {
                    // Each drain adds its own observer, so several waiting tasks all run when the
                    // count reaches zero.
                    operationCount.observeForever(new Observer<Integer>() {
                        @Override
                        public void onChanged(Integer integer) {
                            // Non-zero values are ignored; the observer keeps listening until the
                            // count drops to zero.
                            if (integer == 0) {
                                // Removed before running so the task fires only once even if the
                                // count returns to zero later.
                                operationCount.removeObserver(this);
                                runnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    public int getOperationCount() {
        return operationCounter;
    }

    /**
     * Downloads the file at url into files/pdf on the network executor and reports the file or the
     * error through the callback on that thread.
     */
    public void getPDF(final String url, final NetworkQueueCallbackWithFile callback) {
        if (mModel.debugMode) Log.d("RDCFramework", String.format("NetworkQueue: getPDF %s", url));
        mExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[65536];
                    Context context = mModel.getApplicationContext();
                    // The last path segment becomes the file name, e.g. "a/b/report.pdf" gives
                    // "report.pdf"; if splitting yields no parts the default name is kept, and an
                    // existing file of that name is overwritten.
                    String[] splitUrl = url.split("/");
                    String filename = "RDC_REPORT.pdf";
                    if (splitUrl.length > 0) {
                        filename = splitUrl[splitUrl.length - 1];
                    }
                    // Reports go into files/pdf, where cleanupPDFDownloads removes them.
                    File reportsLocation = new File(context.getFilesDir(), "pdf");
                    if (!reportsLocation.exists()) {
                        reportsLocation.mkdir();
                    }
                    File file = new File(reportsLocation, filename);
                    InputStream inputStream = new URL(url).openConnection().getInputStream();
                    BufferedInputStream input = new BufferedInputStream(inputStream);
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                    int count;
                    // Copies in 64 KB chunks until read() returns -1 at end of stream.
                    while ((count = input.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                    inputStream.close();
                    output.close();
                    // Called only after both streams are closed, so the file is complete when the
                    // callback sees it.
                    callback.onSuccess(file);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    callback.onError(exception);
                }
            }
        });
    }

    /**
     * Increments and posts under the class monitor so the counter and LiveData stay in step.
     */
    public void incrementOperationCount() {
        synchronized (NetworkQueue.class) {
            ++operationCounter;
            operationCount.postValue(operationCounter);
        }
    }

    /**
     * Returns true when no pins are set, when pins have expired, or when any certificate in the
     * platform-validated chain has a SHA-256 public-key hash in the pin list; any exception
     * returns false.
     */
    public boolean isCertificatePinValid(HttpsURLConnection connection) {
        try {
            DepositModel model = DepositModel.sharedInstance();
            if (model.certificatePins.size() == 0) return true; // Pinning not enabled

            // Pinning is skipped once the configured pins have expired
            if (model.certificatePinExpiry != null) {
                Date now = new Date();
                if (model.certificatePinExpiry.before(now)) {
                    Log.w("RDCFramework", String.format("Certificate validation: pinning check DISABLED due to expiry %s", model.certificatePinExpiry.toString()));
                    return true;
                }
            }

            String host = connection.getURL().getHost();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            Certificate[] certificates = connection.getServerCertificates();
            // Copies the server certificates into an X509Certificate array, as checkServerTrusted
            // requires.
            X509Certificate[] x509Certificates = Arrays.copyOf(
                    certificates,
                    certificates.length,
                    X509Certificate[].class);

            // Validates the chain against the system trust store for this host and returns the
            // trusted chain, throwing if it is not trusted.
            List<X509Certificate> trustedChain = this.x509TrustManagerExtensions.checkServerTrusted(
                    x509Certificates,
                    "RSA",
                    host);

            // Each certificate in the chain is tried in turn, so a pin on the leaf, an
            // intermediate or the root is enough.
            for (X509Certificate trustedCert : trustedChain) {
                byte[] publicKey = trustedCert.getPublicKey().getEncoded();
                messageDigest.update(publicKey, 0, publicKey.length);
                // digest() resets the digest, so each certificate is hashed on its own; the pin is
                // the Base64 of the SHA-256 of the encoded public key.
                String pin = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
                if (model.certificatePins.contains(pin)) {
                    if (model.debugMode) Log.d("RDCFramework", String.format("NetworkQueue certificate pinning Ok %s", host));
                    return true;
                }
            }
            Log.e("RDCFramework", String.format("NetworkQueue certificate pinning violation %s", host));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reached after a pin mismatch or any exception.
        return false;
    }

    /**
     * Matches by item id, not by object, so a different DepositItem instance with the same id
     * counts as running.
     */
    public boolean isItemUpdateRunning(DepositItem item) {
        synchronized (NetworkQueue.class) {
            for (Object itemUpdate : runningItemUpdates.values()) {
                DepositItem updateItem = (DepositItem) itemUpdate;
                if (updateItem.getItemId() == item.getItemId()) return true;
            }
        }
        return false;
    }

    /**
     * Removing an unknown or already removed id does nothing.
     */
    protected void removeItemUpdate(UUID updateId) {
        synchronized (NetworkQueue.class) {
            runningItemUpdates.remove(updateId);
        }
    }

    /**
     * Cancels any queued audit query first, so only the latest request is waiting.
     */
    public void sendAuditQuery(NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendAuditQuery");
        cancelOperationsOfClass(HistoryAuditQueryOperation.class);
        mExecutors.networkIO().execute(new HistoryAuditQueryOperation(callback));
    }

    /**
     * Cancels a queued commit, then waits until the operation count is zero before initializing
     * the deposit if needed and queueing the commit.
     */
    public void sendDepositCommit(Deposit deposit, NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositCommit");
        cancelOperationsOfClass(DepositCommitOperation.class);

        // Wait until all queued or in-progress operations have completed before
        // attempting the deposit commit. The deposit is initialized first if needed.
        NetworkQueue.getInstance().drain(new Runnable() {
            @Override
            public void run() {
                if (!deposit.isInitialized()) {
                    sendDepositInit(deposit, new NetworkQueueCallback() {
                        @Override
                        public void onSuccess() {
                            mExecutors.networkIO().execute(new DepositCommitOperation(deposit, callback));
                        }

                        @Override
                        public void onError(Exception exception) {
                            // The commit is never queued if init fails; a null callback is
                            // tolerated here.
                            if (callback != null) callback.onError(exception);
                        }
                    });
                } else {
                    mExecutors.networkIO().execute(new DepositCommitOperation(deposit, callback));
                }
            }
        });
    }

    /**
     * Cancels a queued delete, then queues the delete only once the operation count reaches zero.
     */
    public void sendDepositDelete(Deposit deposit, NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositDelete");
        cancelOperationsOfClass(DepositDeleteOperation.class);

        // Wait until all queued or in-progress operations have completed before
        // attempting the deposit delete.
        NetworkQueue.getInstance().drain(new Runnable() {
            @Override
            public void run() {
                mExecutors.networkIO().execute(new DepositDeleteOperation(deposit, callback));
            }
        });
    }

    /**
     * Replaces any queued init with this one; the callback is how callers chain work after
     * initialization.
     */
    public void sendDepositInit(Deposit deposit, NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositInit");
        cancelOperationsOfClass(DepositInitOperation.class);
        mExecutors.networkIO().execute(new DepositInitOperation(deposit, callback));
    }

    /**
     * Queued immediately with no cancelling or draining, so it can run alongside other operations.
     */
    public void sendDepositItemDelete(Deposit deposit, DepositItem item, NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositItemDelete");
        mExecutors.networkIO().execute(new DepositItemDeleteOperation(deposit, item, callback));
    }

    /**
     * Front-image and full updates are sent at once; amount-only and back-image updates wait for
     * the operation count to reach zero first.
     */
    public void sendDepositItemUpdate(
            Deposit deposit,
            DepositItem item,
            RDCDepositItemUpdateOperationType type,
            NetworkQueueCallback callback) {

        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositItemUpdate");

        // E.g. type FRONTIMAGEONLY hits default and is sent immediately; AMOUNTONLY breaks out and
        // goes through drain() below.
        switch (type) {
            case AMOUNTONLY:
            case BACKIMAGEONLY:
                break;
            default:
                sendDepositItemUpdateExec(deposit, item, type, callback);
                return;
        }

        // Called from drain(), so sendDepositItemUpdateExec runs on the main thread and only
        // queues work from there.
        NetworkQueue.getInstance().drain(new Runnable() {
            @Override
            public void run() {
                sendDepositItemUpdateExec(deposit, item, type, callback);
            }
        });
    }

    /**
     * Queued immediately; the JSON results come back through the callback.
     */
    public void sendDepositReport(long depositId, String depositStatus, NetworkQueueCallbackWithResults callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendDepositReport");
        mExecutors.networkIO().execute(new DepositReportOperation(depositId, depositStatus, callback));
    }

    /**
     * Queued immediately with no cancelling or draining.
     */
    public void sendHeldForReviewDelete(DepositAccount account, long depositId, NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendHeldForReviewDelete");
        mExecutors.networkIO().execute(new HeldForReviewDeleteOperation(account, depositId, callback));
    }

    /**
     * Replaces any queued accept with this request.
     */
    public void sendRegistrationAccept(NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendRegistrationAccept");
        cancelOperationsOfClass(RegistrationAcceptOperation.class);
        mExecutors.networkIO().execute(new RegistrationAcceptOperation(callback));
    }

    /**
     * Cancels a queued request even when the cached content below makes a network call
     * unnecessary.
     */
    public void sendRegistrationGetEUA(NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendRegistrationGetEUA");
        cancelOperationsOfClass(RegistrationGetEUAOperation.class);

        // If registration information is available, the operation can be skipped
        if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.REGISTERED &&
                mModel.htmlContent != null) {
            // Called synchronously on the caller's thread, unlike the network path.
            callback.onSuccess();
            return;
        }

        mExecutors.networkIO().execute(new RegistrationGetEUAOperation(callback));
    }

    /**
     * Replaces any queued registration query with this one.
     */
    public void sendRegistrationQuery(NetworkQueueCallback callback) {
        if (mModel.debugMode) Log.d("RDCFramework", "NetworkQueue: sendRegistrationQuery");
        cancelOperationsOfClass(RegistrationQueryOperation.class);
        mExecutors.networkIO().execute(new RegistrationQueryOperation(callback));
    }
}
