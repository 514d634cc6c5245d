// Stand-in for Google Play services' Task: an already finished result, or the exception it failed with.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
	private final T result;
	private final Exception exception;

	private Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<T>(result, null);
	}

	public static <T> Task<T> forException(Exception exception) {
		return new Task<T>(null, exception);
	}

	/** The result, or the failure thrown as X when it is one (wrapped in a RuntimeException otherwise). */
	public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
		if (exception == null) {
			return result;
		}
		if (exceptionType.isInstance(exception)) {
			throw exceptionType.cast(exception);
		}
		throw new RuntimeException(exception);
	}

	/** The task is finished already: the listener runs on the activity's main thread, at once when called there. */
	public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
