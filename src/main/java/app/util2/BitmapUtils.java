/*
 * Holds two separate helpers. rotate builds a matrix that turns and mirrors a bitmap. mergeVideos
 * joins MP4 files with the mp4parser library: it groups their tracks by handler type and appends
 * each group into one track. Every input is opened as a data source and all of them are closed in
 * finally, after the output has been written.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turning pictures and joining recorded videos.
 */
public class BitmapUtils {

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        return rotate(degrees, bitmap, false, false);
    }

    /**
     * The bitmap turned clockwise by degrees, then mirrored left-right (flipX) or upside down
     * (flipY); the same bitmap when nothing changes.
     */
    public static Bitmap rotate(int degrees, Bitmap bitmap, boolean flipX, boolean flipY) {
        // Example: 360 or -720 with no flips returns the input object itself, so recycling the
        // result also recycles the input.
        if (degrees % 360 == 0 && !flipX && !flipY) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // postScale comes after postRotate, so the mirroring applies to the image after it has
        // been turned.
        matrix.postRotate(degrees);
        matrix.postScale(flipX ? -1 : 1, flipY ? -1 : 1);
        // The filter flag smooths pixels when the matrix is not a whole-pixel move.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the MP4 files one after the other into outPath: the tracks of one kind (video, sound)
     * are appended in the order of the inputs.
     */
    public static void mergeVideos(Context context, String outPath, List<String> inputPaths) throws IOException {
        List<FileDataSourceImpl> sources = new ArrayList<>();
        try {
            // LinkedHashMap keeps kinds in the order they are first met, so the output tracks
            // follow the first input's order.
            Map<String, List<Track>> tracksByKind = new LinkedHashMap<>();
            for (String path : inputPaths) {
                FileDataSourceImpl source = new FileDataSourceImpl(new File(path));
                sources.add(source);
                for (Track track : MovieCreator.build(source).getTracks()) {
                    // Example: two inputs, each with a vide and a soun track, give two groups of
                    // two tracks each.
                    List<Track> tracks = tracksByKind.get(track.getHandler());
                    if (tracks == null) {
                        tracks = new ArrayList<>();
                        tracksByKind.put(track.getHandler(), tracks);
                    }
                    tracks.add(track);
                }
            }
            Movie movie = new Movie();
            for (List<Track> tracks : tracksByKind.values()) {
                // AppendTrack plays its tracks one after another; a kind missing from one input
                // simply has fewer parts.
                movie.addTrack(new AppendTrack(tracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(movie);
            // The container is written while the sources are still open, because the tracks read
            // their samples from them.
            try (FileOutputStream out = new FileOutputStream(outPath)) {
                container.writeContainer(out.getChannel());
            }
        } finally {
            for (FileDataSourceImpl source : sources) {
                source.close();
            }
        }
    }
}
