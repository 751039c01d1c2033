/*
 * Shows a five-row presence picker for the default SIP account and publishes the chosen status.
 * onCreate registers the activity as an observer of the AccountManager singleton and builds the
 * list. setupStatusList checks the row that matches the stored presence state. onItemClick maps a
 * tapped row back to a state, sends it through sipCallManager and saves it on the account. update
 * refreshes the row background from the login state on the UI thread, and onDestroy removes the
 * observer so the manager stops calling a finished screen.
 */
package com.ellazo.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.manager.AccountManager;

import app.adapter.StatusListAdapter;
import app.contact2.SipAccount;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class PortActivityStatus extends EllaZoBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener ,Observer{

    ListView statusListView;
    StatusListAdapter statusAdapter;

    void setupStatusList() {
        // Keys are the icon drawable ids and values are the labels. The LinkedHashMap keeps the
        // insertion order online, away, no-disturb, busy, offline, and the row positions chosen
        // below count on that order.
        HashMap<Integer, String> statusList = new LinkedHashMap<>();
        statusList.put(R.drawable.mid_content_status_online_ico,
                getString(R.string.status_online));

        statusList.put(R.drawable.mid_content_status_away_ico,
                getString(R.string.status_away));

        statusList.put(R.drawable.mid_content_status_nodisturb_ico,
                getString(R.string.status_nodistrub));

        statusList.put(R.drawable.mid_content_status_busy_ico,
                getString(R.string.status_busy));

        statusList.put(R.drawable.mid_content_status_offline_ico,
                getString(R.string.status_offline));

        statusListView = findViewById(R.id.status_listview);
        statusListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        statusAdapter = new StatusListAdapter(this, statusList);
        statusListView.setAdapter(statusAdapter);
        AccountManager accountManager = AccountManager.getInstance();
        // 登录状态 1 表示在线
        statusAdapter.setWhiteBackground(accountManager.getLoginState()==1);
        int index = 0;

        if (accountManager.getLoginState()==  1){
            // 将在线状态值映射为列表中的位置
            int state = AccountManager.getDefaultAccount(this).getPresenceState();
            // Presence 5 selects row 0 (online), 2 selects row 1 (away), 4 selects row 2
            // (no-disturb) and 1 selects row 3 (busy). Any other value, or being logged out,
            // selects row 4 (offline). These are the inverse of the values onItemClick stores.
            switch (state) {
                case 1:
                    index = 3;
                    break;
                case 2:
                    index = 1;
                    break;
                case 4:
                    index = 2;
                    break;
                case 5:

                    index = 0;
                    break;
                default:
                    index = 4;
                    break;
            }
        }else{
            index = 4;
        }
        statusListView.setItemChecked(index, true);
        statusListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        application.addActivity(this);
        // The observer is registered before setupStatusList creates the adapter, which is why
        // update checks statusAdapter for null.
        AccountManager.getInstance().addObserver(this);
        setupStatusList();
        Toolbar tBar = findViewById(R.id.toolBar);
        if(tBar!=null) {
            // 设置背景
            tBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            tBar.setTitle(R.string.status_title);
            tBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            tBar.setNavigationIcon(R.drawable.nav_back_ico);
            this.setSupportActionBar(tBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        AccountManager.getInstance().deleteObserver(this);
        application.removeActivity(this);
        super.onDestroy();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A tap while not logged in (login state other than 1) changes nothing, neither the
        // published status nor the saved one.
        if(AccountManager.getInstance().getLoginState()!=1) {
            return;
        }
        int state = 0;
        String statusText = null;
        // The row id is matched against the icon ids that key the list. An id that matches none
        // leaves state at 0 and statusText null.
        switch ((int)id){
            case  R.drawable.mid_content_status_online_ico:
                state = 5;
                statusText = getString(R.string.cmd_presence_online);
                break;
            case R.drawable.mid_content_status_away_ico:
                state = 2;
                statusText = getString(R.string.cmd_presence_away);
                break;
            case R.drawable.mid_content_status_nodisturb_ico:
                state = 4;
                statusText = getString(R.string.cmd_presence_nodisturb);
                break;
            case R.drawable.mid_content_status_busy_ico:
                state = 1;
                statusText = getString(R.string.cmd_presence_busy);
                break;
            case R.drawable.mid_content_status_offline_ico:
                state = 0;
                statusText = getString(R.string.cmd_presence_offline);
                break;
        }

        // The flag under the key shown, defaulting to the presence_agent resource, chooses between
        // a single status update with contact id 0 and one update per presence subscriber.
        boolean agent = preferenceStore.getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent));
        if(agent){
            sipCallManager.setPresenceStatus(0L, statusText);
        }else {
            Set<Map.Entry<Integer, Long>> group = subscriptionManager.getPresenceSubscribers().entrySet();
            for (Map.Entry<Integer, Long> subscriber : group) {
                Long contactId = subscriber.getValue();
                sipCallManager.setPresenceStatus(contactId, statusText);
            }
        }
        // The state is saved on the default account after sending, so setupStatusList checks the
        // same row the next time the screen opens.
        SipAccount sipaccount = AccountManager.getDefaultAccount(this);
        sipaccount.setPresenceState(state);
        AccountManager.saveAccount(this, sipaccount, true);
        statusAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's back arrow closes the screen, and the item is still passed on to the base
        // class.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable observable, Object data) {
        // runOnUiThread lets update be called from any thread while the adapter is only touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if(statusAdapter!=null) {
                    statusAdapter.setWhiteBackground(AccountManager.getInstance().getLoginState() == 1);
					statusAdapter.notifyDataSetChanged();
				}
            }
        });
    }

}
