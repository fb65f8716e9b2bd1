package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

/**
 * Asks for the user name and password of the server given by the "ServerId" extra, when the
 * server keeps none or the server refused them ("WrongCredentials"), and connects with them.
 */
public class LoginActivity extends LocalizedActivity {
    private ServerInfo server;
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ServerStore store = new ServerStore(this);
        server = store.findServer(getIntent().getLongExtra("ServerId", -1));
        store.close();
        if (server == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(server.getName());
        userName = findViewById(R.id.editUserName);
        password = findViewById(R.id.editPassword);
        userName.setText(server.getUsername());
        TextView error = findViewById(R.id.lblWrongCredentials);
        error.setVisibility(getIntent().getBooleanExtra("WrongCredentials", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_login) {
            String user = userName.getText().toString().trim();
            if (user.isEmpty()) {
                userName.setError(getString(R.string.login_user_required));
                return true;
            }
            server.setCredentials(user, password.getText().toString());
            // Kept only for a server that keeps them (flag 1); otherwise they serve this login.
            if ((server.getFlags() & 1) != 0) {
                ServerStore store = new ServerStore(this);
                store.updateServer(server);
                store.close();
            }
            ConnectionManager.connect(this, server);
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
