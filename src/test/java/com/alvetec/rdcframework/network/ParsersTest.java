/*
 * Feeds fixed XML replies straight to each operation's parser through onParse, then checks the
 * fields the parser sets. These are an error text, a report URL, a success flag, the per-side
 * results written into a DepositItem, and an error for a reply cut off mid-document. No request is
 * sent; each parse reads its own byte stream.
 */
package com.alvetec.rdcframework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositBase;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Parser rules the jobs rest on that the stand-in's replies do not reach. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    @Before
    public void model() {
        DepositModel.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() {
        RDCFramework.releaseAll();
    }

    @Test
    public void reportReplyWithErrorOrUnusableUrlGivesNoUrl() {
        DepositReportOperation.ReportParser refused = new DepositReportOperation.ReportParser();
        // The Error element's text is copied to mError, and no URL is kept.
        refused.onParse(xml("<R><Error>Deposit 1001 is not held for review</Error></R>"));
        assertEquals("Deposit 1001 is not held for review", refused.mError);
        assertNull(refused.mUrl);

        DepositReportOperation.ReportParser relative = new DepositReportOperation.ReportParser();
        // A relative path is not taken as a URL: mUrl stays null and mError holds the no protocol
        // message with the path.
        relative.onParse(xml("<R><URL>reports/1001.pdf</URL></R>"));
        assertNull(relative.mUrl);
        assertEquals("no protocol: reports/1001.pdf", relative.mError);
    }

    @Test
    public void deleteRepliesAreSuccessfulOnlyWhenTheServerSaysSo() {
        // ok passes login and input validation and says Success; refused fails input validation;
        // failed holds only a SystemError.
        String ok = "<R><LoginValidation>OK</LoginValidation><InputValidation>OK</InputValidation><Success>OK</Success></R>";
        String refused = "<R><LoginValidation>OK</LoginValidation><InputValidation>Unknown deposit 7</InputValidation></R>";
        String failed = "<R><SystemError>Database unavailable</SystemError></R>";

        DepositDeleteOperation.DepositDeleteParser deposit = new DepositDeleteOperation.DepositDeleteParser();
        deposit.onParse(xml(ok));
        assertTrue(deposit.success);
        for (String reply : new String[] {refused, failed}) {
            // A fresh parser for each reply, so a flag left by an earlier parse cannot carry over.
            deposit = new DepositDeleteOperation.DepositDeleteParser();
            deposit.onParse(xml(reply));
            assertFalse(reply, deposit.success);
        }

        DepositItem item = new DepositItem("100001", 2, 7.25, 0);
        // Unlike the deposit parser, the item parser also writes into the item it was built with.
        DepositItemDeleteOperation.DepositItemDeleteParser itemDelete = new DepositItemDeleteOperation.DepositItemDeleteParser(item);
        itemDelete.onParse(xml(ok));
        assertTrue(itemDelete.success);
        for (String reply : new String[] {refused, failed}) {
            item = new DepositItem("100001", 2, 7.25, 0);
            itemDelete = new DepositItemDeleteOperation.DepositItemDeleteParser(item);
            itemDelete.onParse(xml(reply));
            assertFalse(reply, itemDelete.success);
            // A refused reply and a failed reply both leave SystemError as the item's only front
            // result; building a new item each round keeps that list to the one entry.
            assertEquals(reply, Arrays.asList("SystemError"), item.getImageResultsFront());
        }
    }

    @Test
    public void updateOfBothSidesFilesBackOnlyFailuresOnTheBack() {
        Deposit deposit = new Deposit();
        deposit.deposit = new DepositBase("100001", 1001, null, null);
        // An ALL update for item 1 of deposit 1001; the parser is built on the operation and
        // writes into its mItem.
        DepositItemUpdateOperation update = new DepositItemUpdateOperation(deposit, new DepositItem("100001", 1, 12.50, 0),
                DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.ALL, UUID.randomUUID(), null);
        new DepositItemUpdateOperation.DepositItemUpdateParser(update).onParse(xml("<R><LoginValidation>OK</LoginValidation>"
                + "<Results><TooDark>Failed</TooDark><RearEndorsement>Failed</RearEndorsement><KeyValidation>Passed</KeyValidation></Results></R>"));
        // TooDark is filed on the front and RearEndorsement on the back, while the Passed
        // KeyValidation is filed on neither side.
        assertEquals(Arrays.asList("TooDark"), update.mItem.getImageResultsFront());
        assertEquals(Arrays.asList("RearEndorsement"), update.mItem.getImageResultsBack());
    }

    @Test
    public void repliesThatDoNotParseAreErrors() {
        // The root element is never closed, so the XML is not well formed.
        String cut = "<R><LoginValidation>OK</LoginValidation>";
        Deposit deposit = new Deposit();
        deposit.deposit = new DepositBase("100001", 1001, null, null);

        // The commit parser is an inner class and needs an operation instance. Each of the six
        // parsers below must record an error for the cut reply rather than throw.
        DepositCommitOperation.DepositCommitParser commit = new DepositCommitOperation(deposit, null).new DepositCommitParser();
        commit.onParse(xml(cut));
        assertNotNull(commit.error);
        DepositInitOperation.DepositInitParser init = new DepositInitOperation.DepositInitParser(new DepositInitOperation(deposit, null));
        init.onParse(xml(cut));
        assertNotNull(init.error);
        HistoryAuditQueryOperation.HistoryParser history = new HistoryAuditQueryOperation.HistoryParser();
        history.onParse(xml(cut));
        assertNotNull(history.mError);
        HeldForReviewDeleteOperation.DeleteParser held = new HeldForReviewDeleteOperation.DeleteParser(new HeldForReviewDeleteOperation(null, 1001, null));
        held.onParse(xml(cut));
        assertNotNull(held.mError);
        DepositReportOperation.ReportParser report = new DepositReportOperation.ReportParser();
        report.onParse(xml(cut));
        assertNotNull(report.mError);
        RegistrationParser registration = new RegistrationParser();
        registration.onParse(xml(cut));
        assertNotNull(registration.mError);
    }

    private static ByteArrayInputStream xml(String text) {
        // Wraps the text's UTF-8 bytes as the stream onParse reads.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
