/*
 * Hosts a BookmarkDetailsFragment in the fragment_container layout and passes the BookmarkId
 * intent extra to it as an argument; a missing or empty id finishes the activity instead.
 */
package com.velvoza.mobile.bookmark.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

import bookmarkdetails.BookmarkDetailsFragment;

public final class BookmarkDetailsActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_container);
        Intent intent = this.getIntent();
        String bookmarkId = intent != null ? intent.getStringExtra("BookmarkId") : null;
        // The layout is already set at this point, so an activity that finishes here still has its
        // content view set.
        if (bookmarkId == null || bookmarkId.length() == 0) {
            this.finish();
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString("BookmarkId", bookmarkId);
        Fragment fragment = new BookmarkDetailsFragment();
        fragment.setArguments(arguments);

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // The fragment goes into fragment_container_root_layout, which the layout set above must
        // contain.
        transaction.p(R.id.fragment_container_root_layout, fragment).k();
    }
}
