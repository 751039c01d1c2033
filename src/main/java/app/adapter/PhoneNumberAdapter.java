/*
 * Lists a contact's phone numbers and SIP addresses, each row with audio-call, video-call and
 * message buttons. One click listener serves all three buttons of every row. Each button's tag
 * carries the entry's label, so the listener can tell which number was clicked.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.openvox.voxcon.R;
import com.ellazo.view.PhoneNumberHolder;

import java.util.List;

import app.contact2.Contact;

public class PhoneNumberAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private List<Contact.LabeledEntry> phones;
    private View.OnClickListener clickListener;

    public PhoneNumberAdapter(Context context , List<Contact.LabeledEntry> phones){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.phones = phones;
    }

    /**
     * Must be called before rows are first drawn: the listener is attached only when a row is
     * inflated, so later changes do not reach existing or recycled rows.
     */
    public void setClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    @Override
    public Object getItem(int index) {
        return phones.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        PhoneNumberHolder holder;

        if(convertView == null){
            holder= new PhoneNumberHolder();
            convertView = inflater.inflate(R.layout.contact_detail_phones_lvitem, null);
            holder.audioCallView = convertView.findViewById(R.id.activity_main_contact_fragment_detail_audiocall);
            holder.videoCallView = convertView.findViewById(R.id.activity_main_contact_fragment_detail_videocall);
            holder.sendMsgView = convertView.findViewById(R.id.activity_main_contact_fragment_detail_sendmsg);
            holder.sendMsgView.setEnabled(true);
            holder.videoCallView.setEnabled(true);
            holder.numberView = convertView.findViewById(R.id.activity_main_contact_fragment_detail_nubmer);
            holder.typeView =convertView.findViewById(R.id.activity_main_contact_fragment_detail_type);

            holder.audioCallView.setOnClickListener(clickListener);
            holder.videoCallView.setOnClickListener(clickListener);
            holder.sendMsgView.setOnClickListener(clickListener);

            convertView.setTag(holder);
        }
        else{
            holder = (PhoneNumberHolder) convertView.getTag();
        }

        Contact.LabeledEntry phone = (Contact.LabeledEntry) getItem(index);

        // SIP address entries are told apart by their class; every other entry is labeled as a
        // phone.
        if(phone instanceof Contact.SipAddressEntry){
            holder.typeView.setText(context.getString(R.string.phone_type_sip));
        }
        else {
            holder.typeView.setText(context.getString(R.string.phone_type_phone));
        }

        // The label is the number itself, shown as the row text and tagged on the buttons for the
        // listener to read. The tags are refreshed on every bind because recycled rows change
        // entry.
        holder.numberView.setText((phone.getLabel()));
        holder.audioCallView.setTag(phone.getLabel());
        holder.videoCallView.setTag(phone.getLabel());

        holder.sendMsgView.setTag(phone.getLabel());


        return convertView;
    }
}
