/*
 * Lists saved SIP accounts from a database cursor, each row showing the user name with a delete
 * icon. Each bind rebuilds a SipAccount from the cursor's current row, and the delete listener
 * reads that account from the icon's tag. convertToString supplies the account URI as the text for
 * a chosen suggestion.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.openvox.voxcon.R;
import com.ellazo.view.SuffixViewHolder;

import app.contact2.SipAccount;

public class LoginUserAdapter extends CursorAdapter {
        Context context;
        private final LayoutInflater inflater;
        private View.OnClickListener deleteListener;
        private View.OnClickListener itemClickListener;

        public LoginUserAdapter(Context context,Cursor cursor,int flag, View.OnClickListener deleteListener, View.OnClickListener itemClickListener){
            super(context, cursor, flag);
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.deleteListener = deleteListener;
            this.itemClickListener = itemClickListener;
        }

        /**
         * Listeners are reattached and the account tag refreshed on every bind, because recycled
         * rows move between cursor positions.
         */
        private void bindHolder(SuffixViewHolder holder, Cursor cursor){

            SipAccount account = SipAccount.fromCursor(cursor);
            holder.suffixTextView.setTextRemovePreSuffix(account.getUserName());

            holder.iconView.setTag(account);
            holder.iconView.setOnClickListener(deleteListener);
            holder.rootView.setOnClickListener(itemClickListener);
        }

        @Override
        public String convertToString(Cursor cursor){
            SipAccount account = SipAccount.fromCursor(cursor);
            return account.getUri();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on newView having stored a SuffixViewHolder as the view's tag.
            SuffixViewHolder holder = (SuffixViewHolder) view.getTag();
            bindHolder(holder, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            SuffixViewHolder holder = new SuffixViewHolder();
            View view = inflater.inflate(R.layout.view_activity_login_user_item, null);
            view.findViewById(R.id.activity_login_item_user);
            holder.rootView = view.findViewById(R.id.activity_login_item_user);
            holder.suffixTextView = view.findViewById(R.id.activity_login_item_user_name);
            holder.suffixTextView.setPreSuffix("",true);
            holder.iconView = view.findViewById(R.id.activity_login_item_user_del);
            view.setTag(holder);

            bindHolder(holder, cursor);
            return view;
        }
    }
