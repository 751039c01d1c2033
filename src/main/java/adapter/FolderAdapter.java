/*
 * Lists the root folders handed in by the caller, with each one's name and path, and passes a
 * tapped folder to the listener. The list is kept by reference, so the caller must call a notify
 * method after changing it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.openvox.voxcon.R;

import java.util.ArrayList;

import entity.FileItem;

/**
 * The root folders of the file picker's drawer, each with its path; a tap chooses one.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {

    public interface OnFolderSelectListener {
        void onFolderSelect(FileItem folder);
    }

    private final LayoutInflater inflater;
    private final ArrayList<FileItem> folders;
    private OnFolderSelectListener listener;

    public FolderAdapter(Context context, ArrayList<FileItem> folders) {
        this.inflater = LayoutInflater.from(context);
        this.folders = folders;
    }

    public void setOnFolderSelectListener(OnFolderSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_folder_media, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The folder is captured at bind time, so a tap reports the item the row showed when it
        // was last bound.
        final FileItem folder = folders.get(position);
        holder.name.setText(folder.getName());
        holder.path.setText(folder.getPath());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (listener != null) {
                    listener.onFolderSelect(folder);
                }
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView path;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_folder_item_name);
            path = view.findViewById(R.id.tv_folder_item_path);
        }
    }
}
