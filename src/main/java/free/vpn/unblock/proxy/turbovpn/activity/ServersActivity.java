/*
 * Shows the VPN library's server list as plain rows and returns the tapped server through the
 * activity result. onCreate fills a ListView from VpnManager. onItemClick reads the node back from
 * the adapter, sets RESULT_OK with it and finishes.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;

import free.vpn.unblock.proxy.turbovpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the servers; a pick is returned as the extra "vpn_node".
 */
public class ServersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        List<VpnNode> servers = VpnManager.getInstance().getServers();
        ListView listView = (ListView) findViewById(R.id.serverListView);
        // A null list becomes an empty one, so the adapter still builds and the screen shows no
        // rows; each row's text is the node's toString().
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, servers == null ? new ArrayList<VpnNode>() : servers));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("vpn_node", (VpnNode) parent.getItemAtPosition(position)));
        finish();
    }
}
