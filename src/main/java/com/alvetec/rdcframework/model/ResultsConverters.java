/*
 * Maps deposit-result error keys to the names of Android string resources and turns those
 * resources into display text. It also converts string lists to and from a single comma-joined
 * column for Room. Each lookup picks the front or back dictionary, falls back to the "SystemError"
 * resource name when the key is missing, and finds the resource id by name at runtime. The text is
 * then used whole, or split at its first " - " into a heading and a body. Body text passes through
 * a substitution step that fills in a placeholder from the item's CAR amount or from the shared
 * model's endorsements.
 */
package com.alvetec.rdcframework.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.views.UISchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * Room type converters and helpers for deposit result error strings.
 */
public class ResultsConverters {
    /**
     * Front-side key to resource-name table. Every entry maps to itself except MICRLocate, which
     * maps to FrontMICRLocate. That lets both sides report the same key while showing different
     * text.
     */
    public static final HashMap<String, String> dictErrorsFront = new HashMap<String, String>();
    static {
        dictErrorsFront.put("OutOfMemory", "OutOfMemory");
        dictErrorsFront.put("SystemError", "SystemError");
        dictErrorsFront.put("ConnectionError", "ConnectionError");
        dictErrorsFront.put("FramingError", "FramingError");
        dictErrorsFront.put("FoldedCorners", "FoldedCorners");
        dictErrorsFront.put("TooDark", "TooDark");
        dictErrorsFront.put("TooLight", "TooLight");
        dictErrorsFront.put("BelowMinSize", "BelowMinSize");
        dictErrorsFront.put("AboveMaxSize", "AboveMaxSize");
        dictErrorsFront.put("UndersizedImage", "UndersizedImage");
        dictErrorsFront.put("OversizedImage", "OversizedImage");
        dictErrorsFront.put("SpotNoise", "SpotNoise");
        dictErrorsFront.put("CropError", "CropError");
        dictErrorsFront.put("OutOfFocus", "OutOfFocus");
        dictErrorsFront.put("MICRLocate", "FrontMICRLocate");
        dictErrorsFront.put("DupSuspectUsability", "DupSuspectUsability");
        dictErrorsFront.put("DateUsability", "DateUsability");
        dictErrorsFront.put("SignatureUsability", "SignatureUsability");
        dictErrorsFront.put("PayeeUsability", "PayeeUsability");
        dictErrorsFront.put("PayorUsability", "PayorUsability");
        dictErrorsFront.put("MICRUsability", "MICRUsability");
        dictErrorsFront.put("CARUsability", "CARUsability");
    }

    /**
     * Back-side table. It has KeyValidation, RearEndorsement, OutOfScale and EndorsementUsability
     * but none of the front's payee, payor, date, signature, MICR, CAR or duplicate usability
     * keys. A key found only in the front table resolves to SystemError here.
     */
    public static final HashMap<String, String> dictErrorsBack = new HashMap<String, String>();
    static {
        dictErrorsBack.put("OutOfMemory", "OutOfMemory");
        dictErrorsBack.put("SystemError", "SystemError");
        dictErrorsBack.put("ConnectionError", "ConnectionError");
        dictErrorsBack.put("KeyValidation", "KeyValidation");
        dictErrorsBack.put("FramingError", "FramingError");
        dictErrorsBack.put("FoldedCorners", "FoldedCorners");
        dictErrorsBack.put("TooDark", "TooDark");
        dictErrorsBack.put("TooLight", "TooLight");
        dictErrorsBack.put("BelowMinSize", "BelowMinSize");
        dictErrorsBack.put("AboveMaxSize", "AboveMaxSize");
        dictErrorsBack.put("UndersizedImage", "UndersizedImage");
        dictErrorsBack.put("OversizedImage", "OversizedImage");
        dictErrorsBack.put("SpotNoise", "SpotNoise");
        dictErrorsBack.put("CropError", "CropError");
        dictErrorsBack.put("OutOfFocus", "OutOfFocus");
        dictErrorsBack.put("MICRLocate", "BackMICRLocate");
        dictErrorsBack.put("RearEndorsement", "RearEndorsement");
        dictErrorsBack.put("OutOfScale", "OutOfScale");
        dictErrorsBack.put("EndorsementUsability", "EndorsementUsability");

    }


    @TypeConverter
    public static String fromArrayList(ArrayList<String> value) {
        // Joins with bare commas and no escaping, so an element that itself holds a comma comes
        // back from fromString as two elements; ["a","b"] is stored as "a,b".
        return TextUtils.join(",", value);
    }

    @TypeConverter
    public static ArrayList<String> fromString(String value) {
        ArrayList<String> list = new ArrayList<String>();
        // Null or empty text gives an empty list, so a list holding one empty string is stored as
        // "" and comes back empty. The -1 limit keeps trailing empty pieces: "a," gives ["a",""].
        if (value != null && value.length() != 0)
            list.addAll(Arrays.asList(value.split(",", -1)));
        return list;
    }

