/*
 * Shows prefix rules as named rows, each with a delete control and a drag handle, on top of
 * DataListAdapter, which holds the rule list as items. A single delete listener given at
 * construction serves every row and tells rules apart by the record id tagged on the clicked view.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.openvox.voxcon.R;
import com.ellazo.view.CallRuleHolder;
import com.ellazo.view.DataListAdapter;

import java.util.HashMap;
import java.util.List;

import app.util2.PrefixRule;

public class CallRuleAdapter extends DataListAdapter<PrefixRule> {
    private final LayoutInflater inflater;
    private final Context context2;
    private View.OnClickListener deleteListener = null;

    HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    int textSize = 16;



    public CallRuleAdapter(Context context, List<PrefixRule> codecs, View.OnClickListener deleteListener) {
        super(context, codecs);
        this.context2 = context;
        inflater = LayoutInflater.from(context);
        this.deleteListener = deleteListener;
    }



    @Override
    public View createView(int position, View convertView, ViewGroup parent) {

        CallRuleHolder holder;
        // The view lookups and the listener are set only when a row is first inflated; recycled
        // rows get them back through the holder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_callrule_item, null);
            holder = new CallRuleHolder();
            convertView.setTag(holder);

            holder.deleteView = convertView.findViewById(R.id.callrule_item_del);
            holder.moverView = convertView.findViewById(R.id.callrule_item_mover);
            holder.nameView = convertView.findViewById(R.id.callrule_item_name);
            holder.deleteView.setOnClickListener(deleteListener);
        } else {
            holder = (CallRuleHolder) convertView.getTag();
        }

        PrefixRule prefixRule = items.get(position);

        // Retagged on every bind because a recycled row's delete view may still carry the id of
        // the rule it showed before.
        holder.deleteView.setTag(prefixRule.getRecordId());
        holder.nameView.setText(prefixRule.getName());
        return convertView;
    }




    @Override
    public long getItemId(int position) {
        // Uses the rule's record id rather than its position as the row id.
        return getItem(position).getRecordId();
    }
}
