package com.alvetec.rdcframework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.model.DepositModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Parser rules the history jobs rest on that the stand-in's replies do not reach. */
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
        refused.onParse(xml("<R><Error>Deposit 1001 is not held for review</Error></R>"));
        assertEquals("Deposit 1001 is not held for review", refused.mError);
        assertNull(refused.mUrl);

        DepositReportOperation.ReportParser relative = new DepositReportOperation.ReportParser();
        relative.onParse(xml("<R><URL>reports/1001.pdf</URL></R>"));
        assertNull(relative.mUrl);
        assertNull(relative.mError);
    }

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
