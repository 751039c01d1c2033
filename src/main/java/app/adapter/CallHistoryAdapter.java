/*
 * Lists call history entries, one row per ContactLink, showing the remote party's name with a
 * repeat count, plus number, call direction, media type, time and avatar. getView recycles rows
 * through a holder stored in the view tag and hands each one to bindView. bindView reads the
 * link's CallRecord and, when the record points to a stored contact, that contact's name and
 * photo. A map of checked record ids backs multi-select: bindView reads it through isChecked, and
 * setChecked, checkAll, clearChecked and getCheckedIds work on the same map.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.manager.CallRecord;
import com.ellazo.view.CallHistoryHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.contact2.Contact;
import app.contact2.ContactLink;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.util2.CallMediaType;
import app.util2.DateFormatter;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

public class CallHistoryAdapter extends BaseAdapter {

    private List<ContactLink> records;
    Context context;
    com.bumptech.glide.RequestManager imageLoader;
    View.OnClickListener clickListener;
    Drawable audioIcon, videoIcon, answerIcon, outgoingIcon, noAnswerIcon;
    /**
     * Photos keyed by "contactId-contactType", filled lazily in bindView, so a contact whose photo
     * was found is not fetched again on later binds.
     */
    HashMap photoCache = new HashMap();
    /**
     * Keys are call record ids, not list positions; only checked ids are stored, each mapped to
     * true.
     */
    HashMap<Integer, Boolean> checkedPositions = new HashMap<>();
    LayoutInflater inflater;

    public CallHistoryAdapter(Context context, List<ContactLink> records,
                              View.OnClickListener historyclickListener) {
        this.context = context;
        imageLoader = com.bumptech.glide.Glide.with(context);
        this.records = records;
        this.clickListener = historyclickListener;
        inflater = LayoutInflater.from(context);
        // Each icon is loaded once and given bounds from its intrinsic size, because
        // setCompoundDrawables draws a drawable at its existing bounds and does not set them.
        audioIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_audio_ico);
        audioIcon.setBounds(0, 0, audioIcon.getIntrinsicWidth(), audioIcon.getIntrinsicHeight());
        videoIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_video_ico);
        videoIcon.setBounds(0, 0, videoIcon.getIntrinsicWidth(), videoIcon.getIntrinsicHeight());
        answerIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_answer_ico);
        answerIcon.setBounds(0, 0, answerIcon.getIntrinsicWidth(), answerIcon.getIntrinsicHeight());
        outgoingIcon = this.context.getResources().getDrawable(R.drawable.recent_call_outr_ico);
        outgoingIcon
                .setBounds(0, 0, outgoingIcon.getIntrinsicWidth(), outgoingIcon.getIntrinsicHeight());
        noAnswerIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_noanswer_ico);
        noAnswerIcon.setBounds(0, 0, noAnswerIcon.getIntrinsicWidth(), noAnswerIcon
                .getIntrinsicHeight());
    }

    private void bindAvatar(CallHistoryHolder holder, Bitmap photo, String name) {
        // Clearing the bitmap first keeps a recycled row from showing the previous contact's
        // photo; without a photo the row switches to the initials avatar.
        holder.avatarImage.setImageBitmap(null);
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarText.setVisibility(View.GONE);
        if (photo != null) {
            holder.avatarImage.setImageBitmap(photo);
        } else {
            bindTextAvatar(holder, name);
        }
    }

    private void bindTextAvatar(CallHistoryHolder holder, String name) {

        holder.avatarImage.setVisibility(View.GONE);
        holder.avatarText.setVisibility(View.VISIBLE);
        // Initials come from StringUtils.getInitials on the display name, which may be a SIP
        // address when no name is known.
        String initials = StringUtils.getInitials(name);
        holder.avatarText.setText(initials);
    }

    private void bindView(CallHistoryHolder holder, ContactLink link, ListView listView) {

        CallRecord cr = link.getRecord();
        holder.moreView.setOnClickListener(clickListener);
        holder.moreView.setTag(link);
        String displayName = "";
        long start_time = cr.getStartTime();
        String startTime = DateFormatter.formatSmartDate(new Date(start_time), context);
        boolean isCallout = cr.isCallout();
        boolean connected = cr.isConnected();
        CallMediaType mediaType = cr.getMediaType();

        holder.startTimeView.setText(startTime);
        ContactType contactType = cr.getContactType();

        int contactId = cr.getRcontactId();

        switch (mediaType) {
            case Audio:
                holder.nameView.setCompoundDrawables(null, null, audioIcon, null);
                break;
            case Video:
            case AudioVideo:
                holder.nameView.setCompoundDrawables(null, null, videoIcon, null);
                break;
        }

        String calleeNo = SipUriUtils.extractUri(cr.getRemoteUri());
        holder.numberView.setText(calleeNo);
        // The direction icon goes left of the number; this step must come before the missed-call
        // check below, which replaces it for incoming calls that never connected.
        holder.numberView.setCompoundDrawables(isCallout ? outgoingIcon : answerIcon, null, null,
                null);

        // Any unconnected call, incoming or outgoing, shows its name in red; connected calls use
        // black.
        holder.nameView.setTextColor(context.getResources().getColor(
                connected ? android.R.color.black : R.color.ellazo_color_red));

        if (!isCallout && !connected) {
            holder.numberView.setCompoundDrawables(noAnswerIcon, null, null, null);
        }

        // The name falls back to the address extracted from the remote URI when the record carries
        // no display name.
        displayName = cr.getRemoteDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = SipUriUtils.extractUri(cr.getRemoteUri());
        }

        // A positive contact id with a type other than NONE links the call to a stored contact.
        // That contact's resolved name replaces the call's name and its photo is looked up;
        // otherwise only initials are shown.
        if (contactId > 0 && contactType != ContactType.NONE) {
            // For contact id 42 the key is "42-" followed by the type's string form, so the same
            // id under different contact types is cached separately.
            String cacheKey = contactId + "-" + contactType;
            Bitmap photo = (Bitmap) photoCache.get(cacheKey);
            if (photo == null) {
                PortApplication.getInstance().log("showImageAvatar", "getPhoto =" + cacheKey);
                photo = ContactRepository.getPhoto(context, contactId, contactType);
                photoCache.put(cacheKey, photo);
            }
            Contact vcard = ContactRepository.loadContactWithFields(context, contactId, contactType);
            if (vcard != null) {
                displayName = vcard.resolveName();
            }
            bindAvatar(holder, photo, displayName);
        } else {
            bindTextAvatar(holder, displayName);
        }

        // A call count of 3 shows "Ann(3)"; a count of 0 or 1 shows the name alone.
        if (link.getCallCount() > 1) {
            holder.nameView.setText(displayName + "(" + link.getCallCount() + ")");
        } else {
            holder.nameView.setText(displayName);
        }

        // Checkboxes appear only in multiple-choice mode; the record id is narrowed to int to
        // match the keys that setChecked stores.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            long recordId = cr.getRecordId();
            boolean checked = isChecked((int) recordId);
            CheckBox checkBox = holder.checkBox;
            if (checked) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

    }

    /**
     * Returns a new list of the checked record ids, in the HashMap's unspecified order.
     */
    public ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> list = new ArrayList<>();
        list.addAll(checkedPositions.keySet());
        return list;
    }

    /**
     * True only when every row's record id is a key in the checked map; an empty list returns
     * true.
     */
    public boolean isAllChecked() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            int id = (int) getItemId(i);
            if (!checkedPositions.containsKey(id)) {
                return false;
            }
        }
        return true;
    }

    public boolean isChecked(int recordId) {

        boolean result = false;
        // A missing id makes get return null, whose unboxing throws NullPointerException; catching
        // it leaves the result false.
        try {
            result = checkedPositions.get(recordId).booleanValue();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Unchecking removes the id instead of storing false, so the map's keys are exactly the
     * checked ids; notifyDataSetChanged then rebinds rows so checkboxes update.
     */
    public void setChecked(int recordId, boolean isChecked) {
        if (isChecked) {
            checkedPositions.put(recordId, Boolean.valueOf(isChecked));
        } else {
            checkedPositions.remove(recordId);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the map from every current row's record id; unlike setChecked it does not call
     * notifyDataSetChanged, so visible checkboxes change only after the caller refreshes the list.
     */
    public void checkAll() {
        checkedPositions.clear();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            int id = (int) getItemId(i);
            checkedPositions.put(id, Boolean.valueOf(true));
        }
    }

    /**
     * Also leaves the redraw to the caller, as checkAll does.
     */
    public void clearChecked() {
        checkedPositions.clear();
    }

    @Override
    public int getCount() {
        // A null record list counts as empty.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the call record's id, the same value used as a key in the checked map.
        CallRecord callRecord = records.get(position).getRecord();
        return callRecord.getRecordId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CallHistoryHolder holder;
        View view;
        // Only a missing convertView leads to inflation and lookup of the row's child views;
        // recycled rows take the holder from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.history_detail_item, null);
            holder = new CallHistoryHolder();
            holder.nameView = view.findViewById(R.id.history_detail_call_name);
            holder.numberView = view.findViewById(R.id.history_detail_call_number);
            holder.startTimeView = view.findViewById(R.id.history_detail_starttime);
            holder.avatarImage = view.findViewById(R.id.user_avatar_image);
            holder.avatarText = view.findViewById(R.id.user_avatar_text);
            holder.moreView = view.findViewById(R.id.history_detail_more);
            holder.checkBox = view.findViewById(R.id.history_item_radiobox);
            holder.rootView = view;
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (CallHistoryHolder) view.getTag();
        }
        ContactLink link = (ContactLink) getItem(position);
        // The parent is cast to ListView so bindView can read its choice mode, so this adapter
        // needs a ListView parent.
        bindView(holder, link, (ListView) parent);
        return view;
    }

}
