/*
 * Opens the chat screen, first sending the user to member login when ModuleResolver.currentMember is
 * null, and forwards image-picker and permission results to the ChatFragment in the chat
 * container. Back and close both go through closeAction, which restarts the app from
 * SplashActivity when this is the only activity in its task, so leaving chat doesn't exit the app.
 * Every start also resets the stored badge count to zero and sends a "chat_broadcast_receiver"
 * broadcast.
 */
package com.garronia.module.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.chat.fragment.ChatFragment;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Chat01Activity extends AbstractActivity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match; static and public,
     * so other classes can start requests with them.
     */
    public static int permissionRequestCode = 1031;
    public static int pickImageRequestCode = 2000;
    /**
     * Set to the class's simple name in onCreate so it can be read without an instance.
     */
    public static String simpleName;
    String imagePath;

    /**
     * From API 21 isTaskRoot tells whether this is the last activity in its task; on older
     * versions the top running task is checked for exactly one activity. In that case the splash
     * screen starts in a cleared new task instead of this activity just finishing.
     */
    public void closeAction(View v) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        Intent intent;
        if (Build.VERSION.SDK_INT >= 21) {
            if (isTaskRoot()) {
                intent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT < 11)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        } else {
            List< ActivityManager.RunningTaskInfo > taskList = activityManager.getRunningTasks(10);
            if(taskList.get(0).numActivities == 1){
                intent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT < 11)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickImageRequestCode) {
            if (resultCode == RESULT_OK) {
                // A successful result with no data URI means the image was written to the app's
                // cache image path, so that file is sent; otherwise the returned content URI is
                // resolved to a file path through the MediaStore DATA column.
                if (data == null || data.getData() == null) {
                    Uri uri = Uri.parse("file:///" + MyApplication.getInstance().getCacheImagePath());
                    ChatFragment fragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.chat);
                    fragment.sendImage(uri.getPath());
                } else {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null)
                        return;
                    try {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (!cursor.moveToFirst() || columnIndex < 0)
                            return;
                        imagePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    if (imagePath == null)
                        return;
                    ChatFragment fragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.chat);
                    fragment.sendImage(imagePath);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        this.closeAction(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = Chat01Activity.class.getSimpleName();
        Chat01Activity.simpleName = tag;
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        if (redirectedToSplash)
            return;
        ShortcutBadger.removeCount(this);
        // With no config the user must log in first; the after_login extras give the login screen
        // what it needs to return here, and this activity finishes.
        if (ModuleResolver.currentMember == null) {
            Intent intent = new Intent(this, Member01Activity.class);
            intent.putExtra("after_login_class", this.getClass().getCanonicalName());
            intent.putExtra("after_login_layout_code", this.layoutCode);
            intent.putExtra("after_login_layout_name", this.layoutName);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_chat_01);
            setupToolbar();
            setToolbarTitle(layoutName);
            // Fresco is initialized only once per process, whichever screen gets here first.
            if (!Fresco.hasBeenInitialized())
                Fresco.initialize(this);
        }
        // The badge reset and broadcast run on both branches, including when the user is sent to
        // login.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("badge_notification", 0).apply();
        Intent intent = new Intent("chat_broadcast_receiver");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment opens the picker whatever the grant result was.
        if (requestCode == permissionRequestCode) {
            ChatFragment fragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.chat);
            fragment.openImagePicker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }
}
