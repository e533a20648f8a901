/*
 * Holds the two outcomes of an asynchronous task: a typed result or an exception.
 */
package philips.myremote.callbacks;

public abstract class AsyncTaskCallback<T> {

	public abstract void onSuccess(T result);

	/**
	 * Returns a boolean chosen by the implementation; this type gives it no fixed meaning.
	 */
	public abstract boolean onError(Exception e);
}
