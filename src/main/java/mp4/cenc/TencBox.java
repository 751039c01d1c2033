/*
 * Declares the track encryption box under the four-character type code tenc.
 */
package mp4.cenc;

import com.googlecode.mp4parser.boxes.AbstractTrackEncryptionBox;

public class TencBox extends AbstractTrackEncryptionBox {
    public TencBox() {
        super("tenc");
    }
}
