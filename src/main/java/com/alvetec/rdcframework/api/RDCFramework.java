/*
 * Configures the shared DepositModel and UISchema singletons from JSON, builds the deposit screen,
 * and passes key store reads and writes through to the model. getRDCFragment applies the optional
 * rdcSettings first, then the required uiSchema, then the optional accountSettings, and only then
 * creates a DepositFragment, so the singletons are filled before the fragment exists. Most entry
 * points call DepositModel.setApplicationContext before sharedInstance, but the keychain and
 * picker adapter methods do not set it themselves. Parse failures are caught and printed instead
 * of thrown, so any keys applied before the failing one stay applied.
 */
package com.alvetec.rdcframework.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.alvetec.rdcframework.activities.DepositFragment;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.RDCDatabase;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.views.UISchema;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points of the framework
 */
public class RDCFramework {

    /**
     * Returns a fixed string literal, so the reported version changes only when this line is
     * edited.
     */
    static public String getVersion() {
        return "9.2";
    }

    /**
     * Releases the network queue, then the deposit model, then the database, in that order.
     */
    static public void releaseAll() {
        NetworkQueue.release();
        DepositModel.release();
        RDCDatabase.release();
    }

    /**
     * Only forwards the callback to the UISchema singleton; nothing here checks or stores it.
     */
    static public void setMaterialButtonStyleCallback(UISchema.MaterialButtonStyleCallback callback) {
        UISchema.sharedInstance().setMaterialButtonStyleCallback(callback);
    }

