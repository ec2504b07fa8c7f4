/*
 * Feedback form that posts a suggestion and a contact text to a feedback endpoint. onClick rejects
 * an empty suggestion with a toast; otherwise it starts a worker thread running doHttpPost, which
 * reads both fields, sends them as form pairs through NetworkUtil.httpPost and messages mHandler.
 * The handler runs on the UI thread, clears the fields after success and toasts the text that
 * doHttpPost left in mToastStr.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeskSuggestActivity extends Activity implements View.OnClickListener{
    private static final String TAG =
        "[mylauncher][DeskSuggestActivity]";
    Context mContext;

    private ImageView mBack;
    private Button mCommit;
    private EditText mSuggest;
    private EditText mContact;
    
    String mStrSuggest = null;
    String mStrContact = null;
    /**
     * Written by the worker thread before it sends its message and read by the handler, so it
     * holds the result of the latest post.
     */
    String mToastStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.desk_suggest_activity);
        mContext = this;
        mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
        mCommit = (Button)findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
        mSuggest = (EditText)findViewById(R.id.suggest_edit);
        mContact = (EditText)findViewById(R.id.contact_edit);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.back:
				finish();
                break;
            case R.id.commit:
                // Only the suggestion is required, and it is checked before trimming; the contact
                // may be blank.
                if(mSuggest.getText().length() < 1) {
    				Toast.makeText(this, getResources().getString(R.string.commit_content_empty), Toast.LENGTH_SHORT).show();
                } else {
				    new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            doHttpPost();	
	                        } catch(Exception exception) {
	                            Log.d(TAG, "onClick(R.id.commit) : exception = " + exception);
	                        }
	                    }
	                }).start();
                }
                break;
        }
    }

    private void doHttpPost() {
        mStrSuggest = mSuggest.getText().toString().trim();
        mStrContact = mContact.getText().toString().trim();
        Log.d(TAG, "doHttpPost() : mStrSuggest = " + mStrSuggest + ", mStrContact = " + mStrContact);
        String url = "http://m.vendor.example/api/task/?action=feedBack";
        NameValuePair suggest = new BasicNameValuePair("suggestion", mStrSuggest);
        NameValuePair contact = new BasicNameValuePair("contact", mStrContact);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(suggest);
        pairs.add(contact);
        // Only status 200 counts as success; any other returned code leads to the failure text.
        int code = NetworkUtil.httpPost(url, pairs);
        Log.d(TAG, "doHttpPost() : code = " + code);
        Message msg = new Message();
        if(code == 200) {
            mToastStr = getResources().getString(R.string.commit_success);
            msg.what = 0;
        } else {
            mToastStr = getResources().getString(R.string.commit_fail);
            msg.what = 1;
        }
        mHandler.sendMessage(msg);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            // Fields are cleared only on success, so after a failure the text stays for another
            // try; the toast shows for both outcomes.
            if(msg.what == 0) {
                mSuggest.setText("");
                mContact.setText("");
            } 
            Toast.makeText(mContext, mToastStr, Toast.LENGTH_SHORT).show();
        }    
    };
}
