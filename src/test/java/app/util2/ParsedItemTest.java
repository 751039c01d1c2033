/*
 * Checks that ParsedItem.parseSet keeps only lines of exactly five single-space-separated fields
 * whose third and fourth fields are whole numbers, and drops the rest without failing.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsedItemTest {


    @Test
    public void dropsMalformedLines() {
        // The LinkedHashSet keeps the listed order. Only the first line is well formed; the others
        // have a double space, a decimal, a non-number, four fields, no text at all, or six
        // fields.
        List<ParsedItem> items = ParsedItem.parseSet(new LinkedHashSet<>(Arrays.asList(
                "OPUS true 120 5 false", "OPUS  true 120 5 false", "OPUS true 3.0 5 false",
                "OPUS true 120 x false", "OPUS true 120 5", "", "H264 true 125 1 false extra")));
        assertEquals(1, items.size());
        // The rank is the fourth field of the one surviving line: 5.
        assertEquals(5, items.get(0).getRank());
    }

}
