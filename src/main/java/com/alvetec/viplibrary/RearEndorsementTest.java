/*
 * Decides whether the back of a check carries a handwritten endorsement by OCR-ing its right-hand
 * strip with the Google Vision text-detection API and scoring the recognised words against
 * expected endorsement strings. testRearEndorsement crops and rotates the bitmap, posts it as
 * base64 JPEG, then passes the JSON reply to readJsonError and readJsonString, which build
 * TextAnnotation items through readTextAnnotation. stripAnnotations then removes known preprinted
 * phrases, and the remaining words are boxed onto the image and compared token by token using
 * levenshteinDistance. The best percentage and the annotated image are left in static fields for
 * later reads, so each call replaces the previous call's results.
 */
package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RearEndorsementTest {

    private static final String TAG = "VIPLibrary";

    /**
     * Reset to 0 at the start of every test and set to the best score only when scoring completes,
     * so it stays 0 after an early return or an exception.
     */
    protected static short endorsementScore;
    /**
     * Shared by all calls; holds a copy of the rotated strip with OCR boxes and the score label,
     * or null when the last test returned early or failed.
     */
    protected static Bitmap annotatedBitmap;

    /**
     * Reflects only the most recent testRearEndorsement call.
     */
    public static Bitmap getAnnotatedBitmap()
    {
        return annotatedBitmap;
    }

    /**
     * The numeric values 0, 1 and 2 are exposed through getValue for callers that need a plain
     * integer result.
     */
    @SuppressWarnings("unused")
    public enum IURearEndorsement {
        VIP_ENDORSEMENT_TEST_NOT_TESTED(0),
        VIP_ENDORSEMENT_TEST_FAILED(1),
        VIP_ENDORSEMENT_TEST_PASSED(2);

        private final int value;
        private IURearEndorsement(int value) {this.value = value;}
        public int getValue() {return value;}
    }

    /**
     * One OCR word with the polygon around it, in pixel coordinates of the rotated strip sent to
     * the service.
     */
    public static class TextAnnotation
    {
        public String text;
        public ArrayList<Point> vertices;

        TextAnnotation()
        {
            text = null;
            vertices = new ArrayList<Point>();
        }

        /**
         * Builds a multi-line debug string: the text on the first line, then one vertex per line,
         * with numbers formatted in Locale.US.
         */
        protected String dump()
        {
            StringBuilder buffer = new StringBuilder();

            buffer.append(String.format("TextAnnotation: text: \"%s\"\n", text));
            for (int n = 0; n < vertices.size(); ++n)
                buffer.append(String.format(Locale.US, "-->vertex: %d, %d\n",
                        vertices.get(n).x, vertices.get(n).y));

            return buffer.toString();
        }
    }

    /**
     * Score is the penalty for one expected token; it starts at the token length, the worst case,
     * and later drops to 0 for an exact match or to the best edit distance found.
     */
    static class EndorsementToken
    {
        String text;
        int score;

        EndorsementToken(String token)
        {
            text = token;
            score = token.length();
        }
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Edit distance between two strings: the fewest single-character insertions, deletions and
     * substitutions that turn s1 into s2. Comparison is case-sensitive.
     */
    private static int levenshteinDistance(String s1, String s2)
    {
        // Keeps only two rows of the usual distance matrix, so memory grows with s2 alone; for
        // example "CHECK" against "CHEK" gives 1, one deletion.
        int[] previous = new int[s2.length() + 1];
        int[] current = new int[s2.length() + 1];

        // Row zero: turning an empty prefix of s1 into the first j characters of s2 costs j
        // insertions.
        for (int j = 0; j <= s2.length(); ++j)
            previous[j] = j;

        for (int i = 1; i <= s1.length(); ++i) {
            // Column zero: removing the first i characters of s1 costs i deletions.
            current[0] = i;
            for (int j = 1; j <= s2.length(); ++j) {
                int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
                // Takes the cheapest of an insertion, a deletion, or a substitution that costs
                // nothing when the characters match.
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + cost);
            }
            // After the swap, previous holds the row just finished, which is why the result is
            // read from previous; if s1 is empty the loop never runs and the answer is s2's
            // length.
            int[] swap = previous;
            previous = current;
            current = swap;
        }

        return previous[s2.length()];
    }

    /**
     * Returns error.message only when the first member of the top-level object is named "error";
     * any other shape, or a parse exception, yields null after logging.
     */
    private static String readJsonError(String data) throws IOException
    {
        String error = null;

        JsonReader reader = new JsonReader(new StringReader(data));

        try {

            reader.beginObject();

            // Only the first member is inspected; if more members follow a non-error first member,
            // endObject throws, that exception is caught below, and the result is still null.
            if (reader.nextName().equals("error")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("message"))
                        error = reader.nextString();
                    else
                        reader.skipValue();
                }
                reader.endObject();
            }
            else
                reader.skipValue();

            reader.endObject();

        } catch(Exception e) {
            Log.d(TAG, String.format("readJsonError %s", e.getMessage()));
            e.printStackTrace();
        } finally {
            reader.close();
        }

        return error;
    }

    /**
     * Walks responses[], then each response object, then its textAnnotations[], keeping every
     * annotation readTextAnnotation accepts, in service order.
     */
    private static List<TextAnnotation> readJsonString(String data)
        throws IOException
    {
        List<TextAnnotation> myarray = new ArrayList<>();

        JsonReader reader = new JsonReader(new StringReader(data));
        try {
            reader.beginObject();

            // retrieve responses
            if (reader.nextName().equals("responses")) {
                reader.beginArray();

                while (reader.hasNext()) {
                    reader.beginObject();

                    // retrieve textAnnotations
                    while (reader.hasNext()) {
                        // only interested in the text annotations
                        if (reader.nextName().equals("textAnnotations")) {

                            reader.beginArray();

                            // textAnnotations is a list of numerous items; the first contains the
                            //    entire string
                            while (reader.hasNext()) {
                                reader.beginObject();
                                // readTextAnnotation consumes the object's members but not its
                                // closing brace, so this loop closes each object.
                                TextAnnotation ta = readTextAnnotation(reader);
                                if (ta != null)
                                    myarray.add(ta);
                                reader.endObject();
                            }

                            reader.endArray();
                        } else {
                            // Other members of a response, such as the full-document structure,
                            // are skipped whole.
                            reader.skipValue();
                        }


                    }

                    reader.endObject();
                }

                reader.endArray();
            }

            // If the first top-level member is not "responses", its value is left unread, this
            // call throws, and the catch below returns the list still empty.
            reader.endObject();


        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so callers receive whatever annotations were
            // collected before the failure.
            Log.d(TAG,String.format("readJsonString %s", ex.getMessage()));
            ex.printStackTrace();
        } finally {
            reader.close();
        }

        return myarray;
    }

    /**
     * Expects the reader to be positioned inside an annotation object and leaves it before the
     * closing brace; returns null when there is no description or the box is too short.
     */
    private static TextAnnotation readTextAnnotation(JsonReader reader)
            throws IOException
    {
        TextAnnotation textAnnotation = new TextAnnotation();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("locale")) {
                // The language code is read and discarded.
                reader.nextString();
            }
            else if (name.equals("description")) {
                textAnnotation.text = reader.nextString();
            }
            else if (name.equals("boundingPoly")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("vertices")) {
                        reader.beginArray();
                        // bounding box making up the OCR data
                        while (reader.hasNext()) {
                            // Point starts at (0, 0), so a vertex whose x or y member is absent
                            // keeps the value 0.
                            Point v = new Point();
                            reader.beginObject();

                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("x"))
                                    v.x = reader.nextInt();
                                else if (name.equals("y"))
                                    v.y = reader.nextInt();
                                else
                                    reader.skipValue();
                            }

                            // A vertex is kept only when both coordinates are nonzero, so corners
                            // that lie on the strip's top row or left column are left out of the
                            // polygon.
                            if (v.x != 0 && v.y != 0)
                                textAnnotation.vertices.add(v);

                            reader.endObject();
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
            }
            else
                reader.skipValue();
        }

        if (textAnnotation.text != null) {
            // remove non-printable characters (\n, \t, etc.)
            textAnnotation.text = textAnnotation.text.replaceAll("[^\\p{Print}]", "");

            // determine the vertical extent of the text
            int min = Integer.MAX_VALUE;
            // If no vertices were kept, MIN_VALUE minus MAX_VALUE wraps around to 1, so the
            // annotation is dropped by the height test below.
            int max = Integer.MIN_VALUE;
            for (Point tav : textAnnotation.vertices) {
                if (tav.y < min)
                    min = tav.y;
                if (tav.y > max)
                    max = tav.y;
            }

            // Text must span more than 14 pixels vertically; for example corners at y 10 and 30
            // give 20 and are kept, while a box 12 pixels high is discarded.
            if ((max - min) > 14)
                return textAnnotation;
        }

        return null;
    }

    /**
     * Removes at most one fuzzy occurrence of a phrase from the list. Query tokens must already be
     * uppercase, because only the annotation text is uppercased before comparison.
     */
    private static void stripAnnotations(List<TextAnnotation> myArray, String query)
    {
        // Tokens are split on single spaces, so double spaces would produce empty tokens.
        String[] qTokens = query.split(" ");
        if (qTokens.length <= 0)
            return;

        ArrayList<Integer> candidates = new ArrayList<>();
        String qt1;

        int n;

        qt1 = qTokens[0];

        // Every annotation resembling the first token becomes a possible start: its length must be
        // within one of the token's length and its edit distance at most one.
        for (n = 0; n < myArray.size(); ++n) {
            String text = myArray.get(n).text.toUpperCase();

            // allow a length delta of one
            if (Math.abs(qt1.length() - text.length()) > 1)
                continue;

            if (qt1.equals(text) || levenshteinDistance(qt1,text) <= 1)
                candidates.add(n);
        }

        // for each candidate, search forward for the remaining query tokens
        for (int m = 0; m < candidates.size(); ++m) {
            int current = candidates.get(m);

            ArrayList<Integer> text_candidates = new ArrayList<>();

            // put in list for possible removal
            text_candidates.add(current);

            // search within a few annotations per token of the first match
            int last = current;
            // Each later token is looked for after the previous match and no further than 3*w
            // places past the start; with a start at 5, token 1 is searched in 6..8 and token 2 up
            // to 11.
            for (int w=1; w < qTokens.length; ++w) {
                String qtn = qTokens[w];

                for (int i=last+1; i < myArray.size()
                        && i <= current + (w * 3); ++i) {
                    String text = myArray.get(i).text.toUpperCase();

                    // allow a length delta of one
                    if (Math.abs(qtn.length() - text.length()) > 1)
                        continue;

                    if (qtn.equals(text) || levenshteinDistance(qtn,text) <= 1) {
                        // put in list for possible removal
                        text_candidates.add(i);
                        // Advancing last keeps matches in order and non-overlapping; a token that
                        // is not found leaves last unchanged, so the next token searches from the
                        // same place.
                        last = i;
                        break;
                    }
                }
            }

            // One token may be missing: an eight-word phrase needs at least seven matches, while a
            // one-word phrase needs only its starting match.
            if (text_candidates.size() < 1 ||
                    text_candidates.size() < qTokens.length - 1)  // allow one token to be missing
                continue;
            else {
                // ensure consecutive matches are at most three annotations apart
                last = text_candidates.get(0);
                // Consecutive matched indices must be no more than three apart; for example
                // matches at 5, 7 and 11 fail because the gap from 7 to 11 is four.
                int i=1;
                for (; i < text_candidates.size(); ++i) {
                    int ti = text_candidates.get(i);
                    int spacer = ti - last;
                    if (spacer > 3)
                        break;  // end search not found
                    else
                        last = ti;
                }

                // spacing too wide; try the next candidate
                if (i < text_candidates.size())
                    continue;
            }

            // found the query, remove the data from the list
            for (int c = text_candidates.size()-1; c >= 0; --c) {
                // Removing from the highest index down keeps the lower indices valid, and the int
                // cast selects remove(index) rather than remove(Object).
                myArray.remove((int)text_candidates.get(c));
            }

            // Only the first qualifying occurrence is removed, so a phrase printed twice needs two
            // calls.
            break;  // get out of main annotations loop
        }

    }

    /**
     * Returns NOT_TESTED when no score strings, endpoint or key are given; PASSED when the best
     * score reaches passScore; FAILED otherwise, including an empty reply, a service error, or any
     * exception. It does network I/O, which Android rejects on the main thread, and that rejection
     * ends as FAILED.
     */
    @SuppressWarnings("unused")
    public static IURearEndorsement testRearEndorsement(
            Bitmap bitmap,
            ArrayList<String> scoreStrings,
            short passScore,
            String endpoint,
            String apikey)
    {
        // Clears the previous call's results first, so no stale image or score remains after an
        // early return.
        annotatedBitmap = null;
        endorsementScore = 0;

        if (scoreStrings.size() == 0
                || apikey == null || apikey.length() == 0
                || endpoint == null || endpoint.length() == 0) {
            return IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;
        }

        // A 2000-pixel-wide image gives w = 500, so columns 1500 to 1999 are kept at full height.
        try {
            // use the right quarter of the x axis
            int w = (int) (bitmap.getWidth() * 0.25);

            // create clipped bitmap
            Bitmap rbmp = Bitmap.createBitmap(
                    bitmap, bitmap.getWidth() - w, 0, w, bitmap.getHeight());

            // rotate
            Matrix matrix = new Matrix();
            // A 90-degree counter-clockwise turn swaps the sides, so a 500x900 strip becomes
            // 900x500; the OCR coordinates refer to this rotated image, which is why the boxes are
            // drawn onto it.
            matrix.postRotate(-90.0f);
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    rbmp, 0, 0, rbmp.getWidth(), rbmp.getHeight(), matrix, true);

            // Only the rotated copy is used from here on.
            rbmp.recycle();

            // convert bmp to jpeg
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            // NO_WRAP keeps the base64 text on one line so it can sit inside the JSON string
            // literal without escaping.
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            baos.close();

            if (VIPLibrary.DEBUG)
                Log.d(TAG, String.format("rotated/cropped %d x %d, base64 size %d",
                        rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), encodedImage.length()));

            //////////////// setup connection

            URL url = new URL(String.format("%s?key=%s", endpoint, apikey));

            URLConnection connection = url.openConnection();

            // The POST method can be set only on HTTP(S) connections; other URL schemes keep their
            // default.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(10 * 1000);  // ten seconds

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");

            //////////////// write data

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // One request asks for DOCUMENT_TEXT_DETECTION on the embedded image, with a language
            // hint.
            String body = String.format(
                    "{\n" +
                    "\"requests\": [\n" +
                    "{\n" +
                    "  \"image\": {\n" +
                    "      \"content\": \"%s\"\n" +
                    "  },\n" +
                    "  \"imageContext\": {\n" +
                    "      \"languageHints\": [\"us\"]\n" +
                    "  },\n" +
                    "  \"features\": [\n" +
                    "      {\n" +
                    "          \"type\": \"DOCUMENT_TEXT_DETECTION\"\n" +
                    "      }\n" +
                    "  ]\n" +
                    "}\n" +
                    "]\n" +
                    "}\n", encodedImage);

            if (VIPLibrary.DEBUG)
                Log.d(TAG, String.format(
                        Locale.US, "body length %d = %s", body.length(), body));

            // writeBytes sends only the low byte of each char; the body is plain ASCII, so nothing
            // is lost.
            wr.writeBytes(body);
            wr.flush();
            wr.close();

            //////////////// read response

            BufferedReader streamIn = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // readLine drops line breaks, which only removes whitespace between JSON tokens.
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamIn.readLine()) != null)
                responseStrBuilder.append(inputStr);

            if (VIPLibrary.DEBUG)
                Log.d(TAG, String.format("response %s", responseStrBuilder.toString()));

            String json = responseStrBuilder.toString();
            if (json.length() == 0)
                return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;

            // HttpURLConnection's getInputStream throws for HTTP error statuses, which sends those
            // cases to the catch below; this check handles error objects that arrive in a readable
            // body.
            String error = readJsonError(json);
            if (error != null) {
                Log.w(TAG,String.format("Google Vision API error: %s", error));
                return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;
            }

            List<TextAnnotation> googleAnnotations = readJsonString(json);

            // The first annotation is the whole recognised text, so it is dropped only when
            // word-level items follow; a lone item is kept and scored.
            if (googleAnnotations.size() > 1)
            {
                // remove first element which lists the entire ocr'd string
                googleAnnotations.remove(0);

                // ///////////////////////////////////////////////////////////
                //   STRIP OUT CRUFT
                // ///////////////////////////////////////////////////////////

                //   remove known preprinted text from the annotations

                stripAnnotations(googleAnnotations, "CHECK HERE AFTER MOBILE OR REMOTE DEPOSIT");

                // Longer phrases are stripped before shorter phrases that share their words; here
                // the longer mobile-deposit wording is handled first, so the shorter phrase cannot
                // consume part of it.
                stripAnnotations(googleAnnotations, "CHECK HERE IF MOBILE DEPOSIT");

                stripAnnotations(googleAnnotations, "RESERVED FOR FINANCIAL INSTITUTION USE");

                stripAnnotations(googleAnnotations, "DO NOT WRITE SIGN STAMP BELOW THIS LINE");

                stripAnnotations(googleAnnotations, "DO NOT WRITE STAMP OR SIGN BELOW THIS LINE");

                stripAnnotations(googleAnnotations, "WARNING THE BACK OF THIS CHECK CONTAINS A SIMULATED WATERMARK");

                stripAnnotations(googleAnnotations, "HOLD AT 45 ANGLE TO VIEW");

                stripAnnotations(googleAnnotations, "WILL DISAPPEAR AND REAPPEAR WHEN RUBBED OR EXPOSED TO HEAT");

                stripAnnotations(googleAnnotations, "DEPOSITORY BANK ENDORSEMENT");

                stripAnnotations(googleAnnotations, "ENDORSE CHECK HERE");

                // Runs after "ENDORSE CHECK HERE"; in the reverse order this phrase would match
                // ENDORSE and HERE within that text and leave CHECK behind to be scored.
                stripAnnotations(googleAnnotations, "ENDORSE HERE");

                stripAnnotations(googleAnnotations, "DO NOT WRITE SIGN STAMP BELOW THIS TYPE");

                stripAnnotations(googleAnnotations, "KNOW YOUR ENDORSER REQUIRE IDENTIFICATION");

                stripAnnotations(googleAnnotations, "FOR FINANCIAL INSTITUTION USE ONLY");

                stripAnnotations(googleAnnotations, "WRITE STAMP OR SIGN BELOW THIS LINE");

                stripAnnotations(googleAnnotations, "PLEASE ENDORSE ABOVE THIS LINE");
            }

            // ///////////////////////////////////////////////////////////
            //   DRAW BOXES / DETERMINE SCORE
            // ///////////////////////////////////////////////////////////

            Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
            Canvas canvas = new Canvas(rotatedBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Path path = new Path();

            canvas.drawBitmap(rotatedBitmap, new Matrix(), null);

            // Each remaining word gets a green outline of its polygon and a 10-pixel yellow strip
            // with the word in black along the bottom of its bounds.
            for (TextAnnotation te : googleAnnotations) {
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0f);

                // The polygon starts at the first vertex, and close() joins the last vertex back
                // to it.
                Point p = te.vertices.get(0);
                path.reset();
                path.moveTo(p.x, p.y);
                for (int i = 1; i < te.vertices.size(); ++i) {
                    p = te.vertices.get(i);
                    path.lineTo(p.x, p.y);
                }
                path.close();

                canvas.drawPath(path, paint);

                RectF bounds = new RectF();
                path.computeBounds(bounds, true);

                paint.setAlpha(224);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(font);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(10.0f);
                paint.setAntiAlias(true);
                // The label strip is exactly as wide as the measured text at size 10, and the text
                // baseline sits on the bottom edge of the box.
                final float tw = paint.measureText(te.text);
                paint.setColor(Color.YELLOW);
                canvas.drawRect(bounds.left, bounds.bottom - 10,
                        bounds.left + tw, bounds.bottom, paint);

                paint.setColor(Color.BLACK);
                canvas.drawText(te.text, bounds.left, bounds.bottom, paint);
            }

            // Best percentage over all score strings; each string is scored independently.
            short score = 0;

            // compare ocr'd data to pass to get a score

            for (String query : scoreStrings)
            {
                // calculate the score by checking that each token exists in the ocr dataset
                String[] tokens = query.toUpperCase().split(" ");
                ArrayList<EndorsementToken> eTokens = new ArrayList<EndorsementToken>();

                for (String tok : tokens)
                    eTokens.add(new EndorsementToken(tok));

                // zero out the valid eTokens that we know of
                for (EndorsementToken et : eTokens) {
                    for (TextAnnotation ta : googleAnnotations) {
                        final String g = ta.text.toUpperCase();

                        if (et.text.equals(g)) {
                            // exact match
                            et.score = 0;
                            break;
                        }
                    }

                    // Stopping after the first exact hit does not change the result, because the
                    // distance pass below also gives 0 for an exact match.
                    if (et.score == 0)
                        break;
                }

                for (EndorsementToken et : eTokens) {
                    if (et.score == 0)
                        continue;

                    // The penalty is the smallest edit distance to any annotation, capped at the
                    // token length; "SMITH" against an OCR'd "SMLTH" gives 1.
                    int tokenScore = et.text.length();
                    for (TextAnnotation ta : googleAnnotations) {
                        final String g = ta.text.toUpperCase();

                        int s = levenshteinDistance(et.text, g);

                        if (s < tokenScore)
                            et.score = tokenScore = s;
                    }
                }

                int wholeScore = 0;
                int possible = 0;
                for (EndorsementToken et1 : eTokens) {
                    wholeScore += et1.score;
                    possible += et1.text.length();
                }

                // For "JOHN SMITH" with penalties 0 and 1 out of 9 characters, the score is 100 -
                // 11.1, truncated to 88; with no characters possible the score stays 0.
                if (possible > 0)
                    wholeScore = (int) (100.0f - (wholeScore / (float) possible) * 100.0f);

                if (VIPLibrary.DEBUG)
                    Log.d(TAG, String.format("SCORE %s --> %d", query, wholeScore));

                // Only the best matching string counts toward the final score.
                if (wholeScore > score)
                    score = (short) wholeScore;

                // perfection
                if (wholeScore == 100)
                    break;
            }

            // add score to final image
            String scoreAssertion = String.format(Locale.US, "SCORE: %d", score);
            paint.setAlpha(224);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(font);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(10.0f);
            paint.setAntiAlias(true);
            final float sw = paint.measureText(scoreAssertion);
            // The score label is green when the test passes and yellow otherwise, drawn in the
            // strip's bottom-left corner.
            paint.setColor(score >= passScore ? Color.GREEN : Color.YELLOW);
            canvas.drawRect(0, canvas.getHeight(), sw, canvas.getHeight() - 10, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(scoreAssertion, 0, canvas.getHeight(), paint);

            // make a copy of annotated bitmap
            annotatedBitmap = Bitmap.createBitmap(rotatedBitmap);

            // pass or fail acceptable?
            endorsementScore = score;
            // endorsementScore has already been stored, so callers can read the number whichever
            // result is returned.
            return(score >= passScore ?
                    IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED :
                    IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED);

        } catch (Exception ex) {
            // Network, JSON and bitmap failures all end here, leaving annotatedBitmap null and
            // endorsementScore at 0.
            Log.w(TAG,"Google Vision API failure");
            ex.printStackTrace();
        }

        return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;
    }

}
