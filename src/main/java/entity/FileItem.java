/*
 * Wraps a path that existed when the item was made, plus the item it was listed under, so a picker
 * can walk up through getParent. Directory state is read from disk on each call. getChildren lists
 * the folder fresh every time and builds children that point back to this item.
 */
package entity;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A file or folder shown by the file picker, with the folder it was listed from. Two items of the
 * same path are equal.
 */
public class FileItem {

    private final FileItem parent;
    private final String path;
    private final String name;

    private FileItem(FileItem parent, String path, String name) {
        this.parent = parent;
        this.path = path;
        this.name = name;
    }

    /** null when the path is empty or nothing is there. */
    public static FileItem create(FileItem parent, String path, String name) {
        // Existence is checked only here; a file deleted later still has its item.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return new FileItem(parent, path, name);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public FileItem getParent() {
        return parent;
    }

    public boolean isDirectory() {
        // Read from disk on every call, so the answer can change between calls.
        return new File(path).isDirectory();
    }

    /** Folders first, then files, each by name; hidden entries are left out. null for a file. */
    public List<FileItem> getChildren() {
        File[] files = new File(path).listFiles();
        // listFiles gives null for a path that is not a folder or cannot be read.
        if (files == null) {
            return null;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files; within each group, names are compared without case,
                // so "b" comes before "C".
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<FileItem> children = new ArrayList<>(files.length);
        for (File f : files) {
            // Names starting with "." are skipped after sorting, so the list may be shorter than
            // files.
            if (!f.getName().startsWith(".")) {
                // Built with the constructor directly, skipping the existence check, since the
                // entry has just been listed.
                children.add(new FileItem(this, f.getPath(), f.getName()));
            }
        }
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Parent and name are ignored, so the same path reached by two routes compares equal.
        return o instanceof FileItem && path.equals(((FileItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
