package com.dranevel.guru.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.N;
import kotlinx.coroutines.f0;
import kotlinx.coroutines.i0;

/**
 * Base [AppCompatActivity] class which implement [CoroutineScope], along with various
 * lifecycle methods. This allows all subclasses of BaseActivity to inherit various behaviour
 * and be part of a [CoroutineScope], managed by the BaseActivity's lifecycle.
 */
public abstract class BaseActivity extends AppCompatActivity implements CoroutineScope {
	/**
	 * Null until onCreate; reading the coroutine context or destroying before then throws.
	 */
	private f0 job;

	@Override
	public CoroutineContext getCoroutineContext() {
		f0 job = this.job;
		if (job == null) {
			Intrinsics.throwUninitializedPropertyAccessException("job");
			throw null;
		}
		// Every coroutine launched in this scope becomes a child of job, so ending job in
		// onDestroy ends them all.
		CoroutineContext plus = job.plus(N.b());
		return plus;
	}

	/**
	 * Called upon activity creation. Creates the parent [Job] for this activity.
	 * The coroutine context of this activity exist with the lifecycle of this activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new job is made on every onCreate, so a recreated activity never reuses the old one.
		this.job = new i0(null);
	}

	/**
	 * Called upon activity destruction. Cancels the [Job] associated wit the coroutine context
	 * of this activity
	 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        f0 job = this.job;
        if (job == null) {
            Intrinsics.throwUninitializedPropertyAccessException("job");
            throw null;
        }
        d.c.a.c.a.a(job, null, 1, null);
    }
}