    /**
     * Copies only the keys present in o, so absent keys leave the model's current values
     * unchanged. A null o throws inside the try and is only printed. A value of the wrong type
     * aborts the rest of the keys, but the ones already set stay set.
     */
    static public void setRDCSettings(Context appContext, JSONObject o) {
        DepositModel.setApplicationContext(appContext);
        DepositModel model = DepositModel.sharedInstance();
        try {
            if (o.has("title"))
                model.title = o.getString("title");
            if (o.has("testMode"))
                model.testMode = o.getBoolean("testMode");
            if (o.has("serverURL"))
                model.serverURL = o.getString("serverURL");
            if (o.has("debugMode"))
                model.debugMode = o.getBoolean("debugMode");
            if (o.has("enableEndorsementUsabilityWarnings"))
                model.enableEndorsementUsabilityWarnings = o.getBoolean("enableEndorsementUsabilityWarnings");
            if (o.has("showDepositLimitAlways"))
                model.showDepositLimitAlways = o.getBoolean("showDepositLimitAlways");

            // Pins are appended to the model's existing certificatePins without clearing it first,
            // so each call adds to whatever earlier calls stored.
            if (o.has("certificatePins")) {
                JSONArray a = o.getJSONArray("certificatePins");
                for (int i = 0; i < a.length(); i ++)
                    model.certificatePins.add(a.getString(i));
            }
            // The cast needs a java.util.Date object put into the JSONObject directly; a date
            // string or number throws ClassCastException, which the catch below prints, and the
            // expiry is then left unchanged.
            if (o.has("certificatePinExpiry"))
                model.certificatePinExpiry = (Date)o.get("certificatePinExpiry");
        }
        catch (Exception e) {
            // Errors are printed, not rethrown, so callers get no signal that settings were only
            // partly applied.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the model's account list with the entries in "depositAccounts", then picks the
     * selected account from "selectedAccount", the stored last account, or the first entry.
     */
    static public void setAccounts(Context appContext, JSONObject o) {
        DepositModel.setApplicationContext(appContext);
        DepositModel model = DepositModel.sharedInstance();
        try {
            // Reading the array before deleteDepositAccounts means a missing or non-array
            // "depositAccounts" throws while the existing accounts are still in place.
            JSONArray newAccounts = o.getJSONArray("depositAccounts");

            // Remove existing deposit accounts
            model.deleteDepositAccounts();

            // Add new accounts
            ArrayList<DepositAccount> accounts = new ArrayList<>();
            // An entry missing member, account or accountType throws after the old accounts were
            // deleted and before setDepositAccounts runs, so the new list is never set.
            for (int i = 0; i < newAccounts.length(); i++) {
                DepositAccount da = new DepositAccount();
                JSONObject ac = newAccounts.getJSONObject(i);

                // Match account fields (use null for missing string fields)
                da.userName = ac.has("userName") ? ac.getString("userName") : null;                 // missing userName defaults to null
                da.userEmail = ac.has("userEmail") ? ac.getString("userEmail") : null;              // missing userEmail defaults to null
                da.requestor = ac.has("requestor") ? ac.getString("requestor") : null;              // missing requestor defaults to null
                da.routing = ac.has("routing") ? ac.getString("routing") : null;                    // missing routing defaults to null
                da.member = ac.getString("member");                                         // missing member is a fatal response error
                da.account = ac.getString("account");                                       // missing account is a fatal response error
                da.accountType = ac.getInt("accountType");                                  // missing accountType is a fatal response error
                da.accountTitle = ac.has("accountTitle") ? ac.getString("accountTitle") : null;     // missing accountTitle defaults to null
                da.timestamp = ac.has("timestamp") ? ac.getLong("timestamp") : 0;                   // missing timestamp defaults to 0
                da.session = ac.has("session") ? ac.getString("session") : null;                    // missing session defaults to null
                da.MAC = ac.has("MAC") ? ac.getString("MAC") : null;                                // missing MAC defaults to null
                da.profile = ac.has("profile") ? ac.getString("profile") : null;                    // missing profile defaults to null
                accounts.add(da);
            }
            // The whole list is handed to the model at once, after every entry parsed.
            model.setDepositAccounts(accounts);

            // Select an account - either by passed selectedAccount index, or by preferences
            if (o.has("selectedAccount")) {
                // Any value other than -1 is passed to setSelectedAccountIndex as given, with no
                // range check against the number of accounts.
                int selectedAccountPref = o.getInt("selectedAccount");          // grab default account
                // -1 asks for the last used account: the stored "settings.deposit.lastAccount"
                // value is matched against each account number. For example, if it holds "1234"
                // and the second account's account field is "1234", the index becomes 1; with no
                // match or no stored value it stays -1.
                if (selectedAccountPref == -1) {
                    String lastAccountPref = model.getKeyStore().getPreference("settings.deposit.lastAccount");
                    if (lastAccountPref != null) {
                        // Stops at the first match, so if two accounts share an account number the
                        // earlier index wins.
                        for (int i = 0; i < model.getDepositAccounts().getValue().size(); i++) {
                            if (lastAccountPref.equals(model.getDepositAccounts().getValue().get(i).account)) {
                                selectedAccountPref = i;
                                break;
                            }
                        }
                    }
                }
                model.setSelectedAccountIndex(selectedAccountPref);
            }
            // Falls back to index 0 when the selection is still negative and at least one account
            // exists; with an empty list the negative index is kept. This also runs when
            // "selectedAccount" is absent.
            if (model.getSelectedAccountIndex().getValue() < 0 && model.getDepositAccounts().getValue().size() > 0)
                model.setSelectedAccountIndex(0);           // default to first account item
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if anything in the uiSchema section fails, for example a missing "uiSchema"
     * key, but rdcSettings applied before that point stay applied.
     */
    static public Fragment getRDCFragment(Context appContext, JSONObject depositProperties) {
        DepositModel.setApplicationContext(appContext);
        DepositModel model = DepositModel.sharedInstance();
        UISchema uiSchema = UISchema.sharedInstance();

        try {
            JSONObject o;
            // rdcSettings is applied first, so a debugMode set there controls the log call further
            // down in this same call.
            if (depositProperties.has("rdcSettings")) {
                RDCFramework.setRDCSettings(appContext, depositProperties.getJSONObject("rdcSettings"));
            }
            // getJSONObject throws when "uiSchema" is absent, so this key is required even though
            // the other two sections are optional.
            o = depositProperties.getJSONObject("uiSchema");
            if (o.has("showAnimations"))
                uiSchema.showAnimations = o.getBoolean("showAnimations");
            if (o.has("showColorThumbs"))
                uiSchema.showColorThumbs = o.getBoolean("showColorThumbs");
            if (o.has("showEdgeInstructions"))
                uiSchema.showEdgeInstructions = o.getBoolean("showEdgeInstructions");
            // The cast needs an actual Bitmap object put into the JSONObject; any other value
            // throws and makes this method return null.
            if (o.has("imageLogo"))
                uiSchema.bitmapLogo = (Bitmap) o.get("imageLogo");
            // The "theme" key fills themeResourceId, so it is read as a resource ID.
            if (o.has("theme"))
                uiSchema.themeResourceId = o.getInt("theme");
            if (o.has("colorPrimaryResourceId"))
                uiSchema.colorPrimaryResourceId = o.getInt("colorPrimaryResourceId");
            if (o.has("colorPrimaryDarkResourceId"))
                uiSchema.colorPrimaryDarkResourceId = o.getInt("colorPrimaryDarkResourceId");
            if (o.has("colorAccentResourceId"))
                uiSchema.colorAccentResourceId = o.getInt("colorAccentResourceId");
            if (o.has("colorOnPrimaryResourceId"))
                uiSchema.colorOnPrimaryResourceId = o.getInt("colorOnPrimaryResourceId");
            if (o.has("colorBackgroundSecondaryResourceId"))
                uiSchema.colorBackgroundSecondaryResourceId = o.getInt("colorBackgroundSecondaryResourceId");
            if (o.has("colorTextPrimaryResourceId"))
                uiSchema.colorTextPrimaryResourceId = o.getInt("colorTextPrimaryResourceId");
            if (o.has("colorTextSecondaryResourceId"))
                uiSchema.colorTextSecondaryResourceId = o.getInt("colorTextSecondaryResourceId");
            if (o.has("colorTextLinkResourceId"))
                uiSchema.colorTextLinkResourceId = o.getInt("colorTextLinkResourceId");
            if (o.has("colorBarLabelResourceId"))
                uiSchema.colorBarLabelResourceId = o.getInt("colorBarLabelResourceId");
            if (o.has("colorBarButtonResourceId"))
                uiSchema.colorBarButtonResourceId = o.getInt("colorBarButtonResourceId");
            if (o.has("colorSectionHeaderLabelResourceId"))
                uiSchema.colorSectionHeaderLabelResourceId = o.getInt("colorSectionHeaderLabelResourceId");
            if (o.has("colorSectionHeaderBackgroundResourceId"))
                uiSchema.colorSectionHeaderBackgroundResourceId = o.getInt("colorSectionHeaderBackgroundResourceId");
            if (o.has("colorValueResourceId"))
                uiSchema.colorValueResourceId = o.getInt("colorValueResourceId");
            if (o.has("colorErrorResourceId"))
                uiSchema.colorErrorResourceId = o.getInt("colorErrorResourceId");
            if (o.has("colorWarningResourceId"))
                uiSchema.colorWarningResourceId = o.getInt("colorWarningResourceId");
            if (o.has("colorSuccessResourceId"))
                uiSchema.colorSuccessResourceId = o.getInt("colorSuccessResourceId");
            if (o.has("colorBadgeBackgroundResourceId"))
                uiSchema.colorBadgeBackgroundResourceId = o.getInt("colorBadgeBackgroundResourceId");
            if (o.has("colorBadgeTextResourceId"))
                uiSchema.colorBadgeTextResourceId = o.getInt("colorBadgeTextResourceId");
            if (o.has("colorPopoverTintResourceId"))
                uiSchema.colorPopoverTintResourceId = o.getInt("colorPopoverTintResourceId");
            if (o.has("colorPopoverButtonTintResourceId"))
                uiSchema.colorPopoverButtonTintResourceId = o.getInt("colorPopoverButtonTintResourceId");
            if (o.has("colorPopoverLabelTintResourceId"))
                uiSchema.colorPopoverLabelTintResourceId = o.getInt("colorPopoverLabelTintResourceId");

            // Direct color values are read after every resource ID key and zero the matching
            // resource ID field. When both colorPrimaryResourceId and colorPrimary are given, only
            // colorPrimary stays set. Android never assigns 0 as a resource ID, so 0 here means no
            // resource.
            if (o.has("colorPrimary")) {
                uiSchema.colorPrimary = o.getInt("colorPrimary");
                uiSchema.colorPrimaryResourceId = 0;
            }
            if (o.has("colorPrimaryDark")) {
                uiSchema.colorPrimaryDark = o.getInt("colorPrimaryDark");
                uiSchema.colorPrimaryDarkResourceId = 0;
            }
            if (o.has("colorAccent")) {
                uiSchema.colorAccent = o.getInt("colorAccent");
                uiSchema.colorAccentResourceId = 0;
            }
            if (o.has("colorOnPrimary")) {
                uiSchema.colorOnPrimary = o.getInt("colorOnPrimary");
                uiSchema.colorOnPrimaryResourceId = 0;
            }
            if (o.has("colorBackgroundSecondary")) {
                uiSchema.colorBackgroundSecondary = o.getInt("colorBackgroundSecondary");
                uiSchema.colorBackgroundSecondaryResourceId = 0;
            }
            if (o.has("colorTextPrimary")) {
                uiSchema.colorTextPrimary = o.getInt("colorTextPrimary");
                uiSchema.colorTextPrimaryResourceId = 0;
            }
            if (o.has("colorTextSecondary")) {
                uiSchema.colorTextSecondary = o.getInt("colorTextSecondary");
                uiSchema.colorTextSecondaryResourceId = 0;
            }
            if (o.has("colorTextLink")) {
                uiSchema.colorTextLink = o.getInt("colorTextLink");
                uiSchema.colorTextLinkResourceId = 0;
            }
            if (o.has("colorBarLabel")) {
                uiSchema.colorBarLabel = o.getInt("colorBarLabel");
                uiSchema.colorBarLabelResourceId = 0;
            }
            if (o.has("colorBarButton")) {
                uiSchema.colorBarButton = o.getInt("colorBarButton");
                uiSchema.colorBarButtonResourceId = 0;
            }
            if (o.has("colorSectionHeaderLabel")) {
                uiSchema.colorSectionHeaderLabel = o.getInt("colorSectionHeaderLabel");
                uiSchema.colorSectionHeaderLabelResourceId = 0;
            }
            if (o.has("colorSectionHeaderBackground")) {
                uiSchema.colorSectionHeaderBackground = o.getInt("colorSectionHeaderBackground");
                uiSchema.colorSectionHeaderBackgroundResourceId = 0;
            }
            if (o.has("colorValue")) {
                uiSchema.colorValue = o.getInt("colorValue");
                uiSchema.colorValueResourceId = 0;
            }
            if (o.has("colorError")) {
                uiSchema.colorError = o.getInt("colorError");
                uiSchema.colorErrorResourceId = 0;
            }
            if (o.has("colorWarning")) {
                uiSchema.colorWarning = o.getInt("colorWarning");
                uiSchema.colorWarningResourceId = 0;
            }
            if (o.has("colorSuccess")) {
                uiSchema.colorSuccess = o.getInt("colorSuccess");
                uiSchema.colorSuccessResourceId = 0;
            }
            if (o.has("colorBadgeBackground")) {
                uiSchema.colorBadgeBackground = o.getInt("colorBadgeBackground");
                uiSchema.colorBadgeBackgroundResourceId = 0;
            }
            if (o.has("colorBadgeText")) {
                uiSchema.colorBadgeText = o.getInt("colorBadgeText");
                uiSchema.colorBadgeTextResourceId = 0;
            }
            if (o.has("colorPopoverTint")) {
                uiSchema.colorPopoverTint = o.getInt("colorPopoverTint");
                uiSchema.colorPopoverTintResourceId = 0;
            }
            if (o.has("colorPopoverButtonTint")) {
                uiSchema.colorPopoverButtonTint = o.getInt("colorPopoverButtonTint");
                uiSchema.colorPopoverButtonTintResourceId = 0;
            }
            if (o.has("colorPopoverLabelTint")) {
                uiSchema.colorPopoverLabelTint = o.getInt("colorPopoverLabelTint");
                uiSchema.colorPopoverLabelTintResourceId = 0;
            }

            // setAccounts catches its own exceptions, so a bad accountSettings block is printed
            // but a fragment is still returned.
            if (depositProperties.has("accountSettings")) {
                RDCFramework.setAccounts(appContext, depositProperties.getJSONObject("accountSettings"));
            }

            // Dumps the whole properties object with four-space indentation, including the account
            // settings, and only when debugMode is true.
            if (model.debugMode)
                Log.d("RDCFramework", String.format("RDCFramework getRDCFragment %s", depositProperties.toString(4)));

            // Each call creates a new fragment with no arguments; its configuration is in the
            // shared singletons filled above.
            return new DepositFragment();
        }
        catch (Exception e) {
            // Callers must handle a null result, which marks any failure above.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the context first so the model singleton can be created before its deleteAll runs.
     */
    static public void deleteAll(Context appContext) {
        DepositModel.setApplicationContext(appContext);
        DepositModel.sharedInstance().deleteAll();
    }

    /**
     * Marks the device as registered and enables test mode by setting model fields directly, with
     * no network call. Nothing here persists them, and a later setRDCSettings with "testMode"
     * false sets test mode back to false.
     */
    static public void enablePlayground(Context appContext) {
        DepositModel.setApplicationContext(appContext);
        DepositModel model = DepositModel.sharedInstance();

        model.testMode = true;
        // Register the device integration
        model.registrationStatus = DepositModel.RDCRegistrationStatus.REGISTERED;
    }

    /**
     * Clears seven stored deposit settings from the private "RDCSettings" preferences: the front
     * and back instruction flags, four tooltip flags and camera mode. Other keys in that file are
     * untouched. apply() writes in the background, so a read right after this may still see the
     * old values on disk.
     */
    static public void reset(Context appContext) {
        DepositModel.setApplicationContext(appContext);
        SharedPreferences.Editor editor = appContext.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit();

        editor.remove("settings.deposit.showFrontInstruction");
        editor.remove("settings.deposit.showBackInstruction");
        editor.remove("settings.deposit.showFrontTooltip");
        editor.remove("settings.deposit.showBackTooltip");
        editor.remove("settings.deposit.showAddItemTooltip");
        editor.remove("settings.deposit.showErrorDetailsTooltip");
        editor.remove("settings.deposit.cameraMode");
        editor.apply();
    }

    /**
     * Stores the class itself, not an instance, on the model.
     */
    static public void setPickerAdapter(Class pickerAdapterClass) {
        DepositModel.sharedInstance().pickerAdapter = pickerAdapterClass;
    }


    /**
     * String values go through the model's key store; this method does not set the application
     * context first.
     */
    static public void setKeychain(String key, String value) {
        DepositModel.sharedInstance().getKeyStore().putPreference(key, value);
    }

    /**
     * Byte-array counterpart of setKeychain, using the key store's separate data methods.
     */
    static public void setKeychainData(String key, byte[] value) {
        DepositModel.sharedInstance().getKeyStore().putPreferenceData(key, value);
    }

    /**
     * Returns whatever the key store's getPreference returns for the key.
     */
    static public String getKeychain(String key) {
        return DepositModel.sharedInstance().getKeyStore().getPreference(key);
    }

    /**
     * Byte-array counterpart of getKeychain, reading through getPreferenceData.
     */
    static public byte[] getKeychainData(String key) {
        return DepositModel.sharedInstance().getKeyStore().getPreferenceData(key);
    }

    /**
     * Deletes through deletePreference, the key store method used for string values.
     */
    static public void deleteKeychain(String key) {
        DepositModel.sharedInstance().getKeyStore().deletePreference(key);
    }

    /**
     * Returns the model's current registration status field. After enablePlayground this is
     * REGISTERED.
     */
    static public DepositModel.RDCRegistrationStatus getRegistrationStatus(Context appContext) {
        DepositModel.setApplicationContext(appContext);
        return DepositModel.sharedInstance().registrationStatus;
    }
}
