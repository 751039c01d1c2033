/*
 * Shows the entries of one folder in a RecyclerView and keeps a selection list that refresh never
 * clears, so files picked in one folder stay picked when another folder is loaded. The host calls
 * refresh with each listing. onBindViewHolder wires each row's click: folders go to the folder
 * listener, files go to toggle. toggle changes the selection, redraws every row so the checkboxes
 * match, then tells the file listener the new count.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import entity.FileItem;

/**
 * The files and folders of one folder of the file picker. A tap on a folder opens it; a tap on a
 * file selects or unselects it: one at a time in single mode, else up to maxSelectCount (no limit
 * when 0 or less). The selection is kept across folders.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {

    /**
     * Called after each change of the selection, with the file, whether it was added, and the new
     * size; a tap refused by the limit sends nothing.
     */
    public interface OnFileSelectListener {
        void onFileSelect(FileItem file, boolean isSelected, int selectCount);
    }

    public interface OnFolderClickListener {
        void onFolderClick(FileItem folder, int position);
    }

    private final LayoutInflater inflater;
    private final int maxSelectCount;
    private final boolean isSingle;
    /**
     * The entries of the folder on screen, replaced whole by refresh.
     */
    private final List<FileItem> items = new ArrayList<>();
    /**
     * The chosen files in the order they were picked; getSelectFiles returns this same list, so
     * changes a caller makes to it show up here.
     */
    private final ArrayList<FileItem> selected = new ArrayList<>();
    private OnFileSelectListener fileSelectListener;
    private OnFolderClickListener folderClickListener;

    public FileAdapter(Context context, int maxSelectCount, boolean isSingle) {
        this.inflater = LayoutInflater.from(context);
        this.maxSelectCount = maxSelectCount;
        this.isSingle = isSingle;
    }

    /**
     * A null listing shows an empty folder.
     */
    public void refresh(List<FileItem> files) {
        items.clear();
        if (files != null) {
            items.addAll(files);
        }
        notifyDataSetChanged();
    }

    public List<FileItem> getSelectFiles() {
        return selected;
    }

    public void setOnFileSelectListener(OnFileSelectListener listener) {
        this.fileSelectListener = listener;
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        this.folderClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_file_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final FileItem item = items.get(position);
        final boolean folder = item.isDirectory();
        holder.name.setText(item.getName());
        holder.icon.setActivated(folder);
        // INVISIBLE rather than GONE, so folder rows keep the checkbox's space and line up with
        // file rows.
        holder.check.setVisibility(folder ? View.INVISIBLE : View.VISIBLE);
        // contains uses FileItem's equals, so a file listed again after a refresh shows as ticked
        // only if that equals treats the two objects as equal.
        holder.check.setChecked(selected.contains(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folder) {
                    if (folderClickListener != null) {
                        // The position is read at tap time, because the position given at bind can
                        // be out of date after the list changes.
                        folderClickListener.onFolderClick(item, holder.getAdapterPosition());
                    }
                } else {
                    toggle(item);
                }
            }
        });
    }

    /**
     * Example: with maxSelectCount 3 and 3 files chosen, a tap on a fourth returns early with no
     * redraw or callback; in single mode the old pick is dropped first, so the count stays 1.
     */
    private void toggle(FileItem item) {
        boolean select = !selected.contains(item);
        if (select) {
            if (isSingle) {
                selected.clear();
            } else if (maxSelectCount > 0 && selected.size() >= maxSelectCount) {
                return;
            }
            selected.add(item);
        } else {
            selected.remove(item);
        }
        // Every row is redrawn, because in single mode the row that lost its tick can be anywhere
        // in the list.
        notifyDataSetChanged();
        if (fileSelectListener != null) {
            fileSelectListener.onFileSelect(item, select, selected.size());
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox check;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_file_icon);
            name = view.findViewById(R.id.tv_file_name);
            check = view.findViewById(R.id.cb_file_select);
        }
    }
}
