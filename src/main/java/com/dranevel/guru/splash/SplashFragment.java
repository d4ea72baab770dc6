/*
 * Shows the splash layout and, from onCreate, launches FetchSessionTokenCoroutine in the
 * fragment's own coroutine scope. The host context, which onAttach requires to implement
 * OnSplashFragmentInteractionListener, is kept in listener and is reached by the coroutine through
 * getListener. Because onAttach runs before onCreate, the listener is already set when the
 * coroutine starts; onDetach clears it, so a coroutine finishing later notifies no one.
 */
package com.dranevel.guru.splash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevel.guru.R;
import com.dranevel.guru.base.BaseFragment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import timber.log.Timber;

/**
 * A subclass of [BaseFragment] which fetches a session token upon creation and invokes the
 * [OnSplashFragmentInteractionListener] when done.
 */
public final class SplashFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate()");

		// Fetches a new session token, then notifies the listener
		BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FetchSessionTokenCoroutine(this, null));
	}

	/**
	 * Assigned in onAttach and cleared in onDetach.
	 */
	private SplashFragment.OnSplashFragmentInteractionListener listener;

	/**
	 * Static accessor that lets the coroutine class read the private listener field.
	 */
	public static final OnSplashFragmentInteractionListener getListener(SplashFragment fragment) {
		return fragment.listener;
	}

	@Override
	public void initViews() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash_fragment, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof OnSplashFragmentInteractionListener) {
			this.listener = (OnSplashFragmentInteractionListener) context;
		} else {
			// Attaching to a host that lacks the interface fails at once, naming the context.
			throw new RuntimeException(context + " must implement OnSplashFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * onSessionReady fires once per launch after the renewal attempt ends, successful or not.
	 */
	public interface OnSplashFragmentInteractionListener {
		void onSessionReady();
	}
}
