package com.dranevel.guru.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Base [AppCompatActivity] class which implement [CoroutineScope], along with various
 * lifecycle methods. This allows all subclasses of BaseActivity to inherit various behaviour
 * and be part of a [CoroutineScope], managed by the BaseActivity's lifecycle.
 */
public abstract class BaseActivity extends AppCompatActivity implements CoroutineScope {
	/**
	 * Null until onCreate; reading the coroutine context or destroying before then throws.
	 */
	private Job job;

	@Override
	public CoroutineContext getCoroutineContext() {
		Job job = this.job;
		if (job == null) {
			Intrinsics.throwUninitializedPropertyAccessException("job");
			throw null;
		}
		// Every coroutine launched in this scope becomes a child of job, so ending job in
		// onDestroy ends them all.
		return job.plus(Dispatchers.getIO());
	}

	/**
	 * Called upon activity creation. Creates the parent [Job] for this activity.
	 * The coroutine context of this activity exist with the lifecycle of this activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new job is made on every onCreate, so a recreated activity never reuses the old one.
		this.job = JobKt.Job(null);
	}

	/**
	 * Called upon activity destruction. Cancels the [Job] associated wit the coroutine context
	 * of this activity
	 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Job job = this.job;
        if (job == null) {
            Intrinsics.throwUninitializedPropertyAccessException("job");
            throw null;
        }
        job.cancel(null);
    }
}
