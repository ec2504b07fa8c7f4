/*
 * Displays one welcome page as a full image. Its drawable id is passed in through newInstance,
 * kept in the fragment's arguments bundle and read back in onCreateView.
 */
package com.evlatec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b5m.mylauncher.R;

public class WelcomeFragment extends Fragment{

	private static final String TAG = "[mylauncher][WelcomeFragment]";
	private static final String ARG = "imgId";
	
	/**
	 * Keeping the id in the arguments rather than a field means it survives when the framework
	 * recreates the fragment through its no-argument constructor.
	 */
	public static WelcomeFragment newInstance(int imgId){
		WelcomeFragment fragment = new WelcomeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG, imgId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.welcome_fragment, container, false);
	    ImageView imageView = (ImageView) view.findViewById(R.id.welcomeBgImg);
	    imageView.setBackgroundResource(getArguments().getInt(ARG));
	    return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "Enter onResume()");
		super.onResume();
	}
	
}
