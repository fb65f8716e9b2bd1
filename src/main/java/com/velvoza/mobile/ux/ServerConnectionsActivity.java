package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.util.ArrayList;

/**
 * Lists the addresses of the server with the ServerListId extra. A tap opens the address in
 * ConnectionsDetailsActivity (view only for a fixed server, else edit); the button adds one.
 */
public class ServerConnectionsActivity extends LocalizedActivity {

    private long serverListId;
    private ArrayList<ServerAddress> addresses = new ArrayList<ServerAddress>();
    private ArrayAdapter<String> adapter;
    private boolean fixed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_connections);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.server_connections);

        serverListId = getIntent().getLongExtra("ServerListId", 0);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.connections_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServerAddress address = addresses.get(position);
                Intent intent = new Intent(ServerConnectionsActivity.this, ConnectionsDetailsActivity.class);
                intent.putExtra("REQUEST", fixed ? 1 : 2);
                intent.putExtra("POSITION", position);
                intent.putExtra("EXTRA_HOST", address.getHost());
                intent.putExtra("EXTRA_PORT", Integer.toString(address.getHttpPort()));
                intent.putExtra("EXTRA_SECURE_PORT", Integer.toString(address.getHttpsPort()));
                intent.putExtra("ServerListId", serverListId);
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.btn_add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServerConnectionsActivity.this, ConnectionsDetailsActivity.class);
                intent.putExtra("REQUEST", 3);
                intent.putExtra("ServerListId", serverListId);
                startActivityForResult(intent, 1);
            }
        });

        reload();
    }

    private void reload() {
        ServerStore store = new ServerStore(this);
        ServerInfo server = store.findServer(serverListId);
        store.close();
        addresses = server != null ? server.getConnectionMethods() : new ArrayList<ServerAddress>();
        fixed = server != null && server.isFixed();
        findViewById(R.id.btn_add_address).setVisibility(fixed ? View.GONE : View.VISIBLE);

        adapter.clear();
        for (ServerAddress address : addresses) {
            String ports = address.getHttpPort() > 0 ? Integer.toString(address.getHttpPort()) : "-";
            ports += " / " + (address.getHttpsPort() > 0 ? Integer.toString(address.getHttpsPort()) : "-");
            adapter.add(address.getHost() + "  (" + ports + ")");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            reload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
