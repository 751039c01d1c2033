/*
 * Turns text records of five space-separated fields (label, enabled flag, sequence, rank, locked
 * flag) into ParsedItem objects that sort by rank. parseSet and parseArray create a fresh
 * ItemParser for each string. The parser stores the text and separator, and build then splits the
 * text and fills each field in turn. A record that is empty, has the wrong field count or has a
 * bad number comes back as null and is left out of the result.
 */
package app.util2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sorts ascending by rank: ranks 3 and 5 give 3 - 5 = -2, so the rank-3 item comes first.
 * compareTo casts its argument, so comparing against anything other than a ParsedItem throws
 * ClassCastException.
 */
public class ParsedItem implements Comparable {
    boolean enabled;
    String label;
    int sequence;
    int rank;
    boolean locked = false;

    /**
     * Not part of the parsed record, so it stays false until setHidden is called.
     */
    boolean hidden = false;

    /**
     * Private, so new items come only from ItemParser.build, which fills every parsed field.
     */
    private ParsedItem(){}

    public int getSequence() {
        return sequence;
    }

    @Override
    public int compareTo(Object obj) {
        ParsedItem pi = (ParsedItem)obj;
        return getRank() - pi.getRank();
    }

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getRank() {
        return rank;
    }

    /**
     * A locked item is visible only if it is also hidden. For example, locked, not hidden and
     * enabled gives false, while locked, hidden and enabled gives true. Every other item follows
     * its enabled flag.
     */
    public boolean isVisible() {
        if (isLocked() && !isHidden()) {
            return false;
        } else {
            return enabled;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }

    public void setHidden(boolean val) {
        hidden = val;
    }

    public void setRank(int val) {
        rank = val;
    }

    @Override
    public String toString()  {
        // Prints the computed visibility rather than the raw enabled field.
        return label + " " + isVisible() + " " +  sequence + " " + rank + " " + isLocked();
    }

    /**
     * Result order follows the set's iterator, and its size may be smaller than the input because
     * rejected strings are dropped.
     */
    public static List<ParsedItem> parseSet(Set<String> input) {
        List<ParsedItem> res = new ArrayList<>();
        Iterator it = input.iterator();
        while( it.hasNext() ) {
            String curStr = (String) it.next();
            ItemParser parser = new ItemParser();
            ParsedItem pi = parser.parse(curStr, " ");
            if (pi != null) {
                res.add(pi);
            }
        }
        return res;
    }

    public static List<ParsedItem> parseArray(String[] input) {
        List<ParsedItem> res = new ArrayList<>();
        for (String curStr : input) {
            ItemParser parser = new ItemParser();
            ParsedItem pi = parser.parse(curStr, " ");
            if (pi != null) {
                res.add(pi);
            }
        }
        return res;
    }

    // Parses "label enabled sequence rank locked" lines
    public static class ItemParser {
        String text = null;
        String separator = null;

        /**
         * Boolean.parseBoolean does not throw: "true" in any case gives true, and any other text
         * such as "yes" gives false. So this returns false only for an empty token.
         */
        private boolean applyEnabled(ParsedItem item, String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    item.enabled = Boolean.parseBoolean(str);
                    return true;
                } catch(Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Integer.parseInt throws on tokens such as "2a" or "3.5", and that failure makes build
         * return null.
         */
        private boolean applySequence(ParsedItem item, String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    item.sequence = Integer.parseInt(str);
                    return true;
                } catch(Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        private boolean applyLabel(ParsedItem item, String str) {
            if (!TextUtils.isEmpty(str)) {
                item.label = str;
                return true;
            } else {
                return false;
            }
        }

        private boolean applyLocked(ParsedItem item, String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    item.locked = Boolean.parseBoolean(str);
                    return true;
                } catch(Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        private boolean applyRank(ParsedItem item, String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    item.rank = Integer.parseInt(str);
                    return true;
                } catch(Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        public ParsedItem parse(String text, String sep) {
            setText(text);
            setSeparator(sep);
            return  build();
        }

        public ParsedItem build() {
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(separator)) {
                return null;
            }
            // split takes the separator as a regex and drops trailing empty strings. "a  true 1 2
            // false" with two spaces gives six tokens, one of them empty, so the count check
            // rejects it.
            String[] tokens = text.split(separator);
            if (tokens.length != 5) {
                return null;
            }

            ParsedItem item = new ParsedItem();

            // The && chain stops at the first bad field and the half-filled item is discarded.
            // "Home true 1 4 false" gives label Home, enabled true, sequence 1, rank 4 and locked
            // false.
            boolean res = applyLabel(item, tokens[0])
                    && applyEnabled(item, tokens[1])
                    && applySequence(item, tokens[2])
                    && applyRank(item, tokens[3])
                    && applyLocked(item, tokens[4]);
            if (!res) {
                return null;
            } else {
                return item;
            }
        }

        void setText(String val) {
            text = val;
        }

        void setSeparator(String val) {
            separator = val;
        }
    }
}
