/*
 * Groups fixed attribute-id arrays and small index constants, all assigned in one static
 * initializer.
 */
package app.resids;

public final class StyleableIds {
    public static final int indexZero;
    public static final int indexOne;
    public static final int indexTwo;
    public static final int optionZero;
    public static final int optionOne;
    public static final int[] colorStateListItemAttrs;
    public static final int[] fontFamilyAttrs;
    public static final int[] fontFamilyFontAttrs;
    public static final int[] fragmentAttrs;
    public static final int[] fragmentContainerViewAttrs;
    public static final int[] gradientColorAttrs;
    public static final int[] gradientColorItemAttrs;

    static {
        // indexZero to indexTwo are 0, 1 and 2, and optionZero and optionOne are 0 and 1. Reading
        // an array through these indices depends on that array's element order, so reordering an
        // array changes which entry an index picks.
        indexZero = 0x0;
        indexOne = 0x1;
        indexTwo = 0x2;
        optionZero = 0x0;
        optionOne = 0x1;
        // colorStateListItemAttrs and gradientColorItemAttrs both start with 0x10101a5, so index 0
        // of either array reads the same id.
        colorStateListItemAttrs = new int[]{0x10101a5, 0x101031f, 0x7f04002b};
        fontFamilyAttrs = new int[]{0x7f04019b, 0x7f04019c, 0x7f04019d, 0x7f04019e, 0x7f04019f, 0x7f0401a0, 0x7f0401a1};
        fontFamilyFontAttrs = new int[]{0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f040199, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4, 0x7f0403c8};
        fragmentAttrs = new int[]{0x1010003, 0x10100d0, 0x10100d1};
        // Shares entries with fragmentAttrs, but 0x10100d1 sits at index 1 here and at index 2
        // there.
        fragmentContainerViewAttrs = new int[]{0x1010003, 0x10100d1};
        gradientColorAttrs = new int[]{0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
        gradientColorItemAttrs = new int[]{0x10101a5, 0x1010514};
    }
}
