/*
 * Coroutine body that sets the search card header title: the search results text when the fragment
 * reports a query, the recently viewed cards text otherwise. create and invoke copy the fragment
 * into a new task. invoke runs invokeSuspend directly with Unit, so the title changes
 * synchronously within that call.
 */
package com.dranevel.guru.search;

import android.widget.TextView;

import com.dranevel.guru.R;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.search.SearchFragment$toggleCardHeaderTitleState$1", f = "SearchFragment.kt", l = {}, m = "invokeSuspend")
final class CardTitleTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final SearchFragment fragment;

    CardTitleTask(SearchFragment fragment, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new CardTitleTask(fragment, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume before the title is touched.
        ResultKt.throwOnFailure(result);
        TextView title = (TextView) this.fragment.findCachedView(R.id.tv_search_card_title);
        // A missing title view throws NullPointerException naming tv_search_card_title.
        Intrinsics.checkNotNullExpressionValue(title, "tv_search_card_title");
        String titleText;
        // getHasQuery is read on each run, so running this again after the query state changes
        // switches the title.
        if (this.fragment.getHasQuery()) {
            titleText = this.fragment.getString(R.string.search_search_results);
        } else {
            titleText = this.fragment.getString(R.string.search_recently_viewed_cards);
        }

        title.setText(titleText);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        CardTitleTask task = new CardTitleTask(fragment, completion);
        Unit unit = Unit.INSTANCE;
        // The body's return value is discarded and Unit is returned to the caller.
        task.invokeSuspend(unit);
        return unit;
    }
}
