/*
 * Renders ParsedItem entries as codec rows with a name, an on/off toggle and a drag handle.
 * editable and reorderMode are plain flags read when a row is bound, so their setters take effect
 * only on rows bound afterwards. The shared checked-change listener finds which item was switched
 * from the position stored in the toggle's tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.openvox.voxcon.R;
import com.ellazo.view.DataListAdapter;

import java.util.List;

import app.util2.ParsedItem;

public class CodecAdapter extends DataListAdapter<ParsedItem> {
    LayoutInflater inflater = null;
    boolean editable= true;
    boolean reorderMode = false;

    CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    public CodecAdapter(Context context, List<ParsedItem> codecs, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        super(context, codecs);

        inflater = LayoutInflater.from(this.context);
        this.checkedChangeListener = checkedChangeListener;
    }



    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        CodecViewHolder holder= null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_main_setting_fragment_codec_item, parent,false);
            holder = new CodecViewHolder();
            holder.nameView = convertView.findViewById(R.id.activity_main_fragment_setting_codec_itemname);
            holder.toggleView = convertView.findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle);
            holder.moverView = convertView.findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
            convertView.setTag(holder);
        } else {
            holder = (CodecViewHolder) convertView.getTag();
        }

        ParsedItem codec = items.get(position);
        // Reset to white on each bind since a recycled row may still have the gray background of a
        // locked item.
        convertView.setBackgroundResource(R.color.ellazo_color_white);
        if(codec.isLocked()){
            Drawable drawable = context.getResources().getDrawable(R.drawable.set_important);
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null,null,drawable,null);

            // Only locked items that are not hidden get the gray background; locked hidden ones
            // keep the marker icon on a white row.
            if(!codec.isHidden()) {
                convertView.setBackgroundResource(R.color.ellazo_color_unavalable_gray);
            }
        }
        else{
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }

        // Reorder mode swaps the toggle for the drag handle, so a row offers switching or moving
        // but not both at once.
        if(reorderMode){
            holder.moverView.setVisibility(View.VISIBLE);
            holder.toggleView.setVisibility(View.GONE);
        }
        else{
            holder.toggleView.setVisibility(View.VISIBLE);
            holder.moverView.setVisibility(View.GONE);
        }

        holder.nameView.setText(codec.getLabel());

        holder.toggleView.setTag(Integer.valueOf(position));
        holder.toggleView.setChecked(codec.isVisible());
        holder.toggleView.setOnCheckedChangeListener(checkedChangeListener);

        // The toggle is live only when the adapter is editable and the item is not
        // locked-and-shown. For example, a locked but hidden item in an editable list stays
        // switchable, while a locked shown one is disabled and has its listener removed so no
        // change is reported.
        if(!(codec.isLocked() && (!codec.isHidden())) && editable) {
            holder.toggleView.setEnabled(true);
        } else {
            holder.toggleView.setEnabled(false);
            holder.toggleView.setOnCheckedChangeListener(null);
        }

        return convertView;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setReorderMode(boolean reorderMode) {
        this.reorderMode = reorderMode;
    }


    @Override
    public long getItemId(int position) {
        // Row ids come from the item's sequence, not its position.
        return getItem(position).getSequence();
    }

    class CodecViewHolder{
        TextView nameView;
        ImageView moverView;
        ToggleButton toggleView;

    }
}
