/*
 * Guards ids that ResIds and StyleableIds hold as numeric constants. Each must equal the value the
 * resource build assigns, so any resource change that shifts the generated ids fails here instead
 * of letting the app read the wrong views or attributes.
 */
package app.resids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.openvox.voxcon.R;

import org.junit.Test;

/**
 * The ids the code holds as numbers are the ids the resource build gives.
 */
public class ResourceIdsTest {
    @Test
    public void theHeldIdsAreTheBuiltOnes() {
        assertEquals(R.id.title_id, ResIds.titleId);
        assertEquals(R.id.subtitle_id, ResIds.subtitleId);
        assertEquals(R.id.icon_id, ResIds.iconId);
        assertArrayEquals(R.styleable.ColorStateListItem, StyleableIds.colorStateListItemAttrs);
        assertArrayEquals(R.styleable.FontFamilyFont, StyleableIds.fontFamilyFontAttrs);
        assertArrayEquals(R.styleable.GradientColor, StyleableIds.gradientColorAttrs);
        assertArrayEquals(R.styleable.GradientColorItem, StyleableIds.gradientColorItemAttrs);
        // The comparison is by ordered array because obtainStyledAttributes returns values by
        // position. fontFamilyAttrs must list these seven attributes in exactly this order.
        assertArrayEquals(new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery,
                R.attr.fontProviderSystemFontFamily}, StyleableIds.fontFamilyAttrs);
    }
}
