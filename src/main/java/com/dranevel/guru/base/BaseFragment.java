package com.dranevel.guru.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Base [Fragment] class which implements [CoroutineScope] like [BaseActivity]: every coroutine
 * launched in a fragment is a child of a job that lives from onCreate to onDestroy.
 */
public abstract class BaseFragment extends Fragment implements CoroutineScope {
	private Job job;
	private HashMap<Integer, View> viewCache;

	@Override
	public CoroutineContext getCoroutineContext() {
		Job job = this.job;
		if (job == null) {
			Intrinsics.throwUninitializedPropertyAccessException("job");
			throw null;
		}
		return job.plus(Dispatchers.getIO());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.job = JobKt.Job(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Job job = this.job;
		if (job == null) {
			Intrinsics.throwUninitializedPropertyAccessException("job");
			throw null;
		}
		job.cancel(null);
	}

	/**
	 * Called once the fragment's view exists.
	 */
	public void initViews() {
	}

	/**
	 * Looks up a view of this fragment's view by id, caching the result. Null before the view
	 * exists.
	 */
	public View findCachedView(int viewId) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(viewId);
		if (view == null) {
			View root = getView();
			if (root == null) {
				return null;
			}
			view = root.findViewById(viewId);
			viewCache.put(viewId, view);
		}
		return view;
	}

	public void clearViewCache() {
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
	}
}
