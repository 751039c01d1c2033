/*
 * Shows call records in an expandable list where each group is one key of a map and its children
 * are that key's call records. Group positions are mapped to keys by the map's key iteration
 * order, which is recomputed on every call, so positions stay consistent only while the map is
 * unchanged. Child rows reuse inflated views through a holder kept in the view tag. bindCallView
 * fills each row with the call's direction, media icon, start time and connected time.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.openvox.voxcon.R;
import com.ellazo.manager.CallRecord;
import com.ellazo.view.CallDetailHolder;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.util2.CallMediaType;

public class CallDetailAdapter extends BaseExpandableListAdapter {

  HashMap<String, List<CallRecord>> groups;
  Context context;
  LayoutInflater inflater;
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
  int maxValue = Integer.MAX_VALUE;

  public CallDetailAdapter(Context context, HashMap<String, List<CallRecord>> groups) {
    this.groups = groups;
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Fills one child row from a call record. The start column shows hours and minutes. The
   * connected column shows the value from getConnectedTime as HH:mm:ss when the call connected,
   * and the unconnected text otherwise.
   */
  private void bindCallView(CallDetailHolder holder, CallRecord cr) {
    long timestamp = cr.getStartTime();
    // The epoch-millisecond start time is boxed so SimpleDateFormat.format treats it as a Number;
    // a call started at 14:05:30 local time shows "14:05".
    String startTime = shortTimeFormat.format(Long.valueOf(timestamp));

    java.util.Calendar connectedTime = cr.getConnectedTime();
    String callStr = "";
    callStr += DateFormat.format("HH:mm:ss", connectedTime);

    boolean isCallout = cr.isCallout();

    final boolean connected = cr.isConnected();

    CallMediaType mediaType = cr.getMediaType();
    cr.getDisplayName();

    switch (mediaType) {
      case Audio:
        holder.typeIcon.setImageResource(R.drawable.recent_call_list_style_audio_ico);
        break;
      case AudioVideo:
      case Video:
        holder.typeIcon.setImageResource(R.drawable.recent_call_list_style_video_ico);
        break;
    }
    holder.inOutView.setText(isCallout ? R.string.callout : R.string.callin);
    holder.startTimeView.setText(startTime);
    // Both halves of the test require connected, so direction does not matter here: any connected
    // call shows its formatted time.
    if ((isCallout && connected) || (!isCallout && connected)) {
      holder.connectTimeView.setText(callStr);
    } else {
      holder.connectTimeView.setText(R.string.unconnect);
    }

    // Only missed incoming calls are red.
    if (!isCallout && !connected) {
      holder.connectTimeView.setTextColor(context.getResources().getColor(R.color.ellazo_color_red));
    } else {
      holder.connectTimeView
          .setTextColor(context.getResources().getColor(R.color.ellazo_color_darkgray));
    }
    // INVISIBLE, unlike GONE, keeps the record icon's space in the row layout when the call has no
    // recordings.
    holder.recordIcon.setVisibility(cr.isHasRecords() ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Group values are the record lists, so the child is looked up by index in the list for that
    // group's key.
    List<CallRecord> child = (List<CallRecord>) getGroup(groupPosition);
    return child.get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }


  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    CallDetailHolder holder;
    // A row is inflated only when the list offers no recycled view; the holder caches the
    // looked-up child views in the tag so recycled rows skip findViewById.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.history_detail_call_lvitem, null);
      holder = new CallDetailHolder();
      holder.startTimeView =
          (TextView) convertView.findViewById(R.id.contact_details_listview_call_starttime);
      holder.typeIcon = convertView.findViewById(R.id.contact_details_listview_call_type);
      holder.connectTimeView =
          (TextView) convertView.findViewById(R.id.contact_details_listview_call_connecttime);
      holder.inOutView = convertView.findViewById(R.id.contact_details_listview_call_inout);
      holder.recordIcon =
          (ImageView) convertView.findViewById(R.id.contact_details_listview_record);
      convertView.setTag(holder);
    } else {
      holder = (CallDetailHolder) convertView.getTag();
    }
    bindCallView(holder, (CallRecord) getChild(groupPosition, childPosition));
    return convertView;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int getChildrenCount(int groupPosition) {
    List<CallRecord> child = (List<CallRecord>) getGroup(groupPosition);
    return child.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    Set<String> keySet = groups.keySet();
    // Turns the key set into an array on each call and indexes it; a position at or past the key
    // count throws ArrayIndexOutOfBoundsException.
    return groups.get(keySet.toArray()[groupPosition]);
  }

  @Override
  public int getGroupCount() {
    return groups.keySet().size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return 1;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    TextView tv = (TextView) inflater.inflate(R.layout.history_detail_call_lvitem_group, null);
    Set<String> keySet = groups.keySet();
    // The header text is the group's map key itself, at the same position getGroup uses.
    tv.setText((String) keySet.toArray()[groupPosition]);
    return tv;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {

    return true;
  }



}
