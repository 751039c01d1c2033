package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsedItemTest {

    @Test
    public void parsesAndWritesACodecLine() {
        List<ParsedItem> items = ParsedItem.parseArray(new String[]{"PCMU true 0 2 false", "G729 false 18 1 false"});
        Collections.sort(items);
        assertEquals("G729", items.get(0).getLabel());
        assertEquals(18, items.get(0).getSequence());

        items.get(0).setEnabled(true);
        items.get(0).setRank(3);
        assertEquals("G729 true 18 3 false", items.get(0).toString());
        assertEquals("PCMU true 0 2 false", items.get(1).toString());
    }

    @Test
    public void dropsMalformedLines() {
        List<ParsedItem> items = ParsedItem.parseSet(new LinkedHashSet<>(Arrays.asList(
                "OPUS true 120 5 false", "OPUS  true 120 5 false", "OPUS true 3.0 5 false",
                "OPUS true 120 x false", "OPUS true 120 5", "", "H264 true 125 1 false extra")));
        assertEquals(1, items.size());
        assertEquals(5, items.get(0).getRank());
    }

    @Test
    public void lockedCodecsShowOnlyWhenHidden() {
        ParsedItem locked = ParsedItem.parseArray(new String[]{"G722 true 9 4 true"}).get(0);
        assertTrue(locked.isLocked());
        assertFalse(locked.isVisible());
        locked.setHidden(true);
        assertTrue(locked.isVisible());
        assertEquals("G722 true 9 4 true", locked.toString());
    }
}