    public static String getErrorHtmlString(Context context, DepositItem item, boolean isFront, String key)
    {
        String s = "";
        String packageName = context.getPackageName();
        // An unknown or null key finds no entry, and the lookup below then uses the "SystemError"
        // resource.
        String sKey = (isFront ? dictErrorsFront : dictErrorsBack).get(key);
        // getIdentifier returns 0 when the app package has no string of that name, which leaves
        // the result as an empty string.
        int stringId = context.getResources().getIdentifier(sKey != null ? sKey:"SystemError", "string", packageName);
        if (stringId > 0) {
            String stringValue = context.getResources().getString(stringId);
            // The heading is the text before the first " - " and the body is everything after it.
            // For example, "Too Dark - Retake the photo" gives heading "Too Dark" and body "Retake
            // the photo".
            String heading = stringValue.substring(0, stringValue.indexOf(" - "));
            String body = stringValue.substring(stringValue.indexOf(" - ") + 3);
            // Placeholders are filled only in the body; the heading is used as stored.
            body = updateErrorStringWithSubstitions(context, item, body);
            s = String.format("<h3>%s</h3><p>%s</p>", heading, body);
        }

        return s;
    }

    public static String getErrorString(Context context, DepositItem item, boolean isFront, String key)
    {
        String s = "";
        String packageName = context.getPackageName();
        String sKey = (isFront ? dictErrorsFront : dictErrorsBack).get(key);
        int stringId = context.getResources().getIdentifier(sKey != null ? sKey:"SystemError", "string", packageName);
        if (stringId > 0) {
            String stringValue = context.getResources().getString(stringId);
            // Returns the whole resource with its " - " separator, after substitution.
            s = updateErrorStringWithSubstitions(context, item, stringValue);
        }

        return s;
    }

    public static String getErrorStringBody(Context context, DepositItem item, boolean isFront, String key)
    {
        String s = "";
        String packageName = context.getPackageName();
        String sKey = (isFront ? dictErrorsFront : dictErrorsBack).get(key);
        int stringId = context.getResources().getIdentifier(sKey != null ? sKey:"SystemError", "string", packageName);
        if (stringId > 0) {
            s = updateErrorStringWithSubstitions(context, item, context.getResources().getString(stringId));
            if( s.contains(" - ")) {
                // Everything after the first " - ", so a body that itself contains " - " stays
                // whole.
                return String.format("%s", s.substring(s.indexOf(" - ") + 3));
            }
        }
        // Reached when no resource was found or the text has no " - ". The whole, possibly empty,
        // text is then wrapped in a paragraph, while a split body is returned unwrapped.
        return String.format("<p>%s</p>", s);
    }

    public static String getErrorTitle(Context context, boolean isFront, String key)
    {
        String s = "";
        String packageName = context.getPackageName();
        String sKey = (isFront ? dictErrorsFront : dictErrorsBack).get(key);
        int stringId = context.getResources().getIdentifier(sKey != null ? sKey:"SystemError", "string", packageName);
        if (stringId > 0) {
            // The title gets no placeholder substitution; text without a separator is returned
            // whole.
            s = context.getResources().getString(stringId);
            if (s.contains(" - ")) {
                return s.substring(0, s.indexOf(" - "));
            }
        }
        return s;
    }

    public static boolean isWarning(String key) {
        // Tests the raw key, not the mapped resource name: "CARUsability" is a warning,
        // "MICRLocate" is not.
        return key.endsWith("Usability");
    }

    /**
     * Fills at most one kind of placeholder per call. {AMOUNTCAR} is checked first, so a text
     * holding both kinds keeps {ENDORSEMENT} as literal text.
     */
    private static String updateErrorStringWithSubstitions(Context context, DepositItem item, String sDefaultErrorMessage)
    {
        String stringValue = sDefaultErrorMessage;
        DepositModel model = DepositModel.sharedInstance();
        if (stringValue.contains("{AMOUNTCAR}")) {
            // replace swaps every occurrence, using the shared currency formatter on the item's
            // CAR amount.
            stringValue = stringValue.replace("{AMOUNTCAR}", UISchema.sharedInstance().currencyFormatter.format(item.getAmountCAR()));
        } else if (stringValue.contains("{ENDORSEMENT}")) {
            // Uses the first configured endorsement, or the default instruction string when the
            // list is empty, wrapped in <em> for HTML display.
            stringValue = stringValue.replace("{ENDORSEMENT}", String.format("<em>%s</em>", model.endorsements.size()>0?model.endorsements.get(0):context.getResources().getString(R.string.rdc_endorsement_instruction_default)));
        }
        return stringValue;
    }

}
