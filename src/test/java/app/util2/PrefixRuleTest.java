/*
 * Robolectric checks of PrefixRule loaded from a database cursor row. applyRule removes delPrefix
 * when the number starts with it and then prepends addPrefix. The ruleenable column sets enabled.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefixRuleTest {

    /**
     * A one-row MatrixCursor with the rule table's columns, moved onto its row before fromCursor
     * reads it.
     */
    static PrefixRule rule(String delPrefix, String addPrefix) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "accountid", "rulename", "rulematcher",
                "delprefix", "addprefix", "ruleenable", "rulepriority"});
        cursor.addRow(new Object[]{7, 2, "national", "0*", delPrefix, addPrefix, 1, 3});
        cursor.moveToFirst();
        return PrefixRule.fromCursor(cursor);
    }


    @Test
    public void deletesOnlyAMatchingPrefixAndKeepsEmptyNumbers() {
        // "1234" lacks the leading 0, so nothing is removed, yet +86 is still added.
        assertEquals("+861234", rule("0", "+86").applyRule("1234"));
        // A null addPrefix adds nothing after "00" is stripped.
        assertEquals("1234", rule("00", null).applyRule("001234"));
        assertEquals("01234", rule("", "").applyRule("01234"));
        // An empty number gets no prefix, and null stays null.
        assertEquals("", rule("0", "+86").applyRule(""));
        assertNull(rule("0", "+86").applyRule(null));
    }

    @Test
    public void aRuleStoredDisabledLoadsDisabled() {
        // Only the ruleenable column exists, and fromCursor still loads a rule from it.
        MatrixCursor cursor = new MatrixCursor(new String[]{"ruleenable"});
        cursor.addRow(new Object[]{0});
        cursor.moveToFirst();
        assertFalse(PrefixRule.fromCursor(cursor).enabled);
        assertTrue(rule("0", "+86").enabled);
    }

}
